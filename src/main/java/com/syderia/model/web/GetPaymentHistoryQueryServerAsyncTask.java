/*
 * Server query task whose base constructor receives the GetPaymentHistoryJsonResult result class.
 */
package com.syderia.model.web;

public class GetPaymentHistoryQueryServerAsyncTask extends QueryServerAsyncTask<GetPaymentHistoryJsonResult> {

   public GetPaymentHistoryQueryServerAsyncTask() {
       super(GetPaymentHistoryJsonResult.class);
   }
   
}
