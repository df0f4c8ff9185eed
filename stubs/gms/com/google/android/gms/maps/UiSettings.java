package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * The map's on-screen controls; both are enabled until switched off.
 */
public final class UiSettings {

    private boolean _zoomControlsEnabled = true;
    private boolean _myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return _zoomControlsEnabled;
    }

    /**
     * The button shows only while the map's my-location layer is enabled too.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return _myLocationButtonEnabled;
    }
}
