/*
 * Lets the user pick a top-up amount with separate dollar and cent pickers, then records the
 * amount and opens the login page for it in an external viewer. onCreate configures both pickers,
 * registers the dollars picker as a listener on the cents picker, and shows the user's top-up
 * message. The amount is computed again from both pickers when Next is pressed, because their
 * values can change after onCreate.
 */
package com.syderia.viewcontrollers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomPicker;
import com.syderia.viewmodel.IHeaderViewControl;

public class TopUpAccountActivity extends BaseActivity implements IHeaderViewControl {

    /**
     * Holds dollars plus cents divided by 100; for example, 20 and 50 give 20.5.
     */
    private double _amountInLocalCurrency;
    private CustomPicker _dollarsPicker;
    private CustomPicker _centsPicker;

    @Override
    public void initializeHeaderView() {
        getHeaderView().showTitle(getHeaderTitle())
            .showButton(getButtonTitle(), onButtonClicked());
    }

    @Override
    public String getAccountBalanceText() {
        return null;
    }

    @Override
    public String getButtonTitle() {
        return "Next";
    }

    @Override
    public View.OnClickListener onButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                onNextButtonClicked();
            }
        };
    }

    @Override
    public int getProgressImageViewDrawableId() {
        return 0;
    }

    @Override
    public String getHeaderTitle() {
        return "Account Top Up";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            setContentView(R.layout.topup_account);
            initializeHeaderView();

            _dollarsPicker = findViewById(R.id.dollarsPicker);
            _dollarsPicker.setPickerValues(1,99, false, false);
            _dollarsPicker.setMinimumValue(20);

            _centsPicker = findViewById(R.id.centsPicker);
            _centsPicker.setPickerValues(10,99, true, true);

            _centsPicker.addCustomPickerListener(_dollarsPicker);

            TextView topUpMessage = findViewById(R.id.topUpMessageTextView);
            topUpMessage.setText(User.getCurrentUser().getTopUpMessage());

            double dollarValue = _dollarsPicker.getValue();
            double centsValue = _centsPicker.getValue();
            _amountInLocalCurrency = dollarValue + (centsValue / 100);

            Log.d("Amount", String.valueOf(_amountInLocalCurrency));
        }
    }

    private void onNextButtonClicked() {
        double dollarValue = _dollarsPicker.getValue();
        double centsValue = _centsPicker.getValue();
        // Example: 25 dollars and 5 cents give 25 + 5/100 = 25.05. The cents are divided as a
        // double, so they are not truncated.
        _amountInLocalCurrency = dollarValue + (centsValue / 100);

        getApplicationSettings().setLastSelectedTopUpAmount(_amountInLocalCurrency);
        getApplicationSettings().save(this);

        String urlString = Config.getSyderiaLoginUrl(_amountInLocalCurrency);

        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(urlString));

        // The result code is set before finish so the calling activity receives it when this
        // screen closes.
        setResult(Constants.CompletedTaskRequestCode);

        finish();

        // The URL view is started after finish, so this screen is already closing and is not
        // returned to afterwards.
        startActivity(it);
    }
}
