/*
 * Sends a request to top up the current user's account on a background server task and reports the
 * outcome to registered listeners. topUpAccount builds a JSON body from the current user's SID and
 * application details, the CCV and the top-up details, then starts a task with this manager as its
 * listener. While that task is held in _worker, further top-up calls are ignored. onPostExecute
 * turns the result into either a stored result or a user-facing error message, then calls back
 * every listener with this manager so they can read getResult or getErrorMessage. A static current
 * instance lets screens share one manager.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.model.web.TopUpAccountJsonResult;
import com.syderia.model.web.TopUpAccountQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class TopUpAccountManager implements QueryServerAsyncTaskNotificationListener<TopUpAccountJsonResult> {

    /**
     * Kept in registration order with no duplicates, and every completion notifies all of them.
     */
    private List<TopUpAccountManagerListener> _listeners;
    /**
     * Non-null while a request is in flight, so it guards against a second concurrent top-up and
     * is the identity that onPostExecute checks the sender against.
     */
    private TopUpAccountQueryServerAsyncTask _worker;
    /**
     * Set only for an accepted successful result and never cleared afterwards, so it can still
     * hold an earlier top-up's result after a later failure.
     */
    private TopUpAccountJsonResult _result;
    /**
     * Set only on failure and never cleared by a later success, so listeners should read it only
     * from onFailedResult.
     */
    private String _errorMessage;

    /**
     * Null until a caller sets it.
     */
    private static TopUpAccountManager _currentInstance;
    public static TopUpAccountManager getCurrentInstance() {
        return _currentInstance;
    }
    public static void setCurrentInstance(TopUpAccountManager topUpAccountManager) {
        _currentInstance = topUpAccountManager;
    }

    public TopUpAccountJsonResult getResult() {
        return _result;
    }
    public String getErrorMessage() {
        return _errorMessage;
    }

    public TopUpAccountManager() {
        _listeners = new ArrayList<TopUpAccountManagerListener>();
    }

    public void addTopUpAccountManagerListener(TopUpAccountManagerListener listener) {
        // contains uses equals, so registering the same listener twice keeps a single entry and it
        // is notified once.
        if (! _listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeTopUpAccountManagerListener(TopUpAccountManagerListener listener) {
        _listeners.remove(listener);
    }

    /**
     * This only drops the reference to the running worker so that the next topUpAccount can start
     * a new request. It does not unregister this manager from that worker; onPostExecute ignores
     * that worker's result.
     */
    public void stop() {
        _worker = null;
    }

    /**
     * Precondition: User.getCurrentUser() and its authorization result must be non-null, or
     * building the body throws NullPointerException. The CCV is formatted with %d, so it is sent
     * as a bare JSON number rather than a string.
     */
    public void topUpAccount(int ccv, String topUpDetails) {
        if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("TopUpAccountManager.topUpAccount", "tick");

        // A call made while a request is running is dropped silently, not queued.
        if (_worker == null) {
            JsonRequest jsr = new JsonRequest(
                    String.format("%s/TopUpAccount", Config.getSyderiaDataServicesUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"CCV\":%d, \"EncryptedQuoteDetails\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                            ccv,
                            topUpDetails));
            _worker = new TopUpAccountQueryServerAsyncTask();
            // The listener is set before execute so the completed task reports back to this
            // manager.
            _worker.setQueryServerAsyncTaskListener(this).execute(jsr);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<TopUpAccountJsonResult> sender) {
        // A task that stop() dropped, or that a newer top-up replaced, is ignored.
        if (_worker != sender)
            return;

        TopUpAccountJsonResult result = null;
        try {
            // Cleared before reading the result so a new top-up can start even if get() throws.
            _worker = null;
            result = sender.get();
            if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("TopUpAccountJsonResult", result.getJsonString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A successful result that is not accepted means the card was declined. An unsuccessful
        // result is mapped only for the known error codes. Any other code, a null result or an
        // exception while reading it falls through to the generic message.
        if (result != null) {
            if (result.getSuccess()) {
                if (result.getAccepted())
                    onSuccessfulResult(result);
                else
                    onFailedResult("Sorry, your credit card transaction has been declined.");
                return;
            } else {
                // The codes are tested in this order and the first match picks the message.
                if (result.getErrorByCode(113064) != null) {
                    onFailedResult("You currently do not have a credit card stored on your account.");
                    return;
                } else if (result.getErrorByCode(113065) != null) {
                    onFailedResult("Please enter your credit card CCV.");
                    return;
                } else if (result.getErrorByCode(113051) != null) {
                    onFailedResult("Please enter a valid amount.");
                    return;
                }
            }
        }

        onFailedResult("An error occurred. Please try again.");
    }

    private void onSuccessfulResult(TopUpAccountJsonResult result) {
        Log.d("TopUpAccountManager", "onSuccessfulDeleteVehicleResult");
        _result = result;

        // Iterating over a copy lets a listener add or remove itself during the callback without a
        // ConcurrentModificationException.
        for (TopUpAccountManagerListener l : new ArrayList<TopUpAccountManagerListener>(_listeners)) {
            l.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(String errorMessage) {
        Log.d("TopUpAccountManager", "onFailedDeleteVehicleResult");
        _errorMessage = errorMessage;
        // Same copy as in onSuccessfulResult, so listeners may unregister while being told of the
        // failure.
        for (TopUpAccountManagerListener l : new ArrayList<TopUpAccountManagerListener>(_listeners)) {
            l.onFailedResult(this);
        }
    }
}
