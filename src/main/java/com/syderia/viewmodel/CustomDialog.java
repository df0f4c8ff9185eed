/*
 * Builds a borderless dialog from the custom_dialog layout with a title, in which the icon, the
 * message, the text field and the second and third buttons start hidden and are revealed by the
 * show and set methods. Callers construct it with a title, reveal the parts they need, give the
 * buttons text and handlers, then call show(boolean). A null handler on any button becomes one
 * that dismisses the dialog. On SDK levels above Constants.MaximumSDKForClassicDialog, adding the
 * secondary button swaps the text and handlers of the first two buttons, so setPrimaryButton must
 * run before showSecondaryButton.
 */
package com.syderia.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderia.Constants;
import com.syderia.Extensions;
import com.syderia.R;
import com.syderia.viewcontrollers.ActivityHelper;

public class CustomDialog extends Dialog {

    private ImageView _iconImageView;
    private TextView _titleTextView;
    private TextView _textView;
    private EditText _editText;
    private Button _button1;
    private Button _button2;
    private Button _button3;

    private View.OnClickListener _button1OnClickListener;
    private View.OnClickListener _button2OnClickListener;
    private View.OnClickListener _button3OnClickListener;

    public CustomDialog(Context context, 
            String title) {
        super(context);

        // Remove the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is set only after the no-title request, because Android rejects window
        // feature requests once content has been added.
        setContentView(R.layout.custom_dialog);

        // Allow me to make the custom dialog its own size by setting custom_dialog.xml's background into the window
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        _iconImageView = (ImageView) findViewById(R.id.iconImageView);
        _iconImageView.setVisibility(View.GONE);

        _titleTextView = (TextView) findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _textView = (TextView) findViewById(R.id.textView);
        _textView.setVisibility(View.GONE);

        _editText = (EditText) findViewById(R.id.editText);
        _editText.setVisibility(View.GONE);
        _editText.setHintTextColor(Color.LTGRAY);

        _button1 = (Button) findViewById(R.id.button1);
        // All three buttons get the same styling, even the two that are hidden right after.
        ActivityHelper.styleButton(_button1);

        _button2 = (Button) findViewById(R.id.button2);
        ActivityHelper.styleButton(_button2);
        _button2.setVisibility(View.GONE);

        _button3 = (Button) findViewById(R.id.button3);
        ActivityHelper.styleButton(_button3);
        _button3.setVisibility(View.GONE);

        // By default with an EditText we want the soft keyboard up.
        Extensions.getInstance().showKeyboard(context);

        // A MATCH_PARENT width with a WRAP_CONTENT height makes the dialog span the screen width
        // but stand only as tall as its visible views.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setLayout(params.width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void showTextView(String message) {
        _textView.setText(message);
        _textView.setVisibility(View.VISIBLE);
    }

    public void showEditText(String hint) {
        showEditText(hint, InputType.TYPE_CLASS_TEXT);
    }
    /**
     * The input type picks the keyboard and the text rules, for example
     * InputType.TYPE_CLASS_NUMBER for digits only; the one-argument overload passes plain text.
     */
    public void showEditText(String hint, int inputType) {
        _editText.setHint(hint);
        _editText.setVisibility(View.VISIBLE);
        _editText.setInputType(inputType);
    }

    public EditText getEditText() {
        return _editText;
    }

    /**
     * Returns null only if the field or its text is null; otherwise it returns the typed string,
     * which is empty when nothing was entered, even if the field was never shown.
     */
    public String getEditTextValue() {
        String value = null;
        if (_editText != null && _editText.getText() != null) {
            value = _editText.getText().toString();
        }
        return value;
    }

    public void setPrimaryButton(String title, View.OnClickListener onClickEvent) {
        // If no click event is sent through then simply dismiss the dialog upon clicking button 1.
        if (onClickEvent == null) {
            onClickEvent = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomDialog.this.dismiss();
                }
            };
        }

        _button1.setText(title);
        _button1.setOnClickListener(onClickEvent);
        // The handler is also kept in a field so that showSecondaryButton can move it to button 2
        // when it swaps the two buttons.
        _button1OnClickListener = onClickEvent;
    }

    public void showSecondaryButton(String title, View.OnClickListener onClickEvent) {
        // If no click event is sent through then simply dismiss the dialog upon clicking button 2.
        if (onClickEvent == null) {
            onClickEvent = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomDialog.this.dismiss();
                }
            };
        }

        _button2.setText(title);
        _button2.setVisibility(View.VISIBLE);
        _button2.setOnClickListener(onClickEvent);
        _button2OnClickListener = onClickEvent;

        _button1.setBackgroundResource(R.drawable.custom_med_button);
        _button2.setBackgroundResource(R.drawable.custom_med_button);

        // On newer SDK versions the two buttons swap their titles and click handlers.
        if (Build.VERSION.SDK_INT > Constants.MaximumSDKForClassicDialog) {

	        // Example: with primary "OK" and secondary "Cancel", button 1 ends up showing "Cancel"
	        // with the Cancel handler, and button 2 shows "OK" with the OK handler.
	        String button1Title = (String) _button1.getText();
	        _button1.setText(_button2.getText());
	        _button1.setOnClickListener(_button2OnClickListener);
	        _button2.setText(button1Title);
	        _button2.setOnClickListener(_button1OnClickListener);
        }
    }

    public void showTertiaryButton(String title, View.OnClickListener onClickEvent) {
        // If no click event is sent through then simply dismiss the dialog upon clicking button 3.
        if (onClickEvent == null) {
            onClickEvent = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomDialog.this.dismiss();
                }
            };
        }

        _button3.setText(title);
        _button3.setVisibility(View.VISIBLE);
        _button3.setOnClickListener(onClickEvent);
        _button3OnClickListener = onClickEvent;
    }

    public void showIcon(int drawableId) {
    	_iconImageView.setVisibility(View.VISIBLE);
    	_iconImageView.setImageResource(drawableId);
    }

    public void show(boolean needsSoftInput) {
        // The dialog is shown first so that its window and text field are attached before the
        // keyboard is requested for them.
        super.show();

        // Keep the soft keyboard visible and request it for the EditText.
        if (needsSoftInput && _editText != null) {
            InputMethodManager inputMethodManager = 
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The always-visible soft input state keeps the keyboard open when the dialog window
            // takes focus, and showSoftInput then directs its input to the text field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            inputMethodManager.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
