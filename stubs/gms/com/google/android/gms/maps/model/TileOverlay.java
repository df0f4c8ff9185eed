package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A tile layer kept by a GoogleMap; no tiles are drawn.
 */
public final class TileOverlay {

    private boolean _visible;

    /**
     * Made by GoogleMap.addTileOverlay.
     */
    public TileOverlay(TileOverlayOptions options) {
        // Z-index dropped; the real one has getZIndex.
        _visible = options._visible;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public boolean isVisible() {
        return _visible;
    }
}
