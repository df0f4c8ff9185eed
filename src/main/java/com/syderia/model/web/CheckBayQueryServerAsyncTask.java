/*
 * Server query task bound to CheckBayJsonResult through its base constructor.
 */
package com.syderia.model.web;

public class CheckBayQueryServerAsyncTask extends QueryServerAsyncTask<CheckBayJsonResult> {

    public CheckBayQueryServerAsyncTask() {
        super(CheckBayJsonResult.class);
    }
    
}
