/*
 * Sends a password-reset request for an email address to the ResetPassword service and turns the
 * result into listener callbacks and an error message. resetPassword starts a
 * ResetPasswordQueryServerAsyncTask only while no worker is held in the BaseWebServiceManager
 * base, and registers this manager as the task's listener. The base-class hooks onSuccessfulResult
 * and onFailedResult then notify each registered ResetPasswordManagerListener. getCurrentInstance
 * creates a single shared instance on first use.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.ResetPasswordJsonResult;
import com.syderia.model.web.ResetPasswordQueryServerAsyncTask;

import org.json.JSONObject;

public class ResetPasswordManager extends BaseWebServiceManager<ResetPasswordJsonResult, ResetPasswordManagerListener>
{
    private static ResetPasswordManager _currentInstance;

    public static ResetPasswordManager getCurrentInstance()
    {
        if (ResetPasswordManager._currentInstance == null)
        {
            ResetPasswordManager._currentInstance = new ResetPasswordManager();
        }
        return ResetPasswordManager._currentInstance;
    }


    /**
     * Ignored while a worker is held. The email goes through JSONObject.quote, which adds the
     * surrounding quotes and escapes its characters; the application id and application details
     * are inserted as they are.
     */
    public void resetPassword(String applicationId, String email)
    {
        if (Config.DISPLAY_DEBUG_MESSAGES)
        {
            Log.d("resetPassword", "tick");
        }


        if (_worker == null)
        {
            String emailJson = String.format("\"Email\":%s", JSONObject.quote(email));

            JsonRequest resetPasswordRequest =  new JsonRequest(String.format("%s/ResetPassword", Config.getSyderiaDataServicesUrl()),
                                                 String.format("{\"ApplicationId\":\"%s\", \"ApplicationDetails\":\"%s\", %s}",
                                                               applicationId,
                                                               Config.getApplicationDetails(),
                                                               emailJson));

            if (Config.DISPLAY_DEBUG_MESSAGES)
            {
                Log.d("resetPasswordRequest", resetPasswordRequest.getJsonBody());
            }

            _worker = (ResetPasswordQueryServerAsyncTask)new ResetPasswordQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(resetPasswordRequest);
        }
    }

    @Override
    protected void onSuccessfulResult(ResetPasswordJsonResult resetPasswordJsonResult)
    {
        Log.d(TAG, "onSuccessfulDeleteVehicleResult");

        for(ResetPasswordManagerListener listener : _listeners)
        {
            listener.onSuccessfulResult(this);
        }
    }

    /**
     * _errorMessage is set before listeners run so they can read it, and a null result keeps the
     * generic text.
     */
    @Override
    protected void onFailedResult(ResetPasswordJsonResult resetPasswordJsonResult)
    {
        Log.d(TAG, "onFailedDeleteVehicleResult");
        _errorMessage = "Failed to reset password";
        if (resetPasswordJsonResult != null)
        {
            // When several errors come back, the last one decides the message.
            for (JsonError jsonError : resetPasswordJsonResult.getErrors())
            {
                // For errors 11030 then 11097 the message ends as "User not found"; an unlisted
                // code such as 12345 gives "Failed to reset password(12345)".
                if (jsonError.getCode() == 11097)
                {
                    _errorMessage = "User not found";
                }
                else if (jsonError.getCode() == 11030)
                {
                    _errorMessage = "Account is not yet activated";
                }
                else if (jsonError.getCode() == 11031)
                {
                    _errorMessage = "Account is locked";
                }
                else if (jsonError.getCode() == 10004)
                {
                    _errorMessage = "Account not configured for app login";
                }
                else
                {
                    _errorMessage = String.format("Failed to reset password(%d)", jsonError.getCode());
                }
            }
        }

        for(ResetPasswordManagerListener listener : _listeners)
        {
            listener.onFailedResult(this);
        }
    }

}
