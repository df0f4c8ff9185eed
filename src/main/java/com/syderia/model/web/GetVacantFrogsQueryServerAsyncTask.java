/*
 * Runs a server query whose response text becomes a GetVacantFrogsJsonResult.
 */
package com.syderia.model.web;

public class GetVacantFrogsQueryServerAsyncTask extends QueryServerAsyncTask<GetVacantFrogsJsonResult> {
	public GetVacantFrogsQueryServerAsyncTask() { super(GetVacantFrogsJsonResult.class); }
}
