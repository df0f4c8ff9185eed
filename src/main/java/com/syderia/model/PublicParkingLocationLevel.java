/*
 * Holds one level's bay counts parsed from JSON, with setters that keep vacant plus occupied equal
 * to the total.
 */
package com.syderia.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicParkingLocationLevel {
    private final String TAG = PublicParkingLocationLevel.class.getSimpleName();

    private String _id;
    private int _levelIdentifier;
    private int _vacantBays;
    private int _occupiedBays;
    private int _totalBays;

    public PublicParkingLocationLevel(JSONObject jsonParkingLocationLevel) throws IllegalArgumentException {
        // Keys are read in order, and a missing or non-integer one is logged and stops parsing,
        // leaving that field and the later ones at null or 0 while the object is still built.
        try {
            _id = jsonParkingLocationLevel.getString("Id");
            _levelIdentifier = jsonParkingLocationLevel.getInt("Level");
            _vacantBays = jsonParkingLocationLevel.getInt("VacantBays");
            _occupiedBays = jsonParkingLocationLevel.getInt("OccupiedBays");
            _totalBays = jsonParkingLocationLevel.getInt("TotalBays");
        } catch (JSONException e) {
            Log.e(TAG, "Exception while parsing JSON object.", e);
        }
    }

    public void setId(String id) {
        _id = id;
    }

    public void setLevelIdentifier(int levelIdentifier) {
        _levelIdentifier = levelIdentifier;
    }

    public void setVacantBays(int vacantBays) {
        // Accepts only values from 1 through the total and derives occupied from it, e.g. total 10
        // and vacantBays 3 give occupied 7; zero, negatives or values above the total change
        // nothing.
        if (vacantBays > 0 && vacantBays <= _totalBays) {
            _vacantBays = vacantBays;
            _occupiedBays = _totalBays - vacantBays;
        }
    }

    public void setOccupiedBays(int occupiedBays) {
        // Mirrors setVacantBays: total 10 and occupiedBays 4 leave 6 vacant.
        if (occupiedBays > 0 && occupiedBays <= _totalBays) {
            _occupiedBays = occupiedBays;
            _vacantBays = _totalBays - occupiedBays;
        }
    }

    public String getId() {
        return _id;
    }

    public int getLevelIdentifier() {
        return _levelIdentifier;
    }

    public int getVacantBays() {
        return _vacantBays;
    }

    public int getOccupiedBays() {
        return _occupiedBays;
    }

    public int getTotalBays() {
        return _totalBays;
    }
}
