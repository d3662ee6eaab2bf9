// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK), which can't be
// had without Google Play services: an image for a marker or ground overlay, made by
// BitmapDescriptorFactory; it keeps what it was made from (a bitmap, a resource, an asset or a hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;
    private final String path;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, String path, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.path = path;
        this.hue = hue;
    }

    /** The bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The asset, file or path name it was made from, or null. */
    public String getPath() {
        return path;
    }

    /** The hue of a default marker, or -1. */
    public float getHue() {
        return hue;
    }
}
