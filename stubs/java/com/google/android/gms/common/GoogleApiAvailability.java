// Stand-in for Google Sign-In / Play services (a sign-in service, not available here): the members the SDK's Google plugin calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-in services are always there.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
