/*
 * Server query task whose base constructor receives the GetPublicParkingLocationsJsonResult result
 * class.
 */
package com.syderia.model.web;

public class GetPublicParkingLocationsQueryServerAsyncTask extends QueryServerAsyncTask<GetPublicParkingLocationsJsonResult> {
    
    public GetPublicParkingLocationsQueryServerAsyncTask() {
        super(GetPublicParkingLocationsJsonResult.class);
    }
    
}
