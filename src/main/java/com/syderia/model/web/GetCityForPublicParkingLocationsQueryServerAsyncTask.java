/*
 * Server query task whose base constructor receives the GetCityForPublicParkingLocationsJsonResult
 * result class.
 */
package com.syderia.model.web;

public class GetCityForPublicParkingLocationsQueryServerAsyncTask extends QueryServerAsyncTask<GetCityForPublicParkingLocationsJsonResult> {
	
    public GetCityForPublicParkingLocationsQueryServerAsyncTask() {
        super(GetCityForPublicParkingLocationsJsonResult.class);
    }
    
}
