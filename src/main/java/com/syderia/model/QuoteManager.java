/*
 * Fetches parking price quotes for the current user's bay from the GetQuotesForBay service and
 * caches them by amount, along with one separate auto-pay quote. calculateQuotes builds the JSON
 * body from User and ApplicationSettings state, parses it and posts it through Volley. It holds
 * the request in _worker so that only one call runs at a time. The response handlers clear _worker
 * and then either merge the results through onSuccessfulResult or call onFailedResult; both
 * outcomes end by calling onGetQuotesFinished on each registered listener, which then reads the
 * cache through getQuote and getAutoPayQuote. onPostExecute is a second completion path for a
 * QueryServerAsyncTask and feeds the same two handlers.
 */
package com.syderia.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syderia.Config;
import com.syderia.VolleyManager;
import com.syderia.model.web.GetQuotesForBayJsonResult;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteManager implements QueryServerAsyncTaskNotificationListener<GetQuotesForBayJsonResult>
{
    // Contains a set of Quotes that have already been calculated, keyed by amount.
    private Map<Double, Quote> _mappedQuotes = new HashMap<>();

    // Contains a single AutoPayQuote, kept apart from the other Quotes.
    private Quote _autoPayQuote;

    /**
     * Listeners in registration order; addQuoteManagerListener skips duplicates, so each one is
     * notified at most once per result.
     */
    private List<QuoteManagerListener> _listeners = new ArrayList<>();
    // The request sent by calculateQuotes, held until its answer arrives.
    private JsonRequest _worker;

    private static QuoteManager _currentInstance;

    /**
     * Returns null until setCurrentInstance has been called; nothing in this class creates an
     * instance.
     */
    public static QuoteManager getCurrentInstance()
    {

        return QuoteManager._currentInstance;
    }
    public static void setCurrentInstance(QuoteManager quoteManager)
    {
        QuoteManager._currentInstance = quoteManager;
    }

    public void addQuoteManagerListener(QuoteManagerListener listener)
    {
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeQuoteManagerListener(QuoteManagerListener listener)
    {
        _listeners.remove(listener);
    }

    /**
     * Clearing _worker makes getIsRunning false and lets calculateQuotes send again. The dropped
     * request stays queued, and its answer is still applied if no newer request is held by the
     * time it arrives.
     */
    public void stop()
    {
        _worker = null;
    }

    /**
     * Empties both the mapped quotes and the auto-pay quote without notifying any listener.
     */
    public void clearQuotes()
    {
        _mappedQuotes.clear();
        this._autoPayQuote = null;
    }

    /**
     * Looks up by boxed double key, so the amount must equal the stored one exactly: 1.5 finds an
     * entry stored at 1.5 but not one stored at 1.5000001.
     */
    public Quote getQuote(double parkingRateInLocalCurrency)
    {
        return _mappedQuotes.get(parkingRateInLocalCurrency);
    }

    /**
     * Keeps the first quote for an amount and ignores a second add for the same amount, unlike
     * onSuccessfulResult, whose putAll replaces existing entries.
     */
    public void addQuote(double parkingRateInLocalCurrency, Quote quote)
    {
        if (!_mappedQuotes.containsKey(parkingRateInLocalCurrency))
        {
            _mappedQuotes.put(parkingRateInLocalCurrency, quote);
        }
    }

    public boolean containsQuote(double parkingRateInLocalCurrency)
    {
        return _mappedQuotes.containsKey(parkingRateInLocalCurrency);
    }

    public Quote getAutoPayQuote()
    {

        return _autoPayQuote;
    }

    public void clearAutoPayQuote()
    {

        _autoPayQuote = null;
    }

    /**
     * True from the moment calculateQuotes queues a request until its answer is handled or stop()
     * is called.
     */
    public boolean getIsRunning()
    {
        return _worker != null;
    }

    /**
     * Runs only while no worker is held. The amount is sent as AmountInLocalCurrency and the
     * increment as IncrementAmountInLocalCurrency, each to two decimals, so 1.5 becomes 1.50.
     */
    public void calculateQuotes(double amountInLocalCurrency, double incrementAmountInLocalCurrency, int numberOfQuotes, String applicationId)
    {
        // A call made while a request is held is dropped silently, and no listener is notified.
        if (_worker == null)
        {
            if (Config.DISPLAY_DEBUG_MESSAGES)
            {
                Log.d("QuoteManager.calculateQuotes", "tick");
            }

            // SessionId is added only when a payment method other than None is set. Auto takes it
            // from the current temporary payment and any other method from the last successful
            // payment; if there is neither, the field is omitted.
            String sessionIdJson = "";
            if(ApplicationSettings.getApplicationSettings() != null
               && ApplicationSettings.getApplicationSettings().getPaymentMethod() != null
               && ApplicationSettings.getApplicationSettings().getPaymentMethod() != ApplicationSettings.PaymentMethod.None)
            {
                if (ApplicationSettings.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto)
                {
                    sessionIdJson = String.format(", \"SessionId\":\"%s\"", User.getCurrentUser().getCurrentTempPayment().getSessionId());
                }
                else if(User.getCurrentUser().getLastSuccessfulPayment() != null)
                {
                    sessionIdJson = String.format(", \"SessionId\":\"%s\"", User.getCurrentUser().getLastSuccessfulPayment().getSessionId());
                }
            }

            // Locale.US keeps the decimal separator a dot whatever the device locale, so 51.5 is
            // written as 51.500000 and the body stays valid JSON.
            String bayLocationJson = "";
            if(User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation() != null)
            {
                bayLocationJson = String.format(Locale.US, "\"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, ",
                                                User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation().latitude,
                                                User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation().longitude);
            }

            // A region with at least one location sends its computed center. Otherwise the bay's
            // own location is used, and if there is neither, the Location field is left out.
            String regionLocationJson = "";
            if(User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion() != null
                    && User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegionLocations() != null
                    && User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegionLocations().isEmpty() == false)
            {
                regionLocationJson = String.format(Locale.US, "\"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f},",
                                                            User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getCenter().latitude,
                                                            User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getCenter().longitude);
            }
            else
            {
                regionLocationJson = bayLocationJson;
            }
            // Each optional fragment carries its own comma, so an empty one still leaves the
            // surrounding fields well formed. numberOfQuotes is written as an integer and both
            // amounts to two decimals.
            JsonRequest getQuotesRequest =  new JsonRequest(String.format("%s/GetQuotesForBay", Config.getSyderiaDataServicesUrl()),
                                                                 String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\",%s \"BayName\":\"%s\", \"AmountInLocalCurrency\":%1.2f, \"IncrementAmountInLocalCurrency\":%1.2f, \"NumberOfQuotes\":%d%s, \"ApplicationId\":\"%s\"}",
                                                                               User.getCurrentUser().getAuthorizationResult().getSID(),
                                                                               User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                                                                               regionLocationJson,
                                                                               User.getCurrentUser().getCurrentTempPayment().getBayDetails().getUniqueName(),
                                                                               amountInLocalCurrency,
                                                                               incrementAmountInLocalCurrency,
                                                                               numberOfQuotes,
                                                                               sessionIdJson,
                                                                               applicationId));

            VolleyManager volleyManager = VolleyManager.getInstance(User.getCurrentUser().getContext());

            try
            {
                // The text is parsed back into a JSONObject because JsonObjectRequest takes one.
                // If it does not parse, nothing is queued, _worker stays null and listeners are
                // told through onFailedResult.
                JSONObject body = new JSONObject(getQuotesRequest.getJsonBody());
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                                                                            String.format("%s/GetQuotesForBay", Config.getSyderiaDataServicesUrl()),
                                                                            body,
                                                                            new Response.Listener<JSONObject>()
                                                                            {
                                                                                @Override
                                                                                public void onResponse(JSONObject response)
                                                                                {
                                                                                    // The answer to a request that stop() dropped while a newer one runs is ignored.
                                                                                    if (_worker != null && _worker != getQuotesRequest)
                                                                                        return;
                                                                                    // Clearing _worker before notifying lets a listener
                                                                                    // start the next calculateQuotes from inside its
                                                                                    // callback.
                                                                                    _worker = null;
                                                                                    GetQuotesForBayJsonResult getQuotesForBayJsonResult = new GetQuotesForBayJsonResult();
                                                                                    getQuotesForBayJsonResult.onParse(response);
                                                                                    onSuccessfulResult(getQuotesForBayJsonResult);
                                                                                }
                                                                            },
                                                                            new Response.ErrorListener()
                                                                            {
                                                                                @Override
                                                                                public void onErrorResponse(VolleyError error)
                                                                                {
                                                                                    if (_worker != null && _worker != getQuotesRequest)
                                                                                        return;
                                                                                    _worker = null;
                                                                                    onFailedResult();
                                                                                }
                                                                            });

                // Set before queueing so that both handlers can compare the finished request
                // against it.
                _worker = getQuotesRequest;
                volleyManager.getRequestQueue().add(jsonObjectRequest);
            }
            catch(JSONException e)
            {
                onFailedResult();
            }
        }
    }

    /**
     * Only a held worker counts. With _worker null, or on an exception, a null result or
     * getSuccess() false, the outcome is onFailedResult; only a successful result returns early
     * through onSuccessfulResult.
     */
    @Override
    public void onPostExecute(QueryServerAsyncTask<GetQuotesForBayJsonResult> queryServerAsyncTask)
    {
        if (_worker != null)
        {
            try
            {
                _worker = null;

                GetQuotesForBayJsonResult getQuotesResult = queryServerAsyncTask.get();
                if (getQuotesResult != null)
                {
                    if (Config.DISPLAY_DEBUG_MESSAGES)
                    {
                        Log.d("getQuotesResult", getQuotesResult.getJsonString());
                    }
                    if (getQuotesResult.getSuccess())
                    {
                        onSuccessfulResult(getQuotesResult);
                        return;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        onFailedResult();
    }

    /**
     * Reports failure through the same callback as success and stores nothing, so listeners can
     * tell the two apart only by what the cache holds.
     */
    private void onFailedResult()
    {
        for (QuoteManagerListener listener : _listeners)
        {
            listener.onGetQuotesFinished(this);
        }
    }

    /**
     * A null auto-pay quote leaves the previous one in place. Returned quotes are merged over the
     * cache, overwriting any amount already present, before each listener is notified.
     */
    private void onSuccessfulResult(GetQuotesForBayJsonResult getQuotesForBayJsonResult)
    {
        if (getQuotesForBayJsonResult.getAutoPayQuote() != null)
        {
            _autoPayQuote = getQuotesForBayJsonResult.getAutoPayQuote();
        }
        if (getQuotesForBayJsonResult.getQuotes().isEmpty() == false)
        {
            _mappedQuotes.putAll(getQuotesForBayJsonResult.getQuotes());
        }
        for (QuoteManagerListener listener : _listeners)
        {
            listener.onGetQuotesFinished(this);
        }
    }
}
