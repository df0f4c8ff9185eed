/*
 * Parses a bay entry from a JSON object into an upper-cased bay name and a map coordinate. A null
 * object, or a JSONException, leaves the remaining fields null; the exception is only printed.
 */
package com.syderia.model;

import com.syderia.model.web.entities.JsonLocation;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Frog {

    // ---------- attributes ----------

    private String _bayName;
    private LatLng _location;


    // ---------- construct ----------

    public Frog(JSONObject json) {
        if (json != null) {
            try {
                // The name is stored upper-cased, for example "a12" becomes "A12".
                _bayName = json.getString("BayName").toUpperCase();

                // If Location is missing, the bay name is already set but _location stays null.
                JsonLocation location = new JsonLocation(json.getJSONObject("Location"));
                _location = new LatLng(location.getLatitude(), location.getLongitude());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // ---------- accessors ----------

    public String getBayName() {
        return _bayName;
    }

    public LatLng getLocation() {
        return _location;
    }
}
