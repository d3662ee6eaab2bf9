// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK), which can't be had without
// Google Play services: a camera move made by CameraUpdateFactory, worked out against the map it is
// given to (its size, padding and current camera).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(GoogleMap map) {
        return move.apply(map);
    }
}
