/*
 * Lets the user choose, from a fixed list, how many minutes ahead the expiry warning alert
 * appears, and stores the choice in the application settings. onCreate inflates the layout and
 * gives the header only a title. It then fills the spinner and preselects the saved value. Each
 * later selection writes the chosen minutes back and saves them at once. The header callbacks
 * return null or 0 to mean no balance, no button and no progress image.
 */
package com.syderia.viewcontrollers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syderia.R;
import com.syderia.viewmodel.IHeaderViewControl;

public class SettingsActivity extends BaseActivity implements IHeaderViewControl {

    /**
     * Spinner positions index this array directly, so position 3 stands for 15 minutes, and the
     * order here is the order shown.
     */
    private final Integer[] ExpiryMinuteOptions = { 1, 5, 10, 15, 20, 25, 30 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            setContentView(R.layout.settings);
            initializeHeaderView();
            initializeMinutesSpinner();
        }
    }

    private void initializeMinutesSpinner() {
        Spinner spinner = findViewById(R.id.minutesSpinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                saveMinutesUntilExpiry(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, ExpiryMinuteOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int reminderSetting = getApplicationSettings().getMinutesBeforeWarningAlertIsShown();

        // Only change the selection when the saved setting is one of the options.
        for (int i = 0; i < ExpiryMinuteOptions.length; i++) {
            // reminderSetting is an int, so the Integer element is unboxed and compared by value
            // rather than by reference.
            if (ExpiryMinuteOptions[i] == reminderSetting) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void saveMinutesUntilExpiry(int pos) {
        int minutes = ExpiryMinuteOptions[pos];

        getApplicationSettings().setMinutesBeforeWarningAlertIsShown(minutes);
        // Saving on every selection keeps the stored value current without a separate save step.
        getApplicationSettings().save(this);
    }

    @Override
    public void initializeHeaderView() {
        getHeaderView().showTitle(getHeaderTitle());
    }

    @Override
    public String getAccountBalanceText() {
        return null;
    }

    @Override
    public String getButtonTitle() {
        return null;
    }

    @Override
    public int getProgressImageViewDrawableId() {
        return 0;
    }

    @Override
    public String getHeaderTitle() {
        return "Settings";
    }

    @Override
    public View.OnClickListener onButtonClicked() {
        return null;
    }
}
