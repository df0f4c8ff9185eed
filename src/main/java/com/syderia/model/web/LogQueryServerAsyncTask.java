/*
 * Runs a server query whose response text becomes a LogJsonResult.
 */
package com.syderia.model.web;

public class LogQueryServerAsyncTask extends QueryServerAsyncTask<LogJsonResult> {
	public LogQueryServerAsyncTask() { super(LogJsonResult.class); }
}
