/*
 * Sends one pay-for-bay request to the data service and turns the server's reply into listener
 * callbacks. processPayment builds a JSON body from the signed-in user's authorization, the
 * payment's quote and vehicle, and an optional session id. It then runs a
 * PayForBayQueryServerAsyncTask with this manager as that task's listener. onPostExecute reads the
 * task's result and routes it to a private handler, which updates user and parking-alert state and
 * then calls each registered PaymentManagerListener. The last result is kept only when the payment
 * succeeds.
 */
package com.syderia.model;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PayForBayJsonResult;
import com.syderia.model.web.PayForBayQueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentManager implements QueryServerAsyncTaskNotificationListener<PayForBayJsonResult> {


    /**
     * Process-wide instance slot. The constructor does not fill it, so callers set it through
     * setCurrentInstance, and getCurrentInstance returns null until then.
     */
    private static PaymentManager _currentInstance;
    public static PaymentManager getCurrentInstance() {
        return _currentInstance;
    }
    public static void setCurrentInstance(PaymentManager newInstance) {
        _currentInstance = newInstance;
    }


    /**
     * Payment method sent to the server. toString yields the index, so formatting CreditCard into
     * the request writes "PaymentType":1 as a bare number with no quotes.
     */
    public enum PaymentType {

        Syderia(0),
        CreditCard(1);

        private final int _index;

        private PaymentType(int index) {
            this._index = index;
        }
        public int getIndex() {
            return this._index;
        }
        @Override
        public String toString() {
            return String.valueOf(_index);
        }
    }


    private PayForBayJsonResult _result;
    public PayForBayJsonResult getResult() {
        return _result;
    }



    /**
     * add ignores a listener that is already present, so each listener is called at most once per
     * event. The callbacks walk this list directly, and ArrayList's iterator fails fast, so the
     * list must not be changed from inside a callback.
     */
    private List<PaymentManagerListener> _listeners;
    public void addPaymentManagerListener(PaymentManagerListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }
    public void removePaymentManagerListener(PaymentManagerListener listener) {
        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("Payment Listener", "Removed");
        }
        _listeners.remove(listener);
    }


    private Context _context;
    private PayForBayQueryServerAsyncTask _worker;


    public PaymentManager(Context context) {
        super();

        this._listeners = new ArrayList<PaymentManagerListener>();
        this._context = context;
    }


    /**
     * Only clears the stored task reference.
     */
    public void stop() {
        _worker = null;
    }

    public void processPayment(Payment payNow, PaymentType paymentType) {

        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("PaymentManager.ProcessPayment", "tick");
        }

        // Cleared first, so getResult returns null while this request is pending and stays null if
        // the request fails.
        _result = null;

        // Either empty or a complete extra member with its leading comma. For example, session id
        // abc gives , "SessionId":"abc", which the format below inserts just before PaymentType.
        String sessionId = "";
        if (payNow.getSessionId() != null && !payNow.getSessionId().isEmpty()) {
            sessionId = String.format(", \"SessionId\":\"%s\"", payNow.getSessionId());
        }

        // Needs a current user with an authorization result and a payment with a quote and a
        // vehicle. Values are inserted as they are, with PaymentType written as a number.
        JsonRequest request = new JsonRequest(
                String.format("%s/PayForBay", Config.getSyderiaDataServicesUrl()),
                String.format(
                        "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"EncryptedQuoteDetails\":\"%s\", \"LicensePlate\":\"%s\"%s, \"PaymentType\":%s}",
                        User.getCurrentUser().getAuthorizationResult().getSID(),
                        User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                        payNow.getQuote().getEncryptedDetails(),
                        payNow.getVehicle().getLicensePlate(),
                        sessionId,
                        paymentType
                )
        );
        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("payRequest", request.getJsonBody());
        }

        // The task reports back through onPostExecute on this manager.
        _worker = (PayForBayQueryServerAsyncTask)new PayForBayQueryServerAsyncTask()
                .setQueryServerAsyncTaskListener(this)
                .execute(request);
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<PayForBayJsonResult> sender) {

        try {

            // Cleared before the result is read, so the reference is gone on every path, including
            // exceptions.
            _worker = null;

            // An exception from reading the result, or from a success handler, lands in the catch
            // and then falls through to onFailedPayment.
            PayForBayJsonResult result = sender.get();

            if (result != null) {

                if (Config.DISPLAY_DEBUG_MESSAGES) {
                    Log.d("result", result.getJsonString());
                }

                // Success is checked before any error code. On failure, 1157 is checked before
                // 1190, and any other error, a null result or an exception ends in
                // onFailedPayment.
                if (result.getSuccess()) {
                    onSuccessfulPayment(result);
                    return;
                } else {
                    if (result.getErrorByCode(1157) != null) {
                        onFailedPaymentWithInsufficientCredit();
                        return;
                    } else if (result.getErrorByCode(1190) != null) {
                        onFailedPaymentWithConflictingCurrency();
                        return;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        onFailedPayment();
    }

    private void onSuccessfulPayment(PayForBayJsonResult result) {

        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("PaymentManager.onSuccessfulPayment", "tick");
        }

        // Stored only here, so getResult is non-null only after a successful payment.
        this._result = result;

        User.getCurrentUser().currentTempPaymentProcessedSuccessfully();

        if (result.getHasAccountBalance()) {
            User.getCurrentUser().setAccountBalance(result.getAccountBalance());
        }

        // Parking alerts are started on success and stopped on the conflicting-currency and
        // generic failure paths. Insufficient credit leaves them as they are.
        if (ParkingAlertManager.getCurrentInstance() != null) {
            ParkingAlertManager.getCurrentInstance().start();
        }

        // The cancel call and the listener loop share one try. An exception from cancel, or from
        // one listener, skips every listener after it.
        try {
            ((NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(Constants.ParkingExpiredNotification);

            for (PaymentManagerListener listener : _listeners) {
                listener.onSuccessfulPayment(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFailedPaymentWithInsufficientCredit() {

        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("PaymentManager.onFailedPaymentWithInsufficientCredit", "tick");
        }

        for (PaymentManagerListener listener : _listeners) {
            listener.onFailedPaymentWithInsufficientCredit(this);
        }
    }

    private void onFailedPaymentWithConflictingCurrency() {

        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("PaymentManager.onFailedPaymentWithConflictingCurrency", "tick");
        }

        if (ParkingAlertManager.getCurrentInstance() != null) {
            ParkingAlertManager.getCurrentInstance().stop();
        }

        for (PaymentManagerListener listener : _listeners) {
            listener.onFailedPaymentWithConflictingCurrency(this);
        }
    }

    private void onFailedPayment() {

        if (Config.DISPLAY_DEBUG_MESSAGES) {
            Log.d("PaymentManager.onFailedPayment", "tick");
        }

        if (ParkingAlertManager.getCurrentInstance() != null) {
            ParkingAlertManager.getCurrentInstance().stop();
        }

        for (PaymentManagerListener listener : _listeners) {
            listener.onFailedPayment(this);
        }
    }
}
