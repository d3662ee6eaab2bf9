// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK), which can't be had
// without Google Play services: makes the CameraUpdates that GoogleMap.moveCamera / animateCamera take.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each update is a function that works out its camera only when GoogleMap applies it, from that
 * map's size, padding, density and camera at that moment. Unlike the real factory, which throws
 * until the Maps SDK has been initialized through a map or MapsInitializer, this one can be used
 * at any time.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.getViewWidth() == 0 || map.getViewHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.  Either wait until layout has "
                        + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            int width = map.getViewWidth() - map.getPaddingLeft() - map.getPaddingRight();
            int height = map.getViewHeight() - map.getPaddingTop() - map.getPaddingBottom();
            return fit(map, bounds, width - 2 * padding, height - 2 * padding);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width - 2 * padding, height - 2 * padding));
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            LatLng target = map.getProjection().fromCenterOffset(xPixel, yPixel);
            return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
        });
    }

    /** The camera (north up, no tilt) at which the bounds fill width x height pixels. */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height) {
        double world = Projection.worldSize(0f, map.getDensity());
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (east < west) {
            east += 360.0;
        }
        double spanX = Projection.x(east, world) - Projection.x(west, world);
        double north = Projection.y(bounds.northeast.latitude, world);
        double south = Projection.y(bounds.southwest.latitude, world);
        double spanY = south - north;
        double zoom = map.getMaxZoomLevel();
        if (width > 0 && spanX > 0) {
            zoom = Math.min(zoom, Math.log(width / spanX) / Math.log(2.0));
        }
        if (height > 0 && spanY > 0) {
            zoom = Math.min(zoom, Math.log(height / spanY) / Math.log(2.0));
        }
        if (width <= 0 || height <= 0) {
            zoom = map.getMinZoomLevel();
        }
        LatLng target = new LatLng(Projection.latitude((north + south) / 2.0, world), (west + east) / 2.0);
        return new CameraPosition(target, (float) zoom, 0f, 0f);
    }
}
