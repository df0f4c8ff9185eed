/*
 * Setters accept any value, whereas the real ones reject negative or unknown arguments.
 */
package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services class of this name, which needs Google Play services on
 * a phone. How often and after how much movement location fixes are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long _interval = 3600000;
    float _smallestDisplacement;
    int _priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        _smallestDisplacement = metres;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }
}
