/*
 * Runs a server query whose response text becomes a GetUserDetailsJsonResult.
 */
package com.syderia.model.web;

public class GetUserDetailsQueryServerAsyncTask extends QueryServerAsyncTask<GetUserDetailsJsonResult> {
	public GetUserDetailsQueryServerAsyncTask() { super(GetUserDetailsJsonResult.class); }
}
