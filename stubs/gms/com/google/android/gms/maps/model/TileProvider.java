package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps interface of this name, which needs Google Play services on a
 * phone. A source of map tiles; no tiles are fetched or drawn here.
 */
public interface TileProvider {
}
