/*
 * A horizontal row built from the simple_row layout, with a title text and a data text.
 */
package com.syderia.viewmodel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.R;

public class SimpleRow extends LinearLayout {
    private TextView _titleTextView;
    private TextView _dataTextView;

    // Used when creating a simple row from XML . . .
    public SimpleRow(Context context, AttributeSet attrs) {
        // The XML constructor leaves both texts as the layout defines them.
        super(context, attrs);

        setup();
    }

    public SimpleRow(Context context, String simpleRowTitle, String simpleRowData) {
        super(context);

        setup();

        _titleTextView.setText(simpleRowTitle);
        _dataTextView.setText(simpleRowData);
    }

    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.simple_row, this);

        // Setting the orientation after inflation lays the title and data views side by side.
        setOrientation(HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are given in pixels, not dp, so their look depends on screen density.
        layoutParams.setMargins(5, 5, 5, 5);

        setLayoutParams(layoutParams);

        _titleTextView = (TextView) findViewById(R.id.simpleRowTitleTextRow);
        _dataTextView = (TextView) findViewById(R.id.simpleRowDataTextRow);
    }
}
