/*
 * Holds the data for a list row: either a header that has only a label, or a label and value pair.
 * Each row has a text colour, black unless one is given. A TextView can be bound to the row so
 * that later changes to the value appear on screen at once.
 */
package com.syderia.viewmodel;

import android.graphics.Color;
import android.widget.TextView;

import com.syderia.viewcontrollers.MainMenuActivity;

public class RowItem {
	private int _textColor;
	private String _label;
	private String _value;
	private TextView _valueTextView;
	private boolean _isHeader;

	// Show a header for this row item
	public RowItem(String label) {
		_textColor = Color.BLACK;

		_label = label;
		_isHeader = true;
	}

	public RowItem(String label, int textColor) {
		_textColor = Color.BLACK;

		_label = label;
		_isHeader = true;

		// Black is set first and then replaced here, so the colour given by the caller is always
		// the one kept.
		_textColor = textColor;
	}

	// Show _value and _label for this row item in a small card format
	public RowItem(String label, String value) {
		_textColor = Color.BLACK;

		_label = label;
		_value = value;
		// Value rows keep the default black text, since this constructor takes no colour.
		_isHeader = false;
	}

	// Use the default textColor
	public RowItem(MainMenuActivity.MainMenuOption mainMenuOption) {
		// A menu option becomes a header row labelled with the option's name.
		this(mainMenuOption.getName());
	}
	
	public RowItem(MainMenuActivity.MainMenuOption mainMenuOption, int textColor) {
		this(mainMenuOption.getName(), textColor);
	}

	public boolean getIsHeader() {
		return _isHeader;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;

		// The text is pushed to the view only once setValueTextView has bound one; before that,
		// only the stored value changes.
		if (_valueTextView != null) {
			_valueTextView.setText(value);
		}
	}

	public void setValueTextView(TextView valueTextView) {
		_valueTextView = valueTextView;
	}

	public int getTextColor() {
		return _textColor;
	}
}
