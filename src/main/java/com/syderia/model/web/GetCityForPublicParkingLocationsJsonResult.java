/*
 * Builds a City from the response's City object when one is present.
 */
package com.syderia.model.web;

import com.syderia.model.City;

import org.json.JSONException;

public class GetCityForPublicParkingLocationsJsonResult extends JsonResult<GetCityForPublicParkingLocationsJsonResult>{
    private City _city;

    @Override
    protected void onParse() {
        super.onParse();

        try {
            // When City is null or absent, no City is built and getCity returns null.
            if (!getJson().isNull("City")) {
                _city = new City(getJson().getJSONObject("City"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public City getCity() {
    	return _city;
    }
}
