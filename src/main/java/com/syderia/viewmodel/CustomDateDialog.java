/*
 * A dialog with no title bar holding a DatePicker and two buttons, which it labels but never
 * wires. Callers attach listeners through the button getters and convert between Date and the
 * picker with setInitialDate and getDate.
 */
package com.syderia.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.syderia.R;

import java.util.Date;

public class CustomDateDialog extends Dialog
{
    private TextView _titleTextView;

    private DatePicker _datePicker;
    private Button _button1;
    private Button _button2;

    public CustomDateDialog(Context context, String title)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_date_dialog);

        _titleTextView = (TextView)findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _datePicker = (DatePicker) findViewById(R.id.datePicker1);

        _button1 = (Button) findViewById(R.id.button1);
        _button2 = (Button) findViewById(R.id.button2);

        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setPrimaryButtonText(String text)
    {
        _button1.setText(text);
    }

    public Button getPrimaryButton()
    {
        return _button1;
    }

    public void setSecondaryButtonText(String text)
    {
        _button2.setText(text);
    }

    public Button getSecondaryButton()
    {
        return _button2;
    }

    /**
     * Date and DatePicker both number months from zero, so the month passes through unchanged.
     */
    public void setInitialDate(Date date)
    {
        // Date.getYear() is relative to 1900, the picker expects the full year
        _datePicker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
    }

    public DatePicker getDatePicker()
    {
        return _datePicker;
    }

    public Date getDate() {
        // Builds a Date at local midnight of the picked day, undoing the 1900 year offset.
        return new Date(_datePicker.getYear()-1900, _datePicker.getMonth(), _datePicker.getDayOfMonth());
    }

    public boolean isValidDate() {
        Date date = getDate();
        Date currentTime = new Date();

        // Because getDate returns midnight, today counts as valid at any moment except exactly
        // midnight, and any later day is invalid.
        if(date.before(currentTime)) {
            return true;
        }

        return false;
    }
}
