package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * The map's on-screen controls: the my-location button is kept, as the app shows and hides it;
 * the zoom controls are not drawn.
 */
public final class UiSettings {

    private boolean _myLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * Ignored here, while the real one shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return _myLocationButtonEnabled;
    }
}
