/*
 * Only getLastLocation; the real class also offers getLocations.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Stand-in for the Google Play services class of this name, which needs Google Play services on
 * a phone. The fixes of one delivery, oldest first.
 */
public final class LocationResult {

    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    /**
     * The newest fix, or null if there is none.
     */
    public Location getLastLocation() {
        return _locations.isEmpty() ? null : _locations.get(_locations.size() - 1);
    }
}
