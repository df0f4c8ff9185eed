package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A marker image: either a drawable resource id or a bitmap. Nothing is drawn; the getters let a
 * test see which image a marker was given.
 */
public final class BitmapDescriptor {

    private final int _resourceId;
    private final Bitmap _bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        _resourceId = resourceId;
        _bitmap = bitmap;
    }

    /**
     * The drawable resource id, or 0 for a bitmap image.
     */
    public int getResourceId() {
        return _resourceId;
    }

    /**
     * The bitmap, or null for a resource image.
     */
    public Bitmap getBitmap() {
        return _bitmap;
    }
}
