/*
 * Names RowItem's header constructor and its label and value constructor.
 */
package com.syderia.viewmodel;

public class ValueRowItem extends RowItem {

	public ValueRowItem(String label) {
		super(label);
	}

	public ValueRowItem(String label, String value) {
		super(label, value);
	}
}
