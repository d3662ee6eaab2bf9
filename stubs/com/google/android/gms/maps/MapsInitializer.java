// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK), which can't be had
// without Google Play services: the stand-in map needs no set-up, so initialize only reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
