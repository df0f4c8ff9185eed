/*
 * Server query task whose results are parsed as RemoveVehicleJsonResult.
 */
package com.syderia.model.web;

public class DeleteVehicleQueryServerAsyncTask extends QueryServerAsyncTask<RemoveVehicleJsonResult> {

   public DeleteVehicleQueryServerAsyncTask() {
       super(RemoveVehicleJsonResult.class);
   }
   
}
