/*
 * Feeds each callback from the GPS provider of LocationManager. The request's priority is never
 * read, unlike the real client, which uses it to choose accuracy and power.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play services class of this name, which needs Google Play services on
 * a phone. Hands requests on to Android's LocationManager (GPS provider), so each fix of that
 * provider reaches the callback. The caller must hold the location permission, as with the real
 * client. The real methods return a Task; nothing here needs one.
 */
public class FusedLocationProviderClient {

    private final Activity _activity;
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Activity activity) {
        _activity = activity;
    }

    /**
     * Replaces any earlier request of the same callback. Fixes arrive on the looper, or the main
     * looper if it is null; the provider's last known fix, if any, is delivered first.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        _listeners.put(callback, listener);

        Looper deliveryLooper = looper != null ? looper : Looper.getMainLooper();
        LocationManager manager = getLocationManager();
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request._interval, request._smallestDisplacement,
                listener, deliveryLooper);

        final Location lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation != null) {
            new Handler(deliveryLooper).post(new Runnable() {
                @Override
                public void run() {
                    // Skipped if the request was removed or replaced in the meantime.
                    if (_listeners.get(callback) == listener)
                        listener.onLocationChanged(lastKnownLocation);
                }
            });
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null)
            getLocationManager().removeUpdates(listener);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
    }
}
