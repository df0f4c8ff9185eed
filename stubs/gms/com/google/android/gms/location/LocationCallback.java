/*
 * Lacks onLocationAvailability, unlike Play services.
 */
package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services class of this name, which needs Google Play services on
 * a phone. Receives the fixes of FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
