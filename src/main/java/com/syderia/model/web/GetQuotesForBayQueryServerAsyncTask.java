/*
 * Runs a server query whose response text becomes a GetQuotesForBayJsonResult.
 */
package com.syderia.model.web;

public class GetQuotesForBayQueryServerAsyncTask extends QueryServerAsyncTask<GetQuotesForBayJsonResult> {
	public GetQuotesForBayQueryServerAsyncTask() { super(GetQuotesForBayJsonResult.class); }
}
