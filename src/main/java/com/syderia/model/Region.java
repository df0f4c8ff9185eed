/*
 * Holds a named area as a list of LatLng points, built either from a JSON object with Name and a
 * Locations array or directly from a name and a list. getLocation gives the first point. getCenter
 * gives an explicitly set center or, failing that, the midpoint of the points' bounding box.
 */
package com.syderia.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region
{
    private String _name;
    private List<LatLng> _locations;

    private LatLng _center;

    /**
     * Any parse failure is printed and swallowed, leaving only the fields read so far. A missing
     * Name leaves _locations null, while a missing or bad Locations array leaves the name set and
     * the list empty or partly filled.
     */
    public Region(JSONObject jsonObject)
    {
        try
        {
            _name = jsonObject.getString("Name").toUpperCase();

            _locations = new ArrayList<LatLng>();
            JSONArray locations = jsonObject.getJSONArray("Locations");
            if (locations != null && locations.length() > 0)
            {
                for (int i = 0; i < locations.length(); i++)
                {
                    JSONObject location = (JSONObject)locations.get(i);
                    LatLng latLng = new LatLng(location.getDouble("Latitude"),
                                               location.getDouble("Longitude"));
                    _locations.add(latLng);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the name as given, without the upper-casing the JSON constructor applies, and stores
     * the caller's list itself.
     */
    public Region(String name, List<LatLng> locations)
    {
        _name = name;
        _locations = locations;
    }

    public String getName()
    {
        return _name;
    }

    public List<LatLng> getLocations()
    {
        return _locations;
    }

    public LatLng getLocation()
    {
        if (_locations != null && _locations.isEmpty() == false)
        {
            return _locations.get(0);
        }
        return null;
    }

    /**
     * The bounding-box midpoint is recomputed on every call and never stored; for points (10, 20)
     * and (14, 30) it gives (12, 25).
     */
    public LatLng getCenter()
    {
        if (_center != null)
        {
            return _center;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -1000000;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LatLng latLng : _locations)
        {
            double x = latLng.latitude;
            double y = latLng.longitude;

            minX = Math.min(x, minX);
            maxX = Math.max(x, maxX);
            minY = Math.min(y, minY);
            maxY = Math.max(y, maxY);
        }

        double centroidX = (minX + maxX) / 2;
        double centroidY = (minY + maxY) / 2;

        LatLng centroid = new LatLng(centroidX, centroidY);

        return centroid;
    }

    public void setCenter(LatLng _center)
    {
        this._center = _center;
    }
}
