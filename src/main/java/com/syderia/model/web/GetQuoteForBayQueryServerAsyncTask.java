/*
 * Runs a server query whose response text becomes a GetQuoteForBayJsonResult.
 */
package com.syderia.model.web;

public class GetQuoteForBayQueryServerAsyncTask extends QueryServerAsyncTask<GetQuoteForBayJsonResult> {
	public GetQuoteForBayQueryServerAsyncTask() { super(GetQuoteForBayJsonResult.class); }
}
