/*
 * Reads the PaymentReceipts array of a parsed response into a list of PaymentReceipt objects,
 * after the base class has done its own parsing.
 */
package com.syderia.model.web;

import com.syderia.model.PaymentReceipt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One page of the user's payment receipts.
 */
public class GetPaymentHistoryJsonResult extends JsonResult<GetPaymentHistoryJsonResult> {
	/**
	 * Never null; the list is empty when PaymentReceipts is absent or null.
	 */
	private List<PaymentReceipt> _paymentHistory = new ArrayList<PaymentReceipt>();

	@Override
	protected void onParse() {
		super.onParse();

		try {
			if (!getJson().isNull("PaymentReceipts")) {
				JSONArray receipts = getJson().getJSONArray("PaymentReceipts");
				for (int i = 0; i < receipts.length(); i++) {
					_paymentHistory.add(new PaymentReceipt(receipts.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// A malformed entry ends the loop here; receipts added before it stay in the list.
			e.printStackTrace();
		}
	}

	public List<PaymentReceipt> getPaymentHistory() {
		return _paymentHistory;
	}
}
