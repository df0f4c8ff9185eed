/*
 * Parses one parking location from a server JSON object into an id, names, a position, an optional
 * block-face polyline and per-level bay counts, and manages its map marker. The constructor reads
 * keys in order inside one try, so a missing required key ends parsing there and leaves the later
 * fields at their defaults, while the object is still built. Bay totals are summed over the parsed
 * levels each time they are asked for. Subclasses decide what the marker looks like through
 * createMarker, which addToMap calls only while no marker exists.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.model.web.JsonResult;
import com.syderia.model.web.entities.JsonLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about a PublicParkingLocation that our server returns.
 */
public abstract class PublicParkingLocation extends MapObject {
    /**
     * Filled only by the constructor from LocationLevels, and stays empty when that key is
     * missing, null or an empty array, so the bay totals then read 0.
     */
    protected final List<PublicParkingLocationLevel> _levels = new ArrayList<>();
    protected String _id;
    protected String _publicParkingOperatorId;
    protected String _cityId;
    protected String _name;
    protected String _locationDescription;
    protected String _parkingTimeZoneDescription;
    protected String _iconUrl;
    protected LatLng _location;
    protected boolean _isVisible;
    protected Iterable<LatLng> _locationPoints;
    protected boolean _hasMaps;

    public PublicParkingLocation(JSONObject jsonData) {
        if (jsonData != null) {
            try {
                _id = jsonData.getString("Id");
                _publicParkingOperatorId = jsonData.getString("PublicParkingOperatorId");
                _cityId = jsonData.getString("CityId");
                _name = jsonData.getString("Name");
                _locationDescription = jsonData.getString("Description");
                _parkingTimeZoneDescription = jsonData.getString("ParkingTimeZoneDescription");
                _iconUrl = jsonData.getString("IconUrl");

                JsonLocation jsonLocation = new JsonLocation(jsonData.getJSONObject("Location"));
                _location = new LatLng(jsonLocation.getLatitude(), jsonLocation.getLongitude());

                // This flag is separate from marker visibility: setVisible changes only the marker
                // and leaves this field as it is.
                _isVisible = false;

                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // _locationPoints null and hasBlockFacing false.
                if (!jsonData.isNull("Polygon")) {
                    JSONArray jsonPolygonPoints = jsonData.getJSONArray("Polygon");

                    // Fewer than two points, including an empty array, can't form a line, so the
                    // case is logged and _locationPoints stays null.
                    if (jsonPolygonPoints.length() < 2) {
                        Log.w(TAG, "Public Parking Location result returned a polygon with less than 2 points. Can't draw a polyline.");
                    }
                    else {
                        Collection<LatLng> tempPoints = new ArrayList<LatLng>(2); // start with a length of two -- if we go over 2, it'll re-allocate anyhow

                        for (int i = 0; i < jsonPolygonPoints.length(); i++) {
                            JsonLocation jsonPoint = new JsonLocation((JSONObject) jsonPolygonPoints.get(i));
                            tempPoints.add(new LatLng(jsonPoint.getLatitude(), jsonPoint.getLongitude()));
                        }

                        _locationPoints = tempPoints;
                    }
                }

                if (!jsonData.isNull("LocationLevels")) {
                    JSONArray jsonLevels = jsonData.getJSONArray("LocationLevels");

                    if (jsonLevels.length() > 0) {
                        for (int i = 0; i < jsonLevels.length(); i++) {
                            JSONObject jsonCurrentElement = jsonLevels.getJSONObject(i);

                            _levels.add(new PublicParkingLocationLevel(jsonCurrentElement));
                        }

                        Log.d(TAG, "Levels parsed: " + _levels.size());
                    }
                }
                else {
                    Log.e(TAG, "Web request didn't include the public parking location's level data");
                }

                // optString keeps a missing HasMaps key from throwing, so it can't abort parsing
                // at this last step.
                _hasMaps = JsonResult.fromJsonBoolean(jsonData.optString("HasMaps"));

            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, "Encountered exception while parsing JSON.", e);
            }

        }
    }

    @Override
    public boolean equals(Object o) {
        // Two locations are equal when their ids match ignoring case, e.g. abc and ABC, and the
        // manager's contains check relies on this to skip duplicates across pages.
        if (o != null && o instanceof PublicParkingLocation) {
            return _id.equalsIgnoreCase(((PublicParkingLocation) o).getId());
        }
        else {
            return false;
        }
    }

    public enum MarkerType {

        Classic("C3DFE244-5FD9-40BE-84E9-3AD3C5F589E7"),
        Sign("2B7495F6-87C0-4A5D-AB9D-1700427E7E46"),
        BlockFace("91D0000C-72C8-4D25-9B0F-D8DE04F96955"),
        Zone("9EBA1EDB-6D8C-45D0-BBEC-009129C35048");

        private String _id;

        MarkerType(String id) {
            _id = id;
        }

        /**
         * Returns the first constant whose id matches ignoring case; an unknown id or null falls
         * back to Classic, so this never returns null.
         */
        public static MarkerType getMarkerTypeById(String markerOptionId) {
            for (MarkerType mt : MarkerType.values()) {
                if (mt._id.equalsIgnoreCase(markerOptionId)) {
                    return mt;
                }
            }

            return Classic;
        }
    }

    private static final String TAG = "PublicParkingLocation";

    public String getId() {
        return _id;
    }

    public String getPublicParkingOperatorId() { return _publicParkingOperatorId; }

    public String getCityId() {
        return _cityId;
    }
    public String getName() {
        return _name;
    }
    public String getDescription() {
        return _locationDescription;
    }
    public String getParkingTimeZoneDescription() {
        return _parkingTimeZoneDescription;
    }
    public String getIconUrl() {
        return _iconUrl;
    }
    public LatLng getLocation() { return _location; }
    public boolean getIsVisible() { return _isVisible; }
    public void setIsVisible(boolean isVisible) { _isVisible = isVisible; }
    public boolean hasBlockFacing() { return _locationPoints != null; }
    public Iterable<LatLng> getBlockFacingPoints() { return _locationPoints; }

    /**
     * Sums vacant bays over all levels, e.g. levels with 3 and 5 vacant give 8, and no levels give
     * 0; the occupied and total sums below work the same way.
     */
    public int getVacantBays() {
        int vacantBays = 0;

        for (PublicParkingLocationLevel level : _levels) {
            vacantBays += level.getVacantBays();
        }

        return vacantBays;
    }

    public int getOccupiedBays() {
        int occupiedBays = 0;

        for (PublicParkingLocationLevel level : _levels) {
            occupiedBays += level.getOccupiedBays();
        }

        return occupiedBays;
    }

    public int getTotalBays() {
        int totalBays = 0;

        for (PublicParkingLocationLevel level : _levels) {
            totalBays += level.getTotalBays();
        }

        return totalBays;
    }

    public boolean hasMaps() {
        return _hasMaps;
    }

    @Override
    public MapObject addToMap(GoogleMap map) {
        // Stores the map and creates a marker only when none exists, so repeated calls keep the
        // first marker instead of stacking new ones; it returns this object.
        _map = map;

        if (_marker == null) {
            _marker = createMarker();
        }

        return this;
    }

    protected abstract Marker createMarker();

    @Override
    public void removeFromMap() {
        if (_marker != null) {
            _marker.remove();
            // Clearing _marker after removing it lets a later addToMap build a fresh marker.
            _marker = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Does nothing before addToMap or after removeFromMap, since there is no marker then.
        if (_marker != null) {
            _marker.setVisible(visible);
        }
    }
}
