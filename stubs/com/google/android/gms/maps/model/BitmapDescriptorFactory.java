// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps SDK), which
// can't be had without Google Play services: makes BitmapDescriptors from bitmaps, resources, files
// and default-marker hues.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_CYAN = 180.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;
    public static final float HUE_MAGENTA = 300.0f;
    public static final float HUE_ROSE = 330.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * No factory method here checks that the maps library has been initialised; the real factory
     * fails with an error when it is used before the map or MapsInitializer has set it up.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image, 0, null, -1f);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, null, -1f);
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(null, 0, assetName, -1f);
    }

    public static BitmapDescriptor fromFile(String fileName) {
        return new BitmapDescriptor(null, 0, fileName, -1f);
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(null, 0, absolutePath, -1f);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0, null, HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) {
            throw new IllegalArgumentException("hue must be in [0, 360)");
        }
        return new BitmapDescriptor(null, 0, null, hue);
    }
}
