/*
 * Server query task whose base constructor receives the ClosePaymentOnBayJsonResult result class.
 */
package com.syderia.model.web;

public class ClosePaymentOnBayQueryServerAsyncTask extends QueryServerAsyncTask<ClosePaymentOnBayJsonResult> {

   public ClosePaymentOnBayQueryServerAsyncTask() {
       super(ClosePaymentOnBayJsonResult.class);
   }
   
}
