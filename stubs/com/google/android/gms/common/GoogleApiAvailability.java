// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services), which can't
// be had on these machines: the maps the code uses are the stand-ins in com.google.android.gms.maps,
// which always work, so the check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
