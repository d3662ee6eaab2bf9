// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps SDK), which can't be had
// without Google Play services: gives the image tiles of a TileOverlay.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
