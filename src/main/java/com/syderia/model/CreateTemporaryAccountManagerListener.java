/*
 * Callbacks through which CreateTemporaryAccountManager reports whether an account was created.
 */
package com.syderia.model;

public interface CreateTemporaryAccountManagerListener 
{
	void onSuccessfulResult(CreateTemporaryAccountManager manager);
	void onFailedResult(CreateTemporaryAccountManager manager);
}
