/*
 * Lays out each RowItem in one of three forms chosen by its runtime type: a coloured button for
 * ButtonRowItem, a header and value pair for ValueRowItem, or a header with an optional subtitle
 * for any other RowItem. convertView is ignored, so every call inflates a new row. The last two
 * forms both inflate the layout given to the constructor, so that layout must contain the view ids
 * of both forms.
 */
package com.syderia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syderia.R;
import com.syderia.viewcontrollers.ActivityHelper;

import java.util.List;

/**
 * Custom ArrayAdapter to choose between the three different ways a RowItem can be displayed.
 */
public class CustomArrayAdapter extends ArrayAdapter<RowItem> {

    private Context _context;
    private int _layoutResourceId;

    public CustomArrayAdapter(Context context, int layoutResourceId, List<RowItem> items) {
        super(context, layoutResourceId, items);
        this._context = context;
        this._layoutResourceId = layoutResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        final RowItem item = getItem(position);

        if (item instanceof ButtonRowItem) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params of the row's root from the XML are
            // not applied.
            row = layoutInflater.inflate(R.layout.button_list_item, null);

            Button editButton = (Button) row.findViewById(R.id.button);
            if(editButton != null) {
                ButtonRowItem buttonRowItem = (ButtonRowItem)item;

                ActivityHelper.styleButton(editButton, buttonRowItem.getColor());

                // setButton writes the plain label and attaches the row's listener; the styled
                // text below then replaces that label.
                buttonRowItem.setButton(editButton);

                if(buttonRowItem.getValue() != null && !buttonRowItem.getValue().isEmpty()) {
                    // Label and value go into the HTML unescaped. For example, label Edit and
                    // value Two permits give a large bold Edit above a small second line.
                    editButton.setText(Html.fromHtml("<big><b>" + buttonRowItem.getLabel() + "</b></big><br><small>" + buttonRowItem.getValue() + "</small>"));
                }
                else {
                    editButton.setText(Html.fromHtml("<big><b>" + buttonRowItem.getLabel() + "</b></big>"));
                }
            }
        }
        else if(item instanceof ValueRowItem) {
            // Casts the constructor's Context, which must be an Activity.
            LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
            row = inflater.inflate(_layoutResourceId, parent, false);

            TextView headerTextView = (TextView)row.findViewById(R.id.headerTextView);
            TextView valueTextView = (TextView)row.findViewById(R.id.valueTextView);

            headerTextView.setText(item.getLabel());
            valueTextView.setText(item.getValue());
        }
        // Plain RowItem: a header with an optional subtitle
        else {
            LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
            row = inflater.inflate(_layoutResourceId, parent, false);

            TextView bigTextView = (TextView)row.findViewById(R.id.custom_list_item_no_subtitle_header);
            TextView headerTextView = (TextView) row.findViewById(R.id.custom_list_item_header);
            TextView subTextView = (TextView)row.findViewById(R.id.custom_list_item_subtitle);

            bigTextView.setText(item.getLabel());
            headerTextView.setText(item.getLabel());

            // A non-empty value shows the two-line header and subtitle; otherwise only the large
            // single label shows and the subtitle is cleared.
            if(item.getValue() != null && !item.getValue().isEmpty()) {
                bigTextView.setVisibility(View.GONE);
                headerTextView.setVisibility(View.VISIBLE);
                subTextView.setVisibility(View.VISIBLE);

                subTextView.setText(item.getValue());
            }
            else {
                bigTextView.setVisibility(View.VISIBLE);
                headerTextView.setVisibility(View.GONE);
                subTextView.setVisibility(View.GONE);

                subTextView.setText("");
            }

            // The item's text colour is applied to all three views, whether hidden or not.
            bigTextView.setTextColor(item.getTextColor());
            headerTextView.setTextColor(item.getTextColor());
            subTextView.setTextColor(item.getTextColor());
        }

        return row;
    }
}
