/*
 * Lets the user choose to pay a pending parking quote from the account balance or by stored credit
 * card. It then runs the payment and, when ads are on, shows an offer page before the success
 * message. onCreate wires the controls and starts an ad request, onResume reloads user details,
 * and bindUI redraws balance, total and selection from User.getCurrentUser(); the header's Start
 * button drives onPayButtonClicked. Each backend step uses a shared manager instance that calls
 * back into this activity, with listeners added when a request starts and removed in onPause. A
 * card payment calls TopUpAccountManager first and starts PaymentManager only when that succeeds,
 * while the web view being VISIBLE marks that the payment succeeded and the offer is on screen.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.elvaria.model.GetAdAccountUserProfileManagerListener;
import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.GetUserDetailsManager;
import com.syderia.model.GetUserDetailsManagerListener;
import com.syderia.model.PaymentManager;
import com.syderia.model.PaymentManagerListener;
import com.syderia.model.Quote;
import com.syderia.model.QuoteManager;
import com.syderia.model.TopUpAccountManager;
import com.syderia.model.TopUpAccountManagerListener;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Implements one listener interface per manager it calls, so onSuccessfulResult and onFailedResult
 * are overloaded by manager type and Java picks the handler from the argument's class.
 */
public class PaySelectMethodActivity extends BaseActivity implements GetUserDetailsManagerListener, PaymentManagerListener, TopUpAccountManagerListener, GetAdAccountUserProfileManagerListener, IHeaderViewControl {

    //region Enums

    public enum PaySelectMethodActivityPaymentMethod {
        /**
         * Means nothing is selected: set when the bay refuses account payment or when the user
         * taps the already selected method again; paying with it only shows an error.
         */
        None,
        /**
         * Paid with PaymentType.Syderia straight away; the card service fee is not added to the
         * total.
         */
        SyderiaAccount,
        /**
         * Adds the quote's card service fee to the total and pays through a top-up with the card
         * first.
         */
        CreditCard
    }

    //endregion

    //region Private fields

    private TextView _totalAmountTextView;
    private TextView _syderiaAccountBalanceTextView;
    private TextView _creditCardMessageTextView;
    private Button _syderiaAccountCheckBoxButton;
    private Button _creditCardButton;
    private Button _creditCardCheckBoxButton;
    /**
     * Starts from the saved preference, is forced to None for bays that refuse account payment,
     * and is toggled by onCheckBoxChanged; bindUI and onPayButtonClicked both read it.
     */
    private PaySelectMethodActivityPaymentMethod _selectedPaymentMethod;
    /**
     * Recomputed by every bindUI call from the quote and the current selection; the first-run
     * balance check compares it against the account balance.
     */
    private double _totalAmount;
    /**
     * True when no offer should be shown after payment: ads disabled, ad request failed, no active
     * profile, an SSL error, or the offer page navigated away while hidden. onSuccessfulPayment
     * reads it to go straight to the success dialog.
     */
    private boolean _skipAd;
    /**
     * Stays true until the first successful user details load, so the insufficient-credit prompt
     * for a restored account choice appears once and not on every resume.
     */
    private boolean _firstRun;
    /**
     * Set to VISIBLE only in onSuccessfulPayment (and hidden again once an offer is added); the ad
     * callbacks and onBackPressed read VISIBLE as "payment done, offer on screen".
     */
    private WebView _webView;
    /**
     * Set when the offer page finishes a load or the ad request fails; it decides whether a
     * post-payment wait is needed and whether onResume asks for an ad again.
     */
    private boolean _hasGottenAdResponse;

    //endregion

    //region Protected Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When _canContinue is false no view is set up here, and onResume and bindUI callers are
        // skipped the same way.
        if (_canContinue) {
            setContentView(R.layout.pay_select_method);
            initializeHeaderView();

            // Get page input
            _totalAmountTextView = (TextView) findViewById(R.id.totalAmountTextView);
            // The row and its check box both call onCheckBoxChanged with the same method, so a tap
            // anywhere on the row toggles that method.
            LinearLayout syderiaAccountLinearLayout = (LinearLayout) findViewById(R.id.syderiaAccountLinearLayout);
            syderiaAccountLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckBoxChanged(PaySelectMethodActivityPaymentMethod.SyderiaAccount);
                }
            });
            _syderiaAccountBalanceTextView = (TextView) findViewById(R.id.syderiaAccountBalanceTextView);
            _syderiaAccountCheckBoxButton = (Button) findViewById(R.id.syderiaAccountCheckBoxButton);
            _syderiaAccountCheckBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckBoxChanged(PaySelectMethodActivityPaymentMethod.SyderiaAccount);
                }
            });
            // Opens the account screen to add credit; when the bay refuses account payment this
            // handler is replaced further down.
            final Button syderiaAccountButton = (Button) findViewById(R.id.syderiaAccountButton);
            syderiaAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTopUpAccount();
                }
            });
            LinearLayout creditCardLinearLayout = (LinearLayout) findViewById(R.id.creditCardLinearLayout);
            creditCardLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckBoxChanged(PaySelectMethodActivityPaymentMethod.CreditCard);
                }
            });
            _creditCardMessageTextView = (TextView) findViewById(R.id.creditCardMessageTextView);
            _creditCardCheckBoxButton = (Button) findViewById(R.id.creditCardCheckBoxButton);
            _creditCardCheckBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckBoxChanged(PaySelectMethodActivityPaymentMethod.CreditCard);
                }
            });
            // Its label becomes Edit or Setup in bindUI depending on whether a card is stored;
            // either way it opens the card page in a browser.
            _creditCardButton = (Button) findViewById(R.id.creditCardButton);
            _creditCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSetupCreditCard();
                }
            });

            _firstRun = true;
            // Restores the method last saved by onCheckBoxChanged, so the screen opens with the
            // user's previous choice.
            _selectedPaymentMethod = getApplicationSettings().getSelectMethodPaymentMethod();

            // Disable if bay does not support Syderia account
            if (!User.getCurrentUser().getCurrentTempPayment().getBayDetails().getCanSelectSyderiaAccount()) {
                ((LinearLayout) findViewById(R.id.syderiaAccountMainLinearLayout)).setBackgroundResource(R.drawable.rounded_edit_text_disabled);
                // These listeners are set after the originals, so each call replaces the top-up or
                // toggle handler with the explanation dialog and the account can never become
                // selected here.
                syderiaAccountButton.setBackgroundResource(R.drawable.custom_big_button_grey);
                _syderiaAccountBalanceTextView.setText("-");
                syderiaAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.displayCustomDialog(PaySelectMethodActivity.this, "Oops", String.format("Sorry, you cannot use your Syderia account balance to pay for this %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);
                    }
                });
                syderiaAccountLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.displayCustomDialog(PaySelectMethodActivity.this, "Oops", String.format("Sorry, you cannot use your Syderia account balance to pay for this %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);
                    }
                });
                _syderiaAccountCheckBoxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.displayCustomDialog(PaySelectMethodActivity.this, "Oops", String.format("Sorry, you cannot use your Syderia account balance to pay for this %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);
                    }
                });
                // Overrides the restored preference so an account choice cannot carry over to a
                // bay that refuses it; bindUI then paints the disabled check box.
                _selectedPaymentMethod = PaySelectMethodActivityPaymentMethod.None;
            }

            // Draws from data already held in memory; onResume then reloads user details and
            // redraws with fresh values.
            bindUI();

            _webView = (WebView) findViewById(R.id.webView);

            // Attempt to get the current ad sponsor for the user
            if (!getApplicationSettings().getIsUsingUnregisteredUserMode() && User.getCurrentUser().getAdServiceEnabled()) {
                // The ad request runs while the user chooses; its answer arrives in the
                // GetAdAccountUserProfileManager callbacks and the offer page preloads while the
                // web view is not yet visible.
                onGetAdImpression();
            } else {
                // With no ad request at all, onSuccessfulPayment shows the success dialog
                // directly.
                _skipAd = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_canContinue) {
            // Runs on every resume, including returns from the account screen or the browser, so
            // balance and stored-card state are refreshed after the user changes them elsewhere.
            onLoadUserDetails();

            // onPause took this screen off the ad request; ask again while no ad answer is in.
            if (!_skipAd && !_hasGottenAdResponse) {
                onGetAdImpression();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners come off below, so no callback would be left to close a dialog still showing.
        dismissWaitingDialog();

        // Take off listeners
        if (GetUserDetailsManager.getCurrentInstance() != null) {
            GetUserDetailsManager.getCurrentInstance().removeGetUserDetailsManagerListener(this);
        }

        if (PaymentManager.getCurrentInstance() != null) {
            PaymentManager.getCurrentInstance().removePaymentManagerListener(this);
        }

        if (TopUpAccountManager.getCurrentInstance() != null) {
            TopUpAccountManager.getCurrentInstance().removeTopUpAccountManagerListener(this);
        }

        GetAdAccountUserProfileManager.getCurrentInstance().removeGetAdAccountUserProfileManagerListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that finishes with Constants.CompletedTaskRequestCode closes this screen
        // with the same result, so the whole chain of screens unwinds.
        if (resultCode == Constants.CompletedTaskRequestCode) {
            setResult(Constants.CompletedTaskRequestCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Don't do anything, this is from the ad
        if (_webView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Create custom dialog to show warning
        final CustomDialog customDialog = new CustomDialog(this, "Cancel Parking Payment?");
        customDialog.showIcon(R.drawable.warn_icon);
        customDialog.showTextView("You have not completed your parking payment, are you sure you want to go back?");
        // Yes closes the screen without paying; No only closes the dialog and keeps the selection.
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
                PaySelectMethodActivity.this.finish();
            }
        });
        customDialog.showSecondaryButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    //endregion

    //region Public Methods

    @Override
    public String getHeaderTitle() {
        return "Payment Method";
    }

    @Override
    public String getAccountBalanceText() {
        return null;
    }

    @Override
    public View.OnClickListener onButtonClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header's Start button is the pay action, so every payment begins in
                // onPayButtonClicked.
                onPayButtonClicked();
            }
        };
    }

    @Override
    public String getButtonTitle() {
        return "Start";
    }

    @Override
    public int getProgressImageViewDrawableId() {
        return R.drawable.progress_4;
    }


    @Override
    public void initializeHeaderView() {
        // Called from onCreate right after setContentView, so the header builds from the values
        // these getters return.
        getHeaderView().showTitle(getHeaderTitle()).showProgressImageView(getProgressImageViewDrawableId()).showButton(getButtonTitle(), onButtonClicked());
    }

    @Override
    public void onSuccessfulResult(GetUserDetailsManager getUserDetailsManager) {
        dismissWaitingDialog();

        // Log data
        Log.d("PaySelectMethodActivity.onSuccessfulDeleteVehicleResult", getUserDetailsManager.getResult().getJsonString());

        // Set extended user details
        User.getCurrentUser().setExtendedUserDetails(getUserDetailsManager.getResult());
        // Redraws with the fresh balance and stored-card flag now held by the current user.
        bindUI();

        // If first run and previously selected syderia account but not enough credit, ask to top up
        if (_firstRun) {
            // Cleared before the check so later reloads never prompt again. Example: saved account
            // choice, total 12.00 and balance 5.00 gives 12.00 > 5.00, so the top-up prompt
            // appears.
            _firstRun = false;
            if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.SyderiaAccount && _totalAmount > User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency()) {
                showInsufficientSyderiaCreditDialog();
            }
        }
    }

    @Override
    public void onFailedResult(GetUserDetailsManager getUserDetailsManager) {
        dismissWaitingDialog();
        ActivityHelper.displayCustomDialog(this, "Oops", getUserDetailsManager.getErrorMessage(), "Ok", R.drawable.fail_icon);
        // Redraws with whatever user details were held before the failed reload.
        bindUI();
    }

    @Override
    public void onSuccessfulPayment(PaymentManager paymentManager) {
        dismissWaitingDialog();
        // Advances the header progress image to the last step once the server accepts the payment.
        getHeaderView().showProgressImageView(R.drawable.progress_5);

        // Skip showing the ad if the previous processes prompted that
        if (_skipAd) {
            showSuccessfulPaymentDialog(false);
        } else {
            // Otherwise, wait for the ad to finish
            if (!_hasGottenAdResponse) {
                // The user waits only while the offer page has not finished loading. Cancelling
                // that wait asks to confirm: Yes stops the ad manager and shows success without
                // reward, No leaves the offer loading.
                showWaitingDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Ask to confirm
                        final CustomDialog customDialog = new CustomDialog(PaySelectMethodActivity.this, "Skip Reward?");
                        customDialog.showIcon(R.drawable.warn_icon);
                        customDialog.showTextView("Are you sure you want to skip the offer?\n\nNOTE: You can disable offers from the Settings screen under My Offers on the main menu.");
                        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customDialog.dismiss();
                                GetAdAccountUserProfileManager.getCurrentInstance().stop();
                                PaySelectMethodActivity.this.showSuccessfulPaymentDialog(false);
                            }
                        });
                        customDialog.showSecondaryButton("No", null);
                        customDialog.show();
                    }
                });
            }

            // Show web view and load countdown
            _webView.setVisibility(View.VISIBLE);
            // Making the view visible is what the ad callbacks later read as payment done; this
            // then calls the page's startCountDown, which onPageFinished stopped while the view
            // was hidden.
            _webView.loadUrl("javascript:startCountDown()");
        }
    }

    @Override
    public void onFailedPaymentWithInsufficientCredit(PaymentManager paymentManager) {
        dismissWaitingDialog();
        // The server found the balance too low, so the same top-up prompt as the local check is
        // shown.
        showInsufficientSyderiaCreditDialog();
    }

    @Override
    public void onFailedPaymentWithConflictingCurrency(PaymentManager paymentManager) {
        dismissWaitingDialog();
        ActivityHelper.displayCustomDialog(this, "Oops", String.format("Your current currency does not match the required currency for this %s.\n\nPlease ensure your country is correctly set on the website and try again.\n\n(You may need to log out for the changes to take full effect).", User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);
    }

    @Override
    public void onFailedPayment(PaymentManager paymentManager) {
        dismissWaitingDialog();
        ActivityHelper.displayCustomDialog(this, "Oops", "Your payment could not be processed right now. Please try again.", "Ok", R.drawable.fail_icon);
    }

    @Override
    public void onSuccessfulResult(TopUpAccountManager topUpAccountManager) {
        // The card top-up succeeded, so payment continues as PaymentType.CreditCard; the cancel
        // listener set here stops TopUpAccountManager, and onStartPayment then passes its own
        // listener that stops PaymentManager.
        Log.d("Successful Top Up", "tick");

        // Change waiting dialog cancel listener
        setWaitingDialogOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (TopUpAccountManager.getCurrentInstance() != null) {
                    TopUpAccountManager.getCurrentInstance().stop();
                }
            }
        });

        // Start payment
        onStartPayment(PaymentManager.PaymentType.CreditCard);
    }

    @Override
    public void onFailedResult(TopUpAccountManager topUpAccountManager) {
        dismissWaitingDialog();
        // No payment is started when the top-up fails; the user can press Start again.
        ActivityHelper.displayCustomDialog(this, "Oops", topUpAccountManager.getErrorMessage(), "Ok", R.drawable.fail_icon);
    }

    @Override
    public void onSuccessfulResult(GetAdAccountUserProfileManager adAccountUserProfileManager) {
        // Only the wait for the ad after a payment is dismissed; a payment still running keeps its
        // waiting dialog.
        if (_webView.getVisibility() == View.VISIBLE) {
            // Only the post-payment wait for the offer is closed here; a payment still in progress
            // keeps its waiting dialog.
            dismissWaitingDialog();
        }

        // If no active user profile or the user url to reward is empty, skip ad
        if (adAccountUserProfileManager.getResult().getUserProfile() != null && adAccountUserProfileManager.getResult().getUserProfile().getIsEnabled() && adAccountUserProfileManager.getResult().getUserProfile().getUserProfileImpressionUrl() != null && !adAccountUserProfileManager.getResult().getUserProfile().getUserProfileImpressionUrl().isEmpty()) {
            // An offer loads only when the profile exists, is enabled and has a non-empty
            // impression URL; loadWebPage reads that same URL from the manager's result.
            // _hasGottenAdResponse stays false until the page finishes loading.
            loadWebPage();
        } else {
            // No active ad
            _skipAd = true;

            // If need to show ad, show the successful payment dialog now
            if (_webView.getVisibility() == View.VISIBLE) {
                // The payment already succeeded and was waiting for an offer that will not come,
                // so success is shown now.
                showSuccessfulPaymentDialog(false);
            }
        }
    }

    @Override
    public void onFailedResult(GetAdAccountUserProfileManager adAccountUserProfileManager) {
        if (_webView.getVisibility() == View.VISIBLE) {
            dismissWaitingDialog();
        }
        _skipAd = true;
        // A failure counts as an answer, so onResume does not request the ad again and no
        // post-payment wait is shown.
        _hasGottenAdResponse = true;

        // If need to show ad, show the successful payment dialog now
        if (_webView.getVisibility() == View.VISIBLE) {
            showSuccessfulPaymentDialog(false);
        }
    }

    //endregion

    //region Private Methods

    private void bindUI() {
        Log.d("bindUI", "tick");

        if (User.getCurrentUser().getCurrentTempPayment() != null && User.getCurrentUser().getCurrentTempPayment().getQuote() != null) {
            // Shows the balance as currency code then two decimals, e.g. a balance of 7.5 shows
            // the code followed by 7.50.
            _syderiaAccountBalanceTextView.setText(
                    String.format("%s%.2f",
                            User.getCurrentUser().getAccountBalance().getLocalCurrencyCode(),
                            User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency()));

            String creditCardServiceFeeMessage;
            Quote quote = User.getCurrentUser().getCurrentTempPayment().getQuote();
            if (quote != null && quote.getSmartphoneCreditCardServiceFee() > 0) {
                // The fee note appears only for a fee above zero and uses the quote's currency
                // code, while the totals use the account's local code; %1.2f gives two decimals,
                // e.g. 0.3 becomes 0.30.
                creditCardServiceFeeMessage = String.format("Please note that a credit card service fee of %s%1.2f will be added.", quote.getCurrencyCode(), quote.getSmartphoneCreditCardServiceFee());
            } else {
                creditCardServiceFeeMessage = "";
            }
            _creditCardMessageTextView.setText(creditCardServiceFeeMessage);

            // A stored card means the card page is for editing, otherwise for first setup;
            // onPayButtonClicked uses the same flag.
            if (User.getCurrentUser().getHasStoredCreditCard()) {
                _creditCardButton.setText("Edit");
            } else {
                _creditCardButton.setText("Setup");
            }

            // The total starts at the quote amount, and only CreditCard adds the card fee.
            // Example: amount 4.50 and fee 0.30 show 4.80 with card selected and 4.50 with account
            // or nothing selected.
            _totalAmount = User.getCurrentUser().getCurrentTempPayment().getQuote().getAmountInLocalCurrency();
            if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.SyderiaAccount) {
                _syderiaAccountCheckBoxButton.setBackgroundResource(R.drawable.check_box_selected);
                _creditCardCheckBoxButton.setBackgroundResource(R.drawable.check_box);
            } else if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.CreditCard) {
                _syderiaAccountCheckBoxButton.setBackgroundResource(R.drawable.check_box);
                _creditCardCheckBoxButton.setBackgroundResource(R.drawable.check_box_selected);
                _totalAmount += User.getCurrentUser().getCurrentTempPayment().getQuote().getSmartphoneCreditCardServiceFee();
            } else {
                _syderiaAccountCheckBoxButton.setBackgroundResource(R.drawable.check_box);
                _creditCardCheckBoxButton.setBackgroundResource(R.drawable.check_box);
            }
            _totalAmountTextView.setText(String.format("%s%.2f", User.getCurrentUser().getAccountBalance().getLocalCurrencyCode(), _totalAmount));

            if (!User.getCurrentUser().getCurrentTempPayment().getBayDetails().getCanSelectSyderiaAccount()) {
                // Runs after the selection drawing so the disabled look always wins for bays that
                // refuse account payment.
                _syderiaAccountCheckBoxButton.setBackgroundResource(R.drawable.check_box_disabled);
            }
        } else {
            // With no pending quote there is nothing to pay, so the screen closes; it reports
            // completion when a payment has already gone through so the calling screen closes too.
            if (User.getCurrentUser().getLastSuccessfulPayment() != null) {
                setResult(Constants.CompletedTaskRequestCode);
            }
            finish();
        }
    }

    private void onTopUpAccount() {
        // The extra asks the account screen to close when done; onResume then reloads the balance
        // here.
        Intent intent = new Intent(this, MyAccountActivity.class);
        intent.putExtra(MyAccountActivity.IntentExtra_CloseOnResult, true);
        startActivity(intent);
    }

    private void onCheckBoxChanged(PaySelectMethodActivityPaymentMethod selectedPaymentMethod) {
        // The clicked method is saved as the preference before the toggle below, whether the tap
        // selects or clears it.
        getApplicationSettings().setSelectMethodPaymentMethod(selectedPaymentMethod);
        getApplicationSettings().save(this);

        // Tapping the method already selected clears the selection back to None.
        if (_selectedPaymentMethod == selectedPaymentMethod) {
            _selectedPaymentMethod = PaySelectMethodActivityPaymentMethod.None;
        } else {
            _selectedPaymentMethod = selectedPaymentMethod;

            // The account pays the quote's amount, with no card fee.
            if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.SyderiaAccount && User.getCurrentUser().getCurrentTempPayment().getQuote().getAmountInLocalCurrency() > User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency()) {
                // Example: a quote amount of 10.00 against a balance of 8.00 prompts, and the
                // selection stays on the account until the user changes it.
                showInsufficientSyderiaCreditDialog();
            }
        }

        // Redraws the check boxes and recomputes the total, which adds or drops the card fee.
        bindUI();
    }

    private void onLoadUserDetails() {
        // Clear dialog
        dismissWaitingDialog();

        // Cancelling the wait stops the details request if a manager exists.
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (GetUserDetailsManager.getCurrentInstance() != null) {
                    GetUserDetailsManager.getCurrentInstance().stop();
                }
            }
        });

        // The shared instance is created lazily; the listener is added on each call and removed in
        // onPause.
        if (GetUserDetailsManager.getCurrentInstance() == null) {
            GetUserDetailsManager.setCurrentInstance(new GetUserDetailsManager());
        }
        GetUserDetailsManager.getCurrentInstance().addGetUserDetailsManagerListener(this);
        GetUserDetailsManager.getCurrentInstance().getUserDetails();
    }

    private void onPayButtonClicked() {
        // Both times are cut to whole minutes before subtracting, so the gap counts minute
        // boundaries crossed: created at 119,999 ms and checked at 120,001 ms gives 2 - 1 = 1. The
        // quote expires only when that gap exceeds Constants.QuotesTimeOutInMinutes.
        Date currentDateTime = new Date();
        // Quotes older than five minutes are treated as expired
        if (User.getCurrentUser().getCurrentTempPayment() != null && User.getCurrentUser().getCurrentTempPayment().getQuote() != null && ((currentDateTime.getTime() / 60000) - (User.getCurrentUser().getCurrentTempPayment().getQuote().getCreatedOn().getTime() / 60000) > Constants.QuotesTimeOutInMinutes)) {
            onQuotesExpired();
        } else {
            if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.CreditCard) {
                if (User.getCurrentUser().getHasStoredCreditCard()) {
                    // With a stored card the user confirms with the CCV before anything is
                    // charged.
                    onPayByCreditCard();
                } else {
                    // Without a stored card the user is offered the card setup page instead of a
                    // payment.
                    final CustomDialog customDialog = new CustomDialog(this, "Oops");
                    customDialog.showTextView("You currently don't have a credit card stored on your account.\n\nWould you like to add one now?");
                    customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();
                            onSetupCreditCard();
                        }
                    });
                    customDialog.showSecondaryButton("No", null);
                    customDialog.showIcon(R.drawable.warn_icon);
                    customDialog.show();
                }
            } else if (_selectedPaymentMethod == PaySelectMethodActivityPaymentMethod.SyderiaAccount) {
                // Account payment needs no confirmation and goes straight to PaymentManager.
                onStartPayment(PaymentManager.PaymentType.Syderia);
            } else {
                // Reached when the selection is None, including bays that refuse account payment
                // and nothing else was picked.
                ActivityHelper.displayCustomDialog(this, "Oops", "Please select a payment method.", "Ok", R.drawable.fail_icon);
            }
        }
    }

    private void onPayByCreditCard() {
        final CustomDialog customDialog = new CustomDialog(this, "Confirm Credit Card");
        customDialog.showTextView("Please enter your credit card's CCV");
        customDialog.showEditText("CCV");
        // Numeric keyboard only; the text is still checked by Constants.isInteger before parsing,
        // and on failure the error shows while the CCV dialog stays open.
        customDialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        customDialog.setPrimaryButton("Start", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constants.isInteger(customDialog.getEditText().getText().toString())) {
                    customDialog.dismiss();
                    // Passes the parsed CCV with the quote's encrypted details into the top-up
                    // step.
                    PaySelectMethodActivity.this.onProcessCreditCardPayment(Integer.valueOf(customDialog.getEditText().getText().toString()), User.getCurrentUser().getCurrentTempPayment().getQuote().getEncryptedDetails());
                } else {
                    ActivityHelper.displayCustomDialog(PaySelectMethodActivity.this, "Oops", "Please enter a valid CCV.", "Ok", R.drawable.fail_icon);
                }
            }
        });
        customDialog.showSecondaryButton("Cancel", null);
        customDialog.show();
    }

    private void onQuotesExpired() {
        final CustomDialog customDialog = new CustomDialog(this, "Oops");
        customDialog.showIcon(R.drawable.fail_icon);
        customDialog.showTextView("Sorry, your session has expired. Please try again.");
        customDialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
                // The completed result makes the calling screen close too, so the user starts
                // again from a new quote.
                PaySelectMethodActivity.this.setResult(Constants.CompletedTaskRequestCode);
                PaySelectMethodActivity.this.finish();
            }
        });
        customDialog.show();
    }

    private void onProcessCreditCardPayment(int cvv, String encryptedCreditCard) {
        // The card charge goes through topUpAccount with the CCV and encrypted details; the
        // payment itself starts only in the top-up success callback.
        dismissWaitingDialog();
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (TopUpAccountManager.getCurrentInstance() != null) {
                    TopUpAccountManager.getCurrentInstance().stop();
                }
            }
        });

        if (TopUpAccountManager.getCurrentInstance() == null) {
            TopUpAccountManager.setCurrentInstance(new TopUpAccountManager());
        }
        TopUpAccountManager.getCurrentInstance().addTopUpAccountManagerListener(this);
        TopUpAccountManager.getCurrentInstance().topUpAccount(cvv, encryptedCreditCard);
    }

    private void onSetupCreditCard() {
        // Opens the card page in an external browser; onResume reloads user details on return,
        // which updates the Setup/Edit label.
        String url = Config.getSyderiaMyCreditCardUrl();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void onStartPayment(PaymentManager.PaymentType paymentType) {
        Log.d("Start payment", "tick");
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (PaymentManager.getCurrentInstance() != null) {
                    PaymentManager.getCurrentInstance().stop();
                }
            }
        });

        if (PaymentManager.getCurrentInstance() == null) {
            // The shared PaymentManager is created lazily with this activity as its constructor
            // argument; the listener is added on each payment and removed in onPause.
            PaymentManager.setCurrentInstance(new PaymentManager(this));
        }
        PaymentManager.getCurrentInstance().addPaymentManagerListener(this);
        // Pays the user's current temporary payment with the given type; the result arrives in one
        // of the four PaymentManager callbacks.
        PaymentManager.getCurrentInstance().processPayment(User.getCurrentUser().getCurrentTempPayment(), paymentType);
    }

    private void onGetAdImpression() {
        LatLng location;
        // The ad location prefers the bay's own position, then the centre of its region, and is
        // null when neither exists.
        if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation() != null) {
            location = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation();
        } else if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion() != null) {
            location = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getCenter();
        } else {
            location = null;
        }

        // The listener is added on each request; onPause removes it and onResume asks again while
        // no answer has arrived.
        GetAdAccountUserProfileManager.getCurrentInstance().addGetAdAccountUserProfileManagerListener(this);
        GetAdAccountUserProfileManager.getCurrentInstance().getAdAccountUserProfile(location);
    }

    private void showSuccessfulPaymentDialog(boolean displayRewardMessage) {
        final CustomDialog customDialog = new CustomDialog(this, "Success");
        customDialog.showIcon(R.drawable.success_icon);
        // The Auto payment setting adds a reminder to stop the session.
        String extraMessage = getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto ? "\n\nDon't forget to stop your session." : "";
        // Needs the last successful payment set. With a reward the text reads "Your payment has
        // been accepted and your offer has been added to My Offers. You can access My Offers from
        // the main menu." then the expiry line.
        customDialog.showTextView(String.format("Your payment has been accepted%s.\n\nExpires: %s.%s", displayRewardMessage ? " and your offer has been added to My Offers.\n\nYou can access My Offers from the main menu" : "", Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getQuote().getExpiryTime(), ""), extraMessage));
        customDialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                PaySelectMethodActivity.this.setResult(Constants.CompletedTaskRequestCode);
                PaySelectMethodActivity.this.finish();
            }
        });
        // Returns true for every key, so back closes the screen the same way Ok does and all other
        // keys are swallowed.
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    customDialog.dismiss();
                    PaySelectMethodActivity.this.setResult(Constants.CompletedTaskRequestCode);
                    PaySelectMethodActivity.this.finish();
                }
                return true;
            }
        });
        customDialog.show();
    }

    private void showInsufficientSyderiaCreditDialog() {
        final CustomDialog customDialog = new CustomDialog(this, "Oops");
        customDialog.showIcon(R.drawable.warn_icon);
        customDialog.showTextView("Sorry, you do not have enough credit on your account to purchase this parking rate.\n\nWould you like to add credit to your account?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the current quote
                QuoteManager.getCurrentInstance().clearAutoPayQuote();

                // Redirect to account screen
                customDialog.dismiss();
                // Both Yes buttons clear the auto-pay quote before leaving; this one opens the
                // account screen and keeps this one open, so onResume reloads the balance on
                // return.
                Intent intent = new Intent(PaySelectMethodActivity.this, MyAccountActivity.class);
                intent.putExtra(MyAccountActivity.IntentExtra_CloseOnResult, true);
                startActivity(intent);
            }
        });
        customDialog.showSecondaryButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });

        // Show a tertiary button if the user has updated the topup amount before
        final double lastSelectedTopUpAmount = getApplicationSettings().getLastSelectedTopUpAmount();
        // Offered only after a top-up amount was saved before. Example: a saved 20 shows "Yes, by
        // " with the quote's currency code and 20.00; it closes this screen and opens the login
        // page carrying that amount.
        if (lastSelectedTopUpAmount > 0) {
            customDialog.showTertiaryButton(String.format("Yes, by %s%.2f", User.getCurrentUser().getCurrentTempPayment().getQuote().getCurrencyCode(), lastSelectedTopUpAmount), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clear the current quote
                    QuoteManager.getCurrentInstance().clearAutoPayQuote();

                    // Redirect to website
                    String url = Config.getSyderiaLoginUrl(lastSelectedTopUpAmount);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    PaySelectMethodActivity.this.finish();
                    PaySelectMethodActivity.this.startActivity(i);
                }
            });
        }

        customDialog.show();
    }

    private void loadWebPage() {
        _webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled so the startCountDown and stopCountDown calls made through loadUrl
        // can run on the offer page.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            // Lives on this client instance, so each loadWebPage call starts a new client with no
            // offer added yet.
            private boolean _hasAddedOffer;

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only affects payments that have not succeeded yet; onSuccessfulPayment will then
                // go straight to the success dialog.
                _skipAd = true;
            }

            // Fires for each page the offer visits, so _hasGottenAdResponse becomes true on the
            // first finished load and stays true.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Mark as finished
                _hasGottenAdResponse = true;

                // If web view is shown, dismiss the dialog
                if (_webView.getVisibility() == View.VISIBLE) {
                    dismissWaitingDialog();
                } else {
                    // Otherwise, stop the timer
                    _webView.loadUrl("javascript:stopCountDown()");
                }

                Log.d("Page loaded", url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("Page to load", url);

                if (_webView.getVisibility() == View.VISIBLE) {
                    // Reset the waiting dialog as the user might be redirected many times
                    dismissWaitingDialog();
                    showWaitingDialog(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            GetAdAccountUserProfileManager.getCurrentInstance().stop();
                        }
                    });
                }

                // URLs are sorted by substring: an impression URL means the offer was added and
                // hides the view; profile pages and the second pattern keep loading in place; any
                // other URL ends the offer flow.
                if (url.contains("ActionCampaignImpression")) {
                    _hasAddedOffer = true;
                    // Hiding the view makes other callbacks treat the offer as off screen; the
                    // next navigation to a URL matching neither pattern reaches the reward branch
                    // below.
                    _webView.setVisibility(View.INVISIBLE);
                } else if (url.contains("UserProfile/") || url.toLowerCase().contains("facebook")) {
                    super.onPageStarted(view, url, favicon);
                } else {
                    // Show successful payment dialog if the web view is visible and the user has gotten a reward
                    if (_hasAddedOffer) {
                        showSuccessfulPaymentDialog(true);
                    } else {
                        if (_webView.getVisibility() == View.VISIBLE) {
                            // Without an offer, success shows only once the payment has finished;
                            // before that, navigating away sets _skipAd so onSuccessfulPayment
                            // skips the offer.
                            showSuccessfulPaymentDialog(false);
                        } else {
                            // Don't appear as the user might have clicked cancel and the dialog is shown
                            _skipAd = true;
                        }
                    }
                }
            }
        });
        // Reads the impression URL that onSuccessfulResult already checked to be non-null and
        // non-empty.
        String url = GetAdAccountUserProfileManager.getCurrentInstance().getResult().getUserProfile().getUserProfileImpressionUrl();
        _webView.loadUrl(url);
    }

    //endregion
}
