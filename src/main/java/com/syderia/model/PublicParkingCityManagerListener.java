package com.syderia.model;

/**
 * A notification action for city manager web requests.
 */
public interface PublicParkingCityManagerListener {
    /**
     * Called when a city web request is finished.
     */
    void onGetCityFinished(PublicParkingCityManager locationManager);
}
