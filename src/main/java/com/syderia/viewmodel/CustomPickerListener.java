/*
 * Callback that receives the picker whose value has just changed.
 */
package com.syderia.viewmodel;

public interface CustomPickerListener {
	public void onPickerValueChanged(CustomPicker customPicker);
}
