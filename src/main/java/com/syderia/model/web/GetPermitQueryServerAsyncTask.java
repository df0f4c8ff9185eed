/*
 * Server query task bound to GetPermitJsonResult through its base constructor.
 */
package com.syderia.model.web;

public class GetPermitQueryServerAsyncTask extends
		QueryServerAsyncTask<GetPermitJsonResult> {

	public GetPermitQueryServerAsyncTask() {
		super(GetPermitJsonResult.class);
	}

}
