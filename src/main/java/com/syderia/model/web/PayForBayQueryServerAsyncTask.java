/*
 * Runs a server query whose response text becomes a PayForBayJsonResult.
 */
package com.syderia.model.web;

public class PayForBayQueryServerAsyncTask extends QueryServerAsyncTask<PayForBayJsonResult> {
	public PayForBayQueryServerAsyncTask() { super(PayForBayJsonResult.class); }
}
