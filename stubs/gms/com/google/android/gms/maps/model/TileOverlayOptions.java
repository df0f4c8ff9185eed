package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 */
public final class TileOverlayOptions {

    TileProvider _tileProvider;
    boolean _visible = true;
    float _zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        _tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }
}
