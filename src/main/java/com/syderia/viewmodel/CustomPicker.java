package com.syderia.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syderia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Instead of depending on the standard number picker or timepickers we create a customized version as outlined below.
 *
 */
public class CustomPicker extends RelativeLayout implements CustomPickerListener {

    /**
     * Values returned by getDirection, giving the way the last step went.
     */
    public static final int DECREMENT = 0;
    public static final int INCREMENT = 1;
    private ImageButton _incrementButton;
    private ImageButton _decrementButton;
    private ImageButton _currentButton;
    private int _value;
    private TextView _valueTextView;
    private int _increment = 1;
    private int _maxValue;
    /**
     * Set after each step and before listeners are notified, because linked pickers read it to
     * decide whether to carry.
     */
    private int _direction;
    private boolean _padText;
    private boolean _includeMaxValue;
    // By default zero will be the minimum value. It can be changed through setMinimumValue.
    private int _minimumValue = 0;
    private List<CustomPickerListener> _listeners = new ArrayList<CustomPickerListener>();

    /**
     * True if the the button is held down for awhile
     */
    private boolean _buttonHeld;
    /**
     * Created with the view, so repeat steps run on the thread that built the picker.
     */
    final Handler _handler = new Handler();
    private CustomPicker _parentCustomPicker;

    /**
     * Form a CustomPicker by specifying the parent context that the picker is part of.
     * @param context The parent context of the picker
     * @param initialValue The number to show when the timepicker first loads
     * @param increment The amount that the timepicker goes up and down by
     * @param maxValue The maximum range of the timepicker
     * @param includeMaxValue True if the maximum value is itself a selectable value
     */
    public CustomPicker(Context context, 
            int initialValue, 
            int increment, 
            int maxValue,
            boolean includeMaxValue) {
        super(context);

        _value = initialValue;
        _increment = increment;
        _maxValue = maxValue;
        _includeMaxValue = includeMaxValue;
        _padText = true;

        // setup inflates the views, so it must run before the text view is used below.
        setup();

        // By default we want to have the value always padded by an extra 0 at the beginning of the number
        _valueTextView.setText(padText(initialValue));
    }

    /**
     * Fields not set here keep their defaults (max 0, step 1, no padding) until setPickerValues is
     * called.
     */
    public CustomPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        _minimumValue = 0;
        setup();
    }
    
    /**
     * Duplicates are ignored, so each listener is notified once per change.
     */
    public void addCustomPickerListener(CustomPickerListener listener) {
    	if (!_listeners.contains(listener)) {
    		_listeners.add(listener);
    	}
    }

    public void removeCustomPickerListener(CustomPickerListener listener) {
    	if (_listeners.contains(listener)) {
    		_listeners.remove(listener);
    	}
    }

    /**
     * Applies the new range and passes the current value through setValue against it.
     */
    public void setPickerValues(int increment, int maxValue, boolean padText, boolean includeMaxValue)
    {
        _increment = increment;
        _maxValue = maxValue;
        _padText = padText;
        _includeMaxValue = includeMaxValue;

        setValue();
    }

    /**
     * Only the two buttons are toggled. The value text is unaffected.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        _decrementButton.setEnabled(isEnabled);
        _incrementButton.setEnabled(isEnabled);
    }

    /**
     * @return The maximum range on the timepicker
     * eg. Hours can have their range set from 0 to 23 if not 12
     *     Minutes can have their range set from 0 to 30 at 1/2 hour increments
     */
    public int getMaxValue() {
        return _maxValue;
    }

    /**
     * This method should be called after the value of the picker has changed.
     * It wraps or clamps the value into the picker's range and updates the displayed text.
     */
    public void setValue() {
        String text;

        if (_includeMaxValue) {
            // With the maximum selectable, for hours 0 to 23 in steps of 1, -1 wraps to 23.
            if (_value < _minimumValue) {
                _value = getMaxValue();
            }
            else if (_value == getMaxValue() + _increment) {
                _value = _minimumValue;
            }
            else if (_value > getMaxValue()) {
                _value = getMaxValue();
            } else if (_value == getMaxValue() - _increment && getMaxValue() % _increment != 0) {
                // Stepping down from a maximum off the step grid lands on the grid: 99 less 10 is 90.
                _value = getMaxValue() - getMaxValue() % _increment;
            }
        } else {
            // With the maximum excluded, going below the minimum wraps to the highest multiple of
            // the step not above max. For max 59 in steps of 15, -15 becomes 45.
            if (_value < _minimumValue) {
                _value = getMaxValue() - getMaxValue() % _increment;
            }
            else if (_value > getMaxValue()) {
                _value = _minimumValue;
            }
        }

        // With padding, 5 shows as "05".
        if (_padText) {
            text = padText(_value);
        }
        else {
            text = String.valueOf(_value);
        }

        _valueTextView.setText(text);
        _valueTextView.invalidate();
    }

    public int getValue() {
        return _value;
    }

    /**
     * The direction (increment or decrement) that the user selected.
     * Only relevant when a user has held down the increment or decrement button.
     * @return INCREMENT or DECREMENT
     */
    public int getDirection() {
        return _direction;
    }

    public void setParentCustomPicker(CustomPicker parent) {
        _parentCustomPicker = parent;
    }

    /**
     * Increments or decrements this picker by one when the given picker wraps around
     * in the direction of its last change.
     */
    @Override
    public void onPickerValueChanged(CustomPicker customPicker) {
        // This picker moves by one, not by its own step, and wraps within its own minimum and
        // maximum.
        if (customPicker._includeMaxValue) {
            // The other picker has just wrapped from its top to its minimum while going up, so
            // carry one upward.
            if(customPicker.getValue() == customPicker.getMinValue() && customPicker.getDirection() == CustomPicker.INCREMENT) {
                if (_value < _maxValue) {
                    _value++;
                } else {
                    _value = _minimumValue;
                }
            } else if (customPicker.getValue() == customPicker.getMaxValue() && customPicker.getDirection() == CustomPicker.DECREMENT) {
                if (_value > _minimumValue) {
                    _value--;
                } else {
                    _value = _maxValue;
                }
            }
        } else {
            if(customPicker.getValue() == customPicker.getMinValue() && customPicker.getDirection() == CustomPicker.INCREMENT) {
                if (_value < _maxValue) {
                    _value++;
                } else {
                    _value = _minimumValue;
                }
            } else if (customPicker.getValue() == customPicker.getMaxValue() - customPicker.getMaxValue() % customPicker._increment && customPicker.getDirection() == CustomPicker.DECREMENT) {
                if (_value > _minimumValue) {
                    _value--;
                } else {
                    _value = _maxValue;
                }
            }
        }

        setValue();
    }

    /**
     * Inflates the picker layout and binds its views:
     *     It sets the increment and decrement buttons
     *     Sets up events which occur when the buttons are clicked or held down
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_picker, this);

        _incrementButton = (ImageButton) findViewById(R.id.incrementButton);
        _incrementButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN only records the pressed button. The step is applied on UP unless a long
                // press took over.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _incrementButton.setImageResource(R.drawable.timepicker_up_pressed);
                    _currentButton = _incrementButton;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _incrementButton.setImageResource(R.drawable.timepicker_up_normal);

                    // After a long press, the repeating steps have already moved the value, so
                    // release only ends the repeat. A step already posted still runs once before
                    // the chain stops.
                    if (_buttonHeld) {
                        _buttonHeld = false;
                    } else {
                        _value += _increment;
                        
                        setValue();
                        
                        _direction = INCREMENT;
                        
                        for(CustomPickerListener listener : _listeners) {
                        	listener.onPickerValueChanged(CustomPicker.this);
                        }
                    }

					_currentButton = null;
                }

                // Returning false leaves the event to the button, so its long-click detection
                // still fires.
                return false;
            }
        });        
        _incrementButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	// The flag must be set before updateButton, which posts nothing while it is false.
            	_buttonHeld = true;

            	updateButton(_incrementButton);

            	return false;
            }
        });

        _decrementButton = (ImageButton) findViewById(R.id.decrementButton);
        _decrementButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _decrementButton.setImageResource(R.drawable.timepicker_down_pressed);
                    _currentButton = _decrementButton;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _decrementButton.setImageResource(R.drawable.timepicker_down_normal);

                    if (_buttonHeld) {
                        _buttonHeld = false;
                    } else {
                        _value -= _increment;
                                                
                        setValue();
                        
                        _direction = DECREMENT;
                        
                        for(CustomPickerListener listener : _listeners) {
                        	listener.onPickerValueChanged(CustomPicker.this);
                        }
                    }

                    _currentButton = null;
                }

                return false;
            }
        });
        _decrementButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	_buttonHeld = true;

            	updateButton(_decrementButton);

            	return false;
            }
        });

        _valueTextView = (TextView) findViewById(R.id.valueTextView);
    }

    /**
     * @param value The number to pad the textview string with
     * @return The formatted string view
     */
    private String padText(int value) {
        // Zero-pads to two digits, so 5 becomes "05". Wider values such as 120 are unchanged.
        return String.format("%02d", value);
    }

    /**
     * Update the number picker when the button is held down for awhile
     * @param button The button being held (either increment or decrement)
     */
    private void updateButton(final ImageButton button) {
        // Every 100 ms while held, this steps, notifies listeners, then reschedules. Clearing
        // _buttonHeld ends the chain at the next tick.
        if (_buttonHeld) {
        	_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (button == _incrementButton) {
                    	_value += _increment;
                        setValue();
                        _direction = INCREMENT;
                    } else if (button == _decrementButton) {
                    	_value -= _increment;
                        setValue();
                        _direction = DECREMENT;
                    }
                    
                    for(CustomPickerListener listener : _listeners) {
                    	listener.onPickerValueChanged(CustomPicker.this);
                    }

                    updateButton(button);
                }
            }, 100);
        }
    }

    public boolean getButtonIsHeld() {
        return _buttonHeld;
    }

    /**
     * Always clears the held flag, whatever the argument. If a button is still pressed, it applies
     * one extra step, notifies listeners and resets both button images.
     */
    public void setButtonIsHeld(boolean isPressed) {
    	_buttonHeld = false;

		if (_currentButton == null) {
			return;
		}

    	if (_currentButton == _incrementButton) {
    		_value += _increment;
    		setValue();
    		_direction = INCREMENT;
    	} else if (_currentButton == _decrementButton) {
    		_value -= _increment;
            setValue();
            _direction = DECREMENT;
    	}

		for(CustomPickerListener listener : _listeners) {
			listener.onPickerValueChanged(CustomPicker.this);
		}
    	
    	_incrementButton.setImageResource(R.drawable.timepicker_up_normal);
    	_decrementButton.setImageResource(R.drawable.timepicker_down_normal);
	
	    _currentButton = null;
    }

    /**
     * The value goes through setValue, so an out-of-range value is wrapped or clamped at once.
     */
    public void setInitialValue(int initialValue) {
        _value = initialValue;
        
        setValue();
    }

    /**
     * Also moves the current value to the new minimum.
     */
    public void setMinimumValue(int minimumValue) {
        _minimumValue = minimumValue;

        _value = _minimumValue;

        setValue();
    }

    private int getMinValue() {
        return _minimumValue;
    }
}
