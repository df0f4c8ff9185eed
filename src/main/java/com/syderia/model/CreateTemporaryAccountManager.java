/*
 * Requests a temporary account from the data service and reports the outcome to listeners. A
 * caller builds the instance with a Context, which is used to read the application id resource,
 * and registers it through setCurrentInstance. createTemporaryAccount sends the application id,
 * the application details and a fresh random install id. onPostExecute clears the worker and
 * routes the parsed result to the success or failure path.
 */
package com.syderia.model;

import android.content.Context;
import android.util.Log;

import com.syderia.Config;
import com.syderia.R;
import com.syderia.model.web.CreateTemporaryAccountJsonResult;
import com.syderia.model.web.CreateTemporaryAccountQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateTemporaryAccountManager implements QueryServerAsyncTaskNotificationListener<CreateTemporaryAccountJsonResult> 
{
	public CreateTemporaryAccountManager(Context context)
	{	
		_context = context;
	}
	
	private static CreateTemporaryAccountManager _currentInstance;
	public static CreateTemporaryAccountManager getCurrentInstance()
	{
		// Returns null until setCurrentInstance has been called; nothing here creates an instance.
		return _currentInstance;
	}
	
	public static void setCurrentInstance(CreateTemporaryAccountManager currentInstance)
	{
		_currentInstance = currentInstance;
	}

	private CreateTemporaryAccountQueryServerAsyncTask _worker;
	private CreateTemporaryAccountJsonResult _result;
	public CreateTemporaryAccountJsonResult getResult() {return _result;}
	private String _errorMessage;
	public String getErrorMessage() { return _errorMessage; }
	private Context _context;
	
  	private List<CreateTemporaryAccountManagerListener> _listeners = new ArrayList<CreateTemporaryAccountManagerListener>();
  	public void addCreateTemporaryAccountManagerListener(CreateTemporaryAccountManagerListener listener)
  	{
  		if (!_listeners.contains(listener))
  			_listeners.add(listener);
  	}

  	public void removeCreateTemporaryAccountManagerListener(CreateTemporaryAccountManagerListener listener)
  	{
  		_listeners.remove(listener);
  	}
  	
  	public void stop()
  	{
  		_worker = null;
  	}

	public void createTemporaryAccount() 
	{
		// Ignored while a request runs, and the ignored call gets no callback.
		if (_worker != null)
			return;
		
		// A new random UUID on every call, so a retry sends a different install id from the
		// attempt before it.
		String installId = UUID.randomUUID().toString();
		
		JsonRequest request = new JsonRequest(String.format("%s/CreateTemporaryAccount", Config.getSyderiaDataServicesUrl()), String.format("{\"ApplicationId\":\"%s\", \"ApplicationDetails\":\"%s\", \"InstallId\":\"%s\"}", _context.getString(R.string.ApplicationId), Config.getApplicationDetails(), installId));
		 
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("createTemporaryAccountRequest", request.getJsonBody());
		
		_worker = (CreateTemporaryAccountQueryServerAsyncTask) new CreateTemporaryAccountQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<CreateTemporaryAccountJsonResult> sender)
	{
		try
		{
			// Cleared first so that any failure below still leaves the manager able to start
			// again.
			_worker = null;

			CreateTemporaryAccountJsonResult result = sender.get();
			
			if (result != null)
            {
                if (Config.DISPLAY_DEBUG_MESSAGES)
                    Log.d("CreateTemporaryAccountJsonResult", result.getJsonString());

				if (result.getSuccess())
                    onSuccessfulResult(result);
				else
                    onFailedResult(result);

                // Returning here limits the trailing onFailedResult(null) to a null result or an
                // exception; an exception from a success listener is caught below and then also
                // reported as a failure.
                return;
            }

        }
		catch (Exception ex)
		{
			ex.printStackTrace();	
		}

        onFailedResult(null);
	}
	
	private void onSuccessfulResult(CreateTemporaryAccountJsonResult result)
    {
        // Set only on success; a failure leaves the previous result readable.
        _result = result;

		for (CreateTemporaryAccountManagerListener listener : _listeners)
            listener.onSuccessfulResult(this);
	}

	private void onFailedResult(CreateTemporaryAccountJsonResult result)
	{
        // One fixed message for every failure; the server's own error details are not read.
        _errorMessage = "An error occurred. Please try again.";

		for (CreateTemporaryAccountManagerListener listener : _listeners)
            listener.onFailedResult(this);
	}
}
