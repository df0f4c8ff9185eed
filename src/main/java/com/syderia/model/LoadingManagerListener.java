/*
 * Callbacks that report a load's outcome, success or failure, with no arguments.
 */
package com.syderia.model;

public interface LoadingManagerListener 
{
	void onFailedLoad();
	void onSuccessfulLoad();
}
