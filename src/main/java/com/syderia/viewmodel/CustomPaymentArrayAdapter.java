/*
 * Adapts a list of payment receipts to rows built from a caller-supplied layout, showing each
 * receipt's toString text in the custom_list_item text view.
 */
package com.syderia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syderia.R;
import com.syderia.model.PaymentReceipt;

import java.util.List;

public class CustomPaymentArrayAdapter extends ArrayAdapter<PaymentReceipt> {
	private Context _context;
	private int _layoutResourceId;
	private List<PaymentReceipt> _receipts;

	public CustomPaymentArrayAdapter(Context context, int layoutResourceId,
	        List<PaymentReceipt> receipts) {
		super(context, layoutResourceId, receipts);

		_context = context;
		_layoutResourceId = layoutResourceId;
		_receipts = receipts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView itemTextView;

		if (convertView == null) {
			// The context is cast to Activity, so this adapter must be built with an Activity
			// context.
			LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
			convertView = inflater.inflate(_layoutResourceId, parent, false);
			itemTextView = (TextView) convertView.findViewById(R.id.custom_list_item);
			// The 15 text size is set only when a row is first inflated; recycled rows keep it
			// from that first setup.
			itemTextView.setTextSize(15);
			// The text view is stored as the row's tag, so recycled rows skip the findViewById
			// lookup.
			convertView.setTag(itemTextView);
		} else {
			itemTextView = (TextView) convertView.getTag();
		}

		itemTextView.setText(_receipts.get(position).toString());

		return convertView;
	}
}
