/*
 * Callbacks through which ClosePaymentManager reports whether a close succeeded.
 */
package com.syderia.model;

public interface ClosePaymentManagerListener
{
	void onSuccessfulClosePayment(ClosePaymentManager manager);
	void onFailedClosePayment(ClosePaymentManager manager);
}
