/*
 * A single callback that receives the finished task itself, typed by the same JsonResult subtype
 * that the task parses.
 */
package com.syderia.model.web;

/**
 * Told on the UI thread when a QueryServerAsyncTask has finished; the result is read with task.get().
 */
public interface QueryServerAsyncTaskNotificationListener<TJsonResult extends JsonResult<TJsonResult>> {

	void onPostExecute(QueryServerAsyncTask<TJsonResult> task);
}
