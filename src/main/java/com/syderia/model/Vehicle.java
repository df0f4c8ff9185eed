/*
 * Holds a vehicle's license plate, upper-cased, and an optional server id. Instances are built
 * either from a plate typed by the user or from a JSON object returned by the server.
 */
package com.syderia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {
	
	private String _licensePlate;
    private String _id;
	
    public Vehicle(String licensePlate) {
        // The label "My Vehicles" is kept exactly as given, in any case; any other plate is
        // upper-cased, and null or empty becomes "".
        if ("My Vehicles".equalsIgnoreCase(licensePlate)) {
            _licensePlate = licensePlate;
        } else {
            _licensePlate = (licensePlate != null && !licensePlate.isEmpty()) ? licensePlate.toUpperCase() : "";
        }
    }
    
    public Vehicle(JSONObject json) {
    	if (json != null) {
    		// A missing key is printed and stops parsing: a missing "Id" leaves both fields null,
    		// while a missing "LicensePlate" keeps the id.
    		try {
                _id = json.getString("Id");
    			_licensePlate = json.getString("LicensePlate").toUpperCase();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public String getLicensePlate() {
    	return _licensePlate;
    }

    public String getId() { return _id; }

	@Override
	public String toString() {
		return _licensePlate;
	}
}
