/*
 * Sends one JSON HTTP request on a background thread and turns the response text into a result
 * object of the class given to the constructor. doInBackground sends the request and reads the
 * reply. create instantiates the result by reflection and calls loadJson. onPostExecute then
 * notifies the listener. Any exception along the way yields a null result.
 */
package com.syderia.model.web;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

public class QueryServerAsyncTask<TJsonResult extends JsonResult<TJsonResult>> 
							extends AsyncTask<JsonRequest, Integer, TJsonResult> {
	
	private QueryServerAsyncTaskNotificationListener<TJsonResult> _queryServerAsyncTaskListener;
	
	private Class<TJsonResult> _TJsonResultClass;

	public QueryServerAsyncTask(Class<TJsonResult> jsonResultClass) {
		_TJsonResultClass = jsonResultClass;
	}
	
	/**
	 * Returns this so the listener can be set in the same expression that builds the task.
	 */
	public QueryServerAsyncTask<TJsonResult> setQueryServerAsyncTaskListener(QueryServerAsyncTaskNotificationListener<TJsonResult> queryServerAsyncTaskListener) {
		_queryServerAsyncTaskListener = queryServerAsyncTaskListener;
		return this;
	}
	
	@Override
	protected TJsonResult doInBackground(JsonRequest... jsonRequest) {

		// Only the first request is used; calling with no request throws before the try block.
		JsonRequest request = jsonRequest[0];

		try {

			long waitDiff = request.getDelayInMilliseconds();
			if (waitDiff > 0) {
				Thread.sleep(waitDiff);
			}

			HttpURLConnection connection = null;

			connection = (HttpURLConnection) request.getURL().openConnection();
	       
			connection.setUseCaches(false);

			connection.setRequestMethod(request.getMethod());
			connection.setRequestProperty("Content-Type", JsonRequest.ContentType());
			connection.setRequestProperty("Accept", JsonRequest.ContentType());
	    
			connection.setAllowUserInteraction(false);
			connection.setDoInput(true);

			// Output has to be enabled before connect, and it is enabled only when there is a body
			// to send.
			if (request.getJsonBody().length() > 0) {
				connection.setDoOutput(true);      
			}
	       
			connection.connect();

			if (request.getJsonBody().length() > 0) {
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(request.getJsonBody().getBytes("UTF-8"));
				wr.flush();
	        	wr.close();      
			}
			// Get Response
			String jsonString;
			try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
				jsonString = IOUtils.toString(inputStream, "UTF-8");
			}
			
			return create(_TJsonResultClass, jsonString);

		} catch (Exception e) {
			
			e.printStackTrace();
			
			return null;

		}

	}

    @Override
    protected void onPostExecute(TJsonResult result) {
        if (_queryServerAsyncTaskListener != null) {
        	// The listener receives the task itself, not the result, before the base onPostExecute
        	// runs.
        	_queryServerAsyncTaskListener.onPostExecute(this);
        }
        super.onPostExecute(result);
    }	
	
	public TJsonResult create(Class<TJsonResult> jsonResultClass, String jsonString) {
		
		try {
			// Needs an accessible no-argument constructor on the result class; otherwise the
			// exception is printed and null is returned.
			TJsonResult result = jsonResultClass.newInstance();
			result.loadJson(jsonString);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}	
	
}
