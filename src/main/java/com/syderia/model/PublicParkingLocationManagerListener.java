package com.syderia.model;

/**
 * A notification action for parking location manager web requests.
 */
public interface PublicParkingLocationManagerListener {
    /**
     * Called when a parking locations web request is finished.
     */
    void onGetParkingLocationsFinished(PublicParkingLocationsManager locationManager);
}
