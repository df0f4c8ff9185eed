package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A tile source that names each tile's image by URL; no tiles are fetched or drawn here.
 */
public abstract class UrlTileProvider implements TileProvider {

    private final int _width;
    private final int _height;

    /**
     * No getTile here; the real one downloads from getTileUrl.
     */
    public UrlTileProvider(int width, int height) {
        _width = width;
        _height = height;
    }

    /**
     * Returns the image URL of tile (x, y) at the zoom level, or null when there is none.
     */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
