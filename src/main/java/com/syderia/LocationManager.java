/*
 * Wraps the fused location provider for one activity. startLocationUpdates asks for frequent
 * high-accuracy fixes, but only when both location permissions are granted. Each fix arrives in
 * the callback, which stores it in lastLocation, passes it to every registered
 * LocationUpdatedListener and records it on the current user. stopLocationUpdates detaches the
 * same callback instance, so updates end only through this object.
 */
package com.syderia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.syderia.model.User;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationManager {
    private final Activity activity;
    FusedLocationProviderClient fusedLocationProviderClient;
    String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    String coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Most recent fix from the callback; null until the first update arrives.
     */
    public Location lastLocation;

    public LocationManager(Activity activity) {
        this.activity = activity;
        // The client is bound to the activity given here, and permission checks use that
        // activity's application context.
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    // Callback for location changed
    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // getLastLocation takes the newest fix of the batch, so earlier fixes in one result
            // are not forwarded.
            lastLocation = locationResult.getLastLocation();
            // send update out to all listeners; a copy, so that a listener may remove itself
            for (LocationUpdatedListener l : new ArrayList<>(locationUpdatedListeners)) {
                l.onLocationUpdate(lastLocation);
            }
            // set current user updated location
            if (User.getCurrentUser() != null) {
                User.getCurrentUser().setCurrentLocation(lastLocation);
            }
            Log.d("FusedLocationUpdate", "Lat: " + lastLocation.getLatitude() + "Lng: " + lastLocation.getLongitude());
        }
    };

    public void startLocationUpdates() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setSmallestDisplacement(1); // update if moved 1 metre
        locationRequest.setInterval(2000); // update every 2 seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // prioritise accuracy

        // Without both permissions the request is skipped silently, no callback ever fires, and
        // the caller gets no signal.
        if (checkPermissions()) {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, this.locationCallback, null);
        }
    }

    public void stopLocationUpdates() {
        // Removal needs the exact callback object registered in startLocationUpdates, which is why
        // it is kept as a field.
        this.fusedLocationProviderClient.removeLocationUpdates(this.locationCallback);
    }

    /**
     * Listeners are called in the order added; a listener added twice is called twice, and remove
     * drops only its first entry.
     */
    public List<LocationUpdatedListener> locationUpdatedListeners = new ArrayList<>();

    public void addOnLocationUpdatedListener(LocationUpdatedListener l) {
        this.locationUpdatedListeners.add(l);
    }

    public void removeOnLocationUpdateListener(LocationUpdatedListener l) {
        this.locationUpdatedListeners.remove(l);
    }

    private boolean checkPermissions() {
        boolean fineLocationAllowed = ActivityCompat.checkSelfPermission(activity.getApplicationContext(), this.fineLocationPermission) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationAllowed = ActivityCompat.checkSelfPermission(activity.getApplicationContext(), this.coarseLocationPermission) == PackageManager.PERMISSION_GRANTED;
        // Both fine and coarse must be granted, so fine granted with coarse denied yields false.
        return fineLocationAllowed && coarseLocationAllowed;
    }
}
