/*
 * Singleton that closes the session for the user's last successful permit through the
 * BaseWebServiceManager flow. The request carries the user's email with the permit prefix and
 * number, and the outcome is passed to listeners unchanged.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.ClosePermitOnBayJsonResult;
import com.syderia.model.web.ClosePermitOnBayQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;

public class ClosePermitManager extends BaseWebServiceManager<ClosePermitOnBayJsonResult, ClosePermitManagerListener>
{
	private static ClosePermitManager _currentInstance;
	public static ClosePermitManager getCurrentInstance()
	{
		if (_currentInstance == null)
		{
			_currentInstance = new ClosePermitManager();
		}
		
		return _currentInstance;
	}

	public void closePermit() 
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("closePermit", "tick");
		
		// Does nothing, and sends no callback, while a request is running or when no permit has
		// succeeded yet.
		if (_worker != null || User.getCurrentUser().getLastSuccessfulPermit() == null)
            return;

        User user = User.getCurrentUser();

        String optionalDetails;

        // Each value is placed inside quotes as it stands; the leading comma lets this text follow
        // ApplicationDetails in the request body.
        optionalDetails = String.format(", \"Email\":\"%s\", \"PermitPrefix\":\"%s\", \"PermitNumber\":\"%s\"", user.getEmail(), user.getLastSuccessfulPermit().getPrefix(), user.getLastSuccessfulPermit().getPermitNumber());

        JsonRequest request = new JsonRequest(String.format("%s/ClosePermitSessionOnBay", Config.getSyderiaDataServicesUrl()), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"%s}", user.getAuthorizationResult().getSID(), user.getAuthorizationResult().getApplicationDetails(), optionalDetails));

        if (Config.DISPLAY_DEBUG_MESSAGES)
            Log.d("closeRequest", request.getJsonBody());

        _worker = (ClosePermitOnBayQueryServerAsyncTask) new ClosePermitOnBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
	}
	
	protected void onSuccessfulResult(ClosePermitOnBayJsonResult result) 
	{
        Log.d(TAG, "onSuccessfulDeleteVehicleResult");

        for (ClosePermitManagerListener listener : _listeners)
            listener.onSuccessfulClosePermit(this);

    }

	/**
	 * No error message is set here, so getErrorMessage keeps whatever it held before.
	 */
	protected void onFailedResult(ClosePermitOnBayJsonResult result)
	{
        Log.d(TAG, "onFailedDeleteVehicleResult");

        for (ClosePermitManagerListener listener : _listeners)
            listener.onFailedClosePermit(this);
    }
}
