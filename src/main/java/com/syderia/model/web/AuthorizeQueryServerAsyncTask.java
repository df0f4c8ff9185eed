/*
 * Binds QueryServerAsyncTask to AuthorizeJsonResult by handing that result class to the base
 * constructor.
 */
package com.syderia.model.web;

public class AuthorizeQueryServerAsyncTask extends QueryServerAsyncTask<AuthorizeJsonResult> {

	public AuthorizeQueryServerAsyncTask() { super(AuthorizeJsonResult.class); }

}
