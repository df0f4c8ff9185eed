/*
 * Receives each location fix that LocationManager's callback delivers.
 */
package com.syderia;

import android.location.Location;

public interface LocationUpdatedListener {
    void onLocationUpdate(Location location);
}
