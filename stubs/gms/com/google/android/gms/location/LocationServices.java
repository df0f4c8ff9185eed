/*
 * Lacks the real Context overload.
 */
package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for the Google Play services class of this name, which needs Google Play services on
 * a phone.
 */
public final class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
