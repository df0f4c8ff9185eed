/*
 * Runs a server query whose response text becomes a ResetPasswordJsonResult.
 */
package com.syderia.model.web;

public class ResetPasswordQueryServerAsyncTask extends QueryServerAsyncTask<ResetPasswordJsonResult> {

	public ResetPasswordQueryServerAsyncTask() { super(ResetPasswordJsonResult.class); }
	
}
