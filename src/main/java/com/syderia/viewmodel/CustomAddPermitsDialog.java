/*
 * A dialog with no title bar for adding a permit, holding a numeric prefix field, an upper-case
 * permit code field and two buttons. The constructor builds the views and wires cancel to dismiss.
 * The add action arrives later through setAddPermitButtonOnClickListener, which on newer SDK
 * levels also swaps the two buttons' texts and listeners. Callers read the typed values through
 * the field getters.
 */
package com.syderia.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syderia.Constants;
import com.syderia.R;
import com.syderia.viewcontrollers.ActivityHelper;

public class CustomAddPermitsDialog extends Dialog
{
	private TextView _titleTextView;
	private EditText _prefixEditText;
	private EditText _permitCodeEditText;
	private Button _addNewPermitButton;
	private Button _cancelButton;
	private View.OnClickListener _cancelButtonOnClickListener;
	private View.OnClickListener _addPermitButtonOnClickListener;	

    public CustomAddPermitsDialog(Context context, String title)
    {
        super(context);
        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_add_permit_dialog);

        // A transparent window background lets the layout's own background and shape show.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        _titleTextView = (TextView)findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _prefixEditText = (EditText)findViewById(R.id.prefixEditText);
        _prefixEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        _prefixEditText.setHintTextColor(Color.LTGRAY);
        _prefixEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// On key-down with this action id, focus moves to the permit code field and the
				// event is consumed. That field is assigned below, but before any editor action
				// can arrive.
				if(actionId == KeyEvent.KEYCODE_UNKNOWN &&
		                event.getAction() == KeyEvent.ACTION_DOWN)
				{
					_permitCodeEditText.requestFocus();
		            return true;
		        }
				
				return false;
			}
        });
        
        _permitCodeEditText = (EditText)findViewById(R.id.permitIdEditText);
        // AllCaps turns typed letters into capitals.
        _permitCodeEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        _permitCodeEditText.setHintTextColor(Color.LTGRAY);
        
        _addNewPermitButton = (Button)findViewById(R.id.addNewPermitButton);
        ActivityHelper.styleButton(_addNewPermitButton);
        
        _cancelButton = (Button)findViewById(R.id.cancelButton);
        ActivityHelper.styleButton(_cancelButton);
        // Kept in a field so the swap in setAddPermitButtonOnClickListener can move it to the
        // other button.
        _cancelButtonOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomAddPermitsDialog.this.dismiss();
				
			}
		};
		_cancelButton.setOnClickListener(_cancelButtonOnClickListener);
        
        // Sizing the window after setContentView makes the dialog full width and only as tall as
        // its content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    
    public EditText getPrefixEditText()
    {
    	return _prefixEditText;
    }
    
    public EditText getPermitCodeEditText()
    {
    	return _permitCodeEditText;
    }
    
    public Button getPrimaryButton()
    {
    	return _addNewPermitButton;
    }
    
    public void setAddPermitButtonOnClickListener(View.OnClickListener listener)
    {
    	_addPermitButtonOnClickListener = listener;
    	_addNewPermitButton.setOnClickListener(listener);
    	
    	// On API 16+ the two buttons swap their texts and listeners
		if( Build.VERSION.SDK_INT > Constants.MaximumSDKForClassicDialog )
		{
			// After the swap, getPrimaryButton returns the button that shows the cancel text and
			// dismisses the dialog, while _cancelButton runs the add listener.
			String tempText = (String) _addNewPermitButton.getText();
			_addNewPermitButton.setText(_cancelButton.getText());
			_addNewPermitButton.setOnClickListener(_cancelButtonOnClickListener);
			_cancelButton.setText(tempText);
			_cancelButton.setOnClickListener(_addPermitButtonOnClickListener);
		}
    }
}
