/*
 * Callbacks that report a LogManager result as success or failure, passing the manager that
 * reported it.
 */
package com.syderia.model;

public interface LogManagerListener 
{
	void onFailedResult(LogManager source);
	void onSuccessfulResult(LogManager source);
}
