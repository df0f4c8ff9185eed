/*
 * Server query task that hands its result class to the base constructor.
 */
package com.syderia.model.web;

public class ClosePermitOnBayQueryServerAsyncTask extends QueryServerAsyncTask<ClosePermitOnBayJsonResult> {

   public ClosePermitOnBayQueryServerAsyncTask() {
       super(ClosePermitOnBayJsonResult.class);
   }
   
}
