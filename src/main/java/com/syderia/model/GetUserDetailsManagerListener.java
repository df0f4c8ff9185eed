/*
 * Callbacks that report whether a GetUserDetailsManager request succeeded or failed, passing the
 * manager that reported it.
 */
package com.syderia.model;

public interface GetUserDetailsManagerListener 
{
	void onFailedResult(GetUserDetailsManager source);
	void onSuccessfulResult(GetUserDetailsManager source);
}
