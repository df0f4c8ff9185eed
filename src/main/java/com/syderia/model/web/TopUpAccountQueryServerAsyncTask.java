/*
 * Runs a server query whose response text becomes a TopUpAccountJsonResult.
 */
package com.syderia.model.web;

public class TopUpAccountQueryServerAsyncTask extends QueryServerAsyncTask<TopUpAccountJsonResult> {
	public TopUpAccountQueryServerAsyncTask() { super(TopUpAccountJsonResult.class); }
}
