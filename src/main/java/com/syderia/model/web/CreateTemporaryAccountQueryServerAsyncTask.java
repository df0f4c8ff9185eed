/*
 * Server query task whose base constructor receives the CreateTemporaryAccountJsonResult result
 * class.
 */
package com.syderia.model.web;

public class CreateTemporaryAccountQueryServerAsyncTask extends
		QueryServerAsyncTask<CreateTemporaryAccountJsonResult> {
	public CreateTemporaryAccountQueryServerAsyncTask() {
		super(CreateTemporaryAccountJsonResult.class);
	}
}
