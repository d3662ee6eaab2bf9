// Stand-in for com.google.android.gms.maps.model.Tile (Google Maps SDK), which can't be had without
// Google Play services: one image tile (its size in pixels and its encoded image bytes) given by a
// TileProvider.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
