/*
 * Base for managers that run one server query at a time on a QueryServerAsyncTask and pass the
 * outcome to registered listeners. A subclass starts a request by storing the task in _worker.
 * onPostExecute then checks that the finished task is still that worker, clears it, keeps the
 * result and routes to onSuccessfulResult or onFailedResult. A null result, from a failing get()
 * or an empty response, reaches onFailedResult as null.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.model.web.JsonResult;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWebServiceManager<TJsonResult extends JsonResult<TJsonResult>, TListener extends BaseWebServiceManagerListener> implements QueryServerAsyncTaskNotificationListener<TJsonResult>
{
	/**
	 * Taken from the runtime class, so log lines carry the subclass name, e.g. "CheckBayManager".
	 */
	protected String TAG = this.getClass().getSimpleName();
	
	protected QueryServerAsyncTask<TJsonResult> _worker;
	protected List<TListener> _listeners = new ArrayList<TListener>();
    protected TJsonResult _result;
    protected String _errorMessage;
	
	public void addListener(TListener listener)
	{
		// A listener added twice is stored once, so it is notified once per result.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(TListener listener)
	{
        _listeners.remove(listener);
	}
	
	public void stop()
	{
		Log.d(TAG, "stop");
		
		_worker = null;
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<TJsonResult> sender)
	{
		// A task that is not the current worker was dropped by stop(), perhaps for a newer request,
		// so its late result is discarded without notifying anyone.
		if (_worker != sender)
            return;

        // Cleared before dispatch so that a request started from inside a listener callback is not
        // blocked by this finished task.
        _worker = null;

        TJsonResult result = null;

        try
        {
            result = sender.get();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (result == null)
            onFailedResult(null);
        else
        {
            // _result keeps the last non-null result, failed ones included; a null result leaves
            // the previous one in place.
            _result = result;
            Log.d(TAG, result.getJsonString());
            if (result.getSuccess() == true)
                onSuccessfulResult(result);
            else
                onFailedResult(result);
        }
	}

    protected void clearResult()
    {
        _result = null;
    }

    public TJsonResult getResult()
    {
        return _result;
    }

    public String getErrorMessage()
    {
        return _errorMessage;
    }
	
	protected abstract void onSuccessfulResult(TJsonResult result);

    protected abstract void onFailedResult(TJsonResult result);
}
