/*
 * Callbacks that the manager calls with itself once a request has ended.
 */
package com.elvaria.model;

public interface GetAdAccountUserProfileManagerListener {
	void onSuccessfulResult(GetAdAccountUserProfileManager manager);
	
	void onFailedResult(GetAdAccountUserProfileManager manager);
}
