/*
 * Callbacks a PaymentManager raises after a payment request; each passes the manager itself.
 */
package com.syderia.model;

public interface PaymentManagerListener {

    void onSuccessfulPayment(PaymentManager sender);

    void onFailedPaymentWithInsufficientCredit(PaymentManager sender);
    void onFailedPaymentWithConflictingCurrency(PaymentManager sender);
    void onFailedPayment(PaymentManager sender);
}
