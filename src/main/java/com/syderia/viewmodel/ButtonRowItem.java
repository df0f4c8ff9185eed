/*
 * A list row shown as a button. It holds the label, colour and click listener, and once setButton
 * binds a real Button it pushes the label and listener onto it.
 */
package com.syderia.viewmodel;

import android.view.View;
import android.widget.Button;

public class ButtonRowItem extends RowItem
{
    private Button _button;
    private View.OnClickListener _clickListener;
    private int _color;
    private boolean _hasRowFields;
    private boolean _styleForLeftAlignment;

    public ButtonRowItem(String name, View.OnClickListener clickListener, int color) {
        super(name);

        _clickListener = clickListener;
        _hasRowFields = false;
        _color = color;
    }

    public ButtonRowItem(String header, String subHeader, View.OnClickListener clickListener, int color) {
        super(header, subHeader);

        _clickListener = clickListener;
        // Only this header-and-subheader form marks the row as having row fields.
        _hasRowFields = true;
        _color = color;
    }

    public boolean getStyleForLeftAlignment() { return _styleForLeftAlignment; }
    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ButtonRowItem setStyleForLeftAlignment(boolean value) {
        _styleForLeftAlignment = value;
        
        return this;
    }

    public View.OnClickListener getOnClickListener() { return _clickListener; }

    public boolean hasRowFields() { return _hasRowFields; }

    public void setButtonName(String name) {
        setLabel(name);

        if(_button != null) {
            _button.setText(getLabel());
        }
    }

    /**
     * The button must not be null. Binding reapplies the stored label and listener, and later
     * setButtonName calls also update the button's text.
     */
    public void setButton(Button button) {
        _button = button;

        setButtonName(getLabel());
        _button.setOnClickListener(_clickListener);
    }

    public int getColor() { return _color; }
}
