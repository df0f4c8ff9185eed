/*
 * Server query task bound to GetBaysJsonResult through its base constructor.
 */
package com.syderia.model.web;

public class GetBaysQueryServerAsyncTask extends QueryServerAsyncTask<GetBaysJsonResult> {

    public GetBaysQueryServerAsyncTask() {
        super(GetBaysJsonResult.class);
    }
    
}
