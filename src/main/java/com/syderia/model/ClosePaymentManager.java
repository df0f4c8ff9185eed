/*
 * Singleton that closes the user's last successful payment on the data service and tells listeners
 * how it went. closePayment sends a request only when no task is running and a last payment
 * exists, and adds that payment's session id when it has one. onPostExecute clears the worker,
 * keeps the returned account balance on success, and otherwise reports failure.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.ClosePaymentOnBayJsonResult;
import com.syderia.model.web.ClosePaymentOnBayQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.model.web.entities.JsonAccountBalance;

import java.util.ArrayList;
import java.util.List;

public class ClosePaymentManager implements QueryServerAsyncTaskNotificationListener<ClosePaymentOnBayJsonResult>
{
	private static ClosePaymentManager _currentInstance;
	public static ClosePaymentManager getCurrentInstance()
	{
		if (_currentInstance == null)
		{
			_currentInstance = new ClosePaymentManager();
		}
		
		return _currentInstance;
	}

    private ClosePaymentOnBayQueryServerAsyncTask _worker;
    /**
     * Replaced only on a successful result; a failure leaves the previous balance readable.
     */
    private JsonAccountBalance _accountBalance;
	public JsonAccountBalance getAccountBalance() { return _accountBalance; }
	
  	private List<ClosePaymentManagerListener> _listeners = new ArrayList<ClosePaymentManagerListener>();
  	public void addClosePaymentManagerListener(ClosePaymentManagerListener listener)
  	{
  		if (!_listeners.contains(listener))
  			_listeners.add(listener);
  	}

  	public void removeClosePaymentManagerListener(ClosePaymentManagerListener listener)
  	{
  		_listeners.remove(listener);
  	}
  	
  	/**
  	 * Clearing the worker lets closePayment start a new request, but the old task still finishes
  	 * and its onPostExecute still notifies listeners.
  	 */
  	public void stop()
  	{
  		_worker = null;
  	}

	public void closePayment() 
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)		
			Log.d("ClosePaymentManager.closePayment", "tick");
		
		// Does nothing when a request is in flight or there is no last payment, and callers then
		// get no callback.
		if (_worker == null && User.getCurrentUser().getLastSuccessfulPayment() != null)
		{
            String optionalSessionId = "";
            // The SessionId member is added only when present; its leading comma lets it follow
            // ApplicationDetails directly.
            if (User.getCurrentUser().getLastSuccessfulPayment().getSessionId() != null)
                optionalSessionId = String.format(", \"SessionId\":\"%s\"", User.getCurrentUser().getLastSuccessfulPayment().getSessionId());

			JsonRequest request = new JsonRequest(String.format("%s/ClosePaymentOnBay", Config.getSyderiaDataServicesUrl()), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"%s}", User.getCurrentUser().getAuthorizationResult().getSID(), User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), optionalSessionId));
		 
			if (Config.DISPLAY_DEBUG_MESSAGES)
				Log.d("closeRequest", request.getJsonBody());
			
			_worker = (ClosePaymentOnBayQueryServerAsyncTask) new ClosePaymentOnBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
		}
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<ClosePaymentOnBayJsonResult> sender) 
	{
		try
		{
			// Cleared first so that a failure anywhere below still leaves the manager ready for a
			// new request.
			_worker = null;

			ClosePaymentOnBayJsonResult result = sender.get();

			// With debug messages on, a null result throws here and lands in the catch, which
			// leads to the failure callback.
			if (Config.DISPLAY_DEBUG_MESSAGES)
				Log.d("ClosePaymentManager.result", result.getJsonString());
			
			if (result != null && result.getSuccess())
			{
				_accountBalance = result.getAccountBalance();
				
				onSuccessfulClosePayment();
			
				return;
			}
		}
		catch (Exception ex)
		{
		}
		
		// Failure is reported for a null or unsuccessful result and for any exception in the try,
		// including one thrown by a success listener, which then also gets the failure callback.
		onFailedClosePayment();
	}
	
	private void onSuccessfulClosePayment()
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("ClosePaymentManager.onSuccessfulClosePayment", "tick");
			
		for (ClosePaymentManagerListener listener : _listeners)
			listener.onSuccessfulClosePayment(this);
	}

	private void onFailedClosePayment()
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("PaymentManager.onFailedClosePayment", "tick");
			
		for (ClosePaymentManagerListener listener : _listeners)
			listener.onFailedClosePayment(this);
	}
}
