/*
 * Keeps the current user's authorization token fresh by renewing it in the background.
 * Constructing an instance starts a one-minute repeating check on a Handler. Each tick renews when
 * the user has no token, the token has expired, or it ends within three minutes. Renewal posts a
 * hand-built JSON body to the Authorize endpoint with either the external-provider token or email
 * and password. onPostExecute stores the result on the user only when it succeeded and carries the
 * required role. setCurrentInstance stops the checks of the instance it replaces.
 */
package com.syderia.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syderia.Config;
import com.syderia.R;
import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.model.web.AuthorizeQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import org.json.JSONObject;

import java.util.Date;

public class AuthorizationManager implements QueryServerAsyncTaskNotificationListener<AuthorizeJsonResult> {
    public static final String PROVIDER_NAME_FACEBOOK = "Facebook";

    private static final String TAG = "AuthorizationManager";
    private static int MillisecondsBetweenChecks = 1 * 60 * 1000; // 1 minute
    private static int MillisecondsToPreExpireToken = 3 * 60 * 1000; // 3 minutes

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    private Handler _handler = new Handler();
    /**
     * Reschedules itself after each check, so ticks continue until its callbacks are removed;
     * removing first keeps only one post pending.
     */
    private Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            checkAuthorizationResult();
            _handler.removeCallbacks(this);
            _handler.postDelayed(this, MillisecondsBetweenChecks);
        }
    };
    private String _requiredRole;
    private Context _context;
    private AuthorizeQueryServerAsyncTask _worker;

    public AuthorizationManager(@NonNull Context context, @NonNull String requiredRole) {
        _context = context;
        _requiredRole = requiredRole;

        // Removing first avoids double scheduling, and the first check comes one minute after
        // construction, not at once.
        _handler.removeCallbacks(_runnable);
        _handler.postDelayed(_runnable, MillisecondsBetweenChecks);
    }

    // current instance

    private static AuthorizationManager _currentInstance;

    public static AuthorizationManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(AuthorizationManager authorizationManager) {
        // The instance replaced, or cleared at log out, stops its checks.
        if (_currentInstance != null && _currentInstance != authorizationManager) {
            _currentInstance._handler.removeCallbacks(_currentInstance._runnable);
        }
        _currentInstance = authorizationManager;
    }

    private boolean isExternalProvider() {
        return getExternalProviderName() != null;
    }

    /**
     * Loads the settings from file if nothing has loaded them yet, so the getter below returns an
     * instance.
     */
    private String getExternalProviderName() {
        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(_context);
        }

        return ApplicationSettings.getApplicationSettings().getLastExternalProviderName();
    }

    // QueryServerAsyncTaskNotificationListener

    @Override
    public void onPostExecute(QueryServerAsyncTask<AuthorizeJsonResult> worker) {
        // Acts only while a request started by performLogin is pending; clearing the field first
        // marks it as handled.
        if (_worker != null) {
            try {
                _worker = null;
                // The task has finished by now, so get returns its result without waiting; a
                // failed or role-less result leaves the stored token as it was.
                AuthorizeJsonResult jsonResult = worker.get();
                if (jsonResult != null) {
                    if (jsonResult.getSuccess()) {
                        if (jsonResult.hasRole(_requiredRole)) {
                            onSuccessfulLogin(jsonResult);
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    // Runnable tick handler methods

    private void checkAuthorizationResult() {
        // Renews early: for a token expiring in 2 minutes, aTimeFromNow is 3 minutes ahead and so
        // after the expiry, and login runs; a token expiring in 5 minutes is left alone.
        Date aTimeFromNow = new Date(System.currentTimeMillis() + MillisecondsToPreExpireToken);
        if (User.getCurrentUser() != null && (User.getCurrentUser().getAuthorizationResult() == null || User.getCurrentUser().getAuthorizationResult().hasExpired() || aTimeFromNow.after(User.getCurrentUser().getAuthorizationResult().getExpiresOn()))) {
            if (Config.DISPLAY_DEBUG_MESSAGES) Log.d(TAG, "Renew Token");
            performLogin();
        }
    }

    private void performLogin() {
        User user = User.getCurrentUser();
        if (user != null) {
            // This opening part leaves the object unclosed; each branch below adds its fields and
            // the closing brace.
            String requestContent = String.format("{" +
                            "\"ApplicationId\":\"%s\", " +
                            "\"ApplicationDetails\":\"%s\"",
                    _context.getString(R.string.ApplicationId),
                    Config.getApplicationDetails()
            );

            // The external token is used whenever the user has a provider name, in place of email
            // and password.
            if (user.getExternalProviderName() != null) {
                requestContent = requestContent.concat(String.format(
                        ", \"ExternalAuthenticationToken\":\"%s\", " +
                                "\"ExternalProviderName\":\"%s\"" +
                                "}",
                        escapeJson(user.getExternalAuthenticationToken()),
                        escapeJson(user.getExternalProviderName())
                ));
            } else {
                requestContent = requestContent.concat(String.format(
                        ", \"UID\":\"%s\", " +
                                "\"Password\":\"%s\"}",
                        escapeJson(user.getEmail()),
                        escapeJson(user.getPassword())
                ));
            }

            JsonRequest request = new JsonRequest(
                    String.format("%s/Authorize", Config.getSyderiaDataServicesUrl()),
                    requestContent
            );

            _worker = (AuthorizeQueryServerAsyncTask)new AuthorizeQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
        }
    }

    // Escapes a value for use inside a JSON string literal; null stays null
    private static String escapeJson(String value) {
        // When null is returned, String.format writes the text null between the quotes, so the
        // server receives the string "null".
        if (value == null) {
            return null;
        }
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in quotes, which the substring strips.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Stores the result only if a current user still exists when the response arrives.
     */
    private void onSuccessfulLogin(@NonNull AuthorizeJsonResult jsonResult) {
        if(User.getCurrentUser() != null) {
            User.getCurrentUser().setAuthorizationResult(jsonResult);
        }
    }
}
