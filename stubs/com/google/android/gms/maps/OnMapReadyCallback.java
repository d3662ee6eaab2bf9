// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK), which can't be had
// without Google Play services: told by MapView / SupportMapFragment.getMapAsync when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
