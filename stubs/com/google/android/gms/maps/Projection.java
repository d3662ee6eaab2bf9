// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK), which can't be had without
// Google Play services: converts between screen points of the map view and LatLng by spherical
// (Web) Mercator, as the real map does, for the camera at the time it was taken: at zoom z the world
// is 256 dp * 2^z wide, the camera target sits in the middle of the view (inside the map padding),
// and the bearing turns the map. Tilt is not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE_SIZE_DP = 256.0;
    static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double sin;
    private final double cos;

    Projection(CameraPosition camera, float density, int width, int height,
               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        this.centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        this.targetX = x(camera.target.longitude, worldSize);
        this.targetY = y(camera.target.latitude, worldSize);
        double b = Math.toRadians(camera.bearing);
        this.sin = Math.sin(b);
        this.cos = Math.cos(b);
    }

    static double worldSize(float zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2.0, zoom);
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI)) * worldSize;
    }

    static double longitude(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    static double latitude(double y, double worldSize) {
        double n = Math.PI * (1.0 - 2.0 * y / worldSize);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude, worldSize) - targetX;
        // the shorter way round the world
        if (dx > worldSize / 2.0) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2.0) {
            dx += worldSize;
        }
        double dy = y(location.latitude, worldSize) - targetY;
        // the map turns against the bearing
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(centerX + sx), (int) Math.round(centerY + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromCenterOffset(point.x - centerX, point.y - centerY);
    }

    /** The place (sx, sy) pixels from the camera target on the screen. */
    LatLng fromCenterOffset(double sx, double sy) {
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        double y = Math.max(0.0, Math.min(worldSize, targetY + dy));
        return new LatLng(latitude(y, worldSize), longitude(targetX + dx, worldSize));
    }
}
