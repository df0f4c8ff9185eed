/*
 * Server query task whose result type is fixed through the base constructor.
 */
package com.syderia.model.web;

public class ApplyPermitToBayQueryServerAsyncTask extends QueryServerAsyncTask<ApplyPermitToBayJsonResult> {

    public ApplyPermitToBayQueryServerAsyncTask() {
        super(ApplyPermitToBayJsonResult.class);
    }
    
}
