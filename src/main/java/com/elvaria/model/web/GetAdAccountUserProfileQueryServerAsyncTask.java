/*
 * Server query task whose responses are parsed into GetAdAccountUserProfileJsonResult by passing
 * that class to the base task.
 */
package com.elvaria.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetAdAccountUserProfileQueryServerAsyncTask extends
		QueryServerAsyncTask<GetAdAccountUserProfileJsonResult> {
	public GetAdAccountUserProfileQueryServerAsyncTask() {
		super(GetAdAccountUserProfileJsonResult.class);
	}
}
