package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.LogJsonResult;
import com.syderia.model.web.LogQueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends log entries to the data service one request at a time. Results are only written to the
 * debug log.
 */
public class LogManager implements
	QueryServerAsyncTaskNotificationListener<LogJsonResult>
{
	//region Variables
	//The reference to the current instance
	private static LogManager _currentInstance;

	//The reference to the updater task
	private LogQueryServerAsyncTask _worker;
	//endregion

	//region Getters and Setters
	public static LogManager getCurrentInstance()
	{
		return _currentInstance;
	}
						
	public static void setCurrentInstance(LogManager value)
	{
		_currentInstance = value;
	}
	//endregion

	//region QueryServerAsyncTaskNotificationListener<LogJsonResult> Members
	@Override
	public void onPostExecute(QueryServerAsyncTask<LogJsonResult> sender) 
	{
		// Any exception, including one thrown by get() for a failed or interrupted task, is
		// treated as a failed result.
		try
		{
			//Release the worker
			_worker = null;

			//Extract the result
			LogJsonResult result = sender.get();

			//Check that the extracted result is valid
			if (result != null)
			{
				if (Config.DISPLAY_DEBUG_MESSAGES)
				{
					Log.d("LogJsonResult", result.getJsonString());
				}

				//Check whether the log request succeeded
				if (result.getSuccess())
				{
					//Fire onSuccessfulResult
					onSuccessfulResult();
				}
				//Else if the log request did not succeed
				else
				{
					//Fire onFailedResult
					onFailedResult();
				}
			}
			else
			{
				//Fire onFailedResult
				onFailedResult();
			}
		}
		catch (Exception ex)
		{
			//Report the exception
			ex.printStackTrace();

			//Fire onFailedResult
			onFailedResult();
		}
	}
	//endregion

	//region Methods
	public void stop()
	{
		//Release the worker
		_worker = null;
	}

	/**
	 * A message is dropped, not queued, while a request is still running. This needs a current
	 * user with an authorization result. The map passed in is changed.
	 */
	public void logMessage(Map<String, String> details)
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
		{
			Log.d("LogManager.log", "tick");
		}

		//Check whether the worker has already been created
		if (_worker == null)
		{
			//Create a new request
			JsonRequest logRequest = new JsonRequest(
					String.format("%s/Log", Config.getSyderiaDataServicesUrl()),  
					String.format("{\"SID\":%s, \"ApplicationDetails\":%s,%s}",  
							JSONObject.quote(String.valueOf(User.getCurrentUser().getAuthorizationResult().getSID())),
							JSONObject.quote(String.valueOf(User.getCurrentUser().getAuthorizationResult().getApplicationDetails())),
							JSONSerializeMap("Details", details)));

			if (Config.DISPLAY_DEBUG_MESSAGES)
			{
				Log.d("logRequest", logRequest.getJsonBody());
			}

			//Create the worker
			_worker = (LogQueryServerAsyncTask)new LogQueryServerAsyncTask()
					.setQueryServerAsyncTaskListener(this);

			//Execute the worker
			_worker.execute(logRequest);
		}
	}
	//endregion
	
	//region Result Methods
	private void onSuccessfulResult()
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
		{
			Log.d("LogManager.onSuccessfulDeleteVehicleResult", "tick");
		}

	}
	
	private void onFailedResult()
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
		{
			Log.d("LogManager.onFailedDeleteVehicleResult", "tick");
		}
		
	}
	//endregion
	
	//region Private Methods
	private static String JSONSerializeMap(String key, Map<String, String> details)
	{
		// This changes the caller's map: it adds or overwrites a UID entry with the user's email,
		// so every log carries it.
		details.put("UID", User.getCurrentUser().getEmail());

		// For example, {UID=u} gives "Details":[{"Key":"UID", "Value":"u"}]. Entry order follows
		// the map's iteration order.
		StringBuilder sb = new StringBuilder(String.format("%s:[", JSONObject.quote(String.valueOf(key))));

		boolean isFirst = true;

		for(String detail : details.keySet())
		{
			//Check whether the current detail is the first detail
			if (isFirst)
			{
				//Clear the isFirst flag
				isFirst = false;
			}
			//Else if current detail is not the first key
			else
			{
				//Append a comma
				sb.append(",");
			}

			//Append the details for current detail
			sb.append("{\"Key\":" + JSONObject.quote(String.valueOf(detail)) + ", \"Value\":" + JSONObject.quote(String.valueOf(details.get(detail))) + "}");
		}
		
		sb.append("]");
		
		return sb.toString();
	}
	//endregion
}
