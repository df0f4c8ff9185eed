/*
 * Runs the screen where the user chooses how to pay for the current temporary payment: pay per
 * minute (Auto), a fixed amount set on dollar and cent pickers (Manual), or no choice yet.
 * onCreate and the picker and option handlers ask the shared QuoteManager for quotes. Its
 * onGetQuotesFinished callback stores the matching quote on the user's temporary payment, and
 * bindUI redraws every panel, the expiry time and the tariff text from that payment and the saved
 * payment method. The header button checks the quote, then either pays at once through the shared
 * PaymentManager (Auto) or opens a following payment screen (Manual). After a successful payment,
 * an optional ad page in a WebView may run before the success dialog, coordinated through the
 * _skipAd and _hasGottenAdResponse flags.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.elvaria.model.GetAdAccountUserProfileManagerListener;
import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.ApplicationSettings.PaymentMethod;
import com.syderia.model.SyderiaTimeZoneCharge;
import com.syderia.model.SyderiaTimeZoneChargeType;
import com.syderia.model.Payment;
import com.syderia.model.PaymentManager;
import com.syderia.model.PaymentManager.PaymentType;
import com.syderia.model.PaymentManagerListener;
import com.syderia.model.QuoteManager;
import com.syderia.model.QuoteManagerListener;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.CustomPicker;
import com.syderia.viewmodel.CustomPickerListener;
import com.syderia.viewmodel.IHeaderViewControl;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Listens to the two pickers, the quote manager, the payment manager and the ad profile lookup.
 * onCreate registers the picker listeners. The quote listener is added in onCreate and onResume,
 * the payment listener only in onResume, and the ad listener in onGetAdImpression. onPause removes
 * the quote, payment and ad listeners.
 */
public class PaySelectCostActivity extends BaseActivity implements CustomPickerListener, PaymentManagerListener, QuoteManagerListener, GetAdAccountUserProfileManagerListener, IHeaderViewControl
{
	@Override
	public String getHeaderTitle() {
		return "Manage Time";
	}
	
	@Override
	public String getButtonTitle() {
    	return "Start";
    }
    
    @Override
    public String getAccountBalanceText() {
        return null;
    }
    
    @Override
	public int getProgressImageViewDrawableId() {
		// Third progress step; onSuccessfulPayment switches the header image to progress_5.
		return R.drawable.progress_3;
	}

	@Override
	public void initializeHeaderView() {
		// The header button starts as "Start"; bindUI later resets its title to "Start" or "Next"
		// according to the payment method, always with the handler from onButtonClicked.
		getHeaderView().showTitle(getHeaderTitle()).showProgressImageView(this.getProgressImageViewDrawableId()).showButton(getButtonTitle(), onButtonClicked());
	}

	@Override
	public OnClickListener onButtonClicked() {
		// Each call builds a new listener, and bindUI calls this again every time it resets the
		// header button, so every header button routes to onPayButtonClicked.
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPayButtonClicked();
			}
		};
	}

	/**
	 * onCreate also registers the dollars picker as a listener of the cents picker, and both
	 * pickers feed onPickerValueChanged.
	 */
	private CustomPicker _dollarsPicker;
	private CustomPicker _centsPicker;
	private TextView _currencyCodeTextView;
	private TextView _expiryTimeValueTextView;
	private TextView _feeTextView;
	private TextView _zoneHeaderTextView;
	private TextView _zoneValueTextView;
	private TextView _parkingTimeZoneRatesTextView;
	/**
	 * Transaction fee for the bay's zone. onCreate substitutes a zero fee when the zone has none,
	 * and its charge is added into every amount used to look up quotes.
	 */
	private SyderiaTimeZoneCharge _feeCharge;
	
	/**
	 * Picker total plus fee, rounded to cents; it is the key passed to containsQuote and getQuote
	 * and the starting value for Manual quote requests.
	 */
	private double _amountInLocalCurrency;
	/**
	 * Step sent with Manual quote requests: 1.0 at start, then plus or minus 1.0 after a dollar
	 * change and plus or minus 0.10 after a cent change, signed by the picker's direction.
	 */
	private double _incrementAmountInLocalCurrency;
	/**
	 * Holds "$" until quotes arrive, then the current quote's code if it has one; used as the
	 * prefix in the fee texts built by bindUI.
	 */
	private String _currencyCode;
	
	private RelativeLayout _autoPayLinearLayout;
	private Button _autoButton;
	private Button _manualButton;
	private TextView _autoPayHelpTextView;
	private LinearLayout _autoPayHelpLinearLayout;
	private LinearLayout _costPickerLinearLayout;
	private LinearLayout _optionsDescriptionLinearLayout;
	private LinearLayout _mainLinearLayout;
	
	/**
	 * Method in force before the latest option click; paymentMethodChanged compares the click
	 * against it, so clicking the selected option again turns it off.
	 */
	private PaymentMethod _lastSelectedMethod;
	
	private WebView _webView;
	/**
	 * True when no ad page will follow payment: unregistered mode, ads disabled for the user, no
	 * usable ad profile, a failed lookup, an SSL error on the page, or an unexpected page before
	 * payment.
	 */
	private boolean _skipAd;
	/**
	 * Set by a failed ad lookup or a finished page load; onSuccessfulPayment reads it to decide
	 * whether a waiting dialog must cover the page while it loads.
	 */
	private boolean _hasGottenAdResponse;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// _canContinue comes from BaseActivity; when it is false nothing in this block runs, and
		// onResume applies the same guard.
		if (_canContinue)
		{
			// Set content view.
			setContentView(R.layout.pay_select_cost);
			initializeHeaderView();
			
			// Clear any previous quote.
			if (User.getCurrentUser() != null && User.getCurrentUser().getCurrentTempPayment() != null)
				User.getCurrentUser().getCurrentTempPayment().setQuote(null);
			
			// Initialize default values.
			_lastSelectedMethod = this.getApplicationSettings().getPaymentMethod();
		
			// Initialize assets on layout.
			_autoPayLinearLayout = (RelativeLayout) findViewById(R.id.autoPayLinearLayout);
			
			_autoButton = (Button) findViewById(R.id.autoButton);
			// Both option buttons go through paymentMethodChanged, which toggles, applies and
			// saves the choice.
			_autoButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// notify method changed.
					paymentMethodChanged(PaymentMethod.Auto);
				}
			});
			
			_manualButton = (Button) findViewById(R.id.manualButton);
			_manualButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// notify method changed.
					paymentMethodChanged(PaymentMethod.Manual);
				}
			});
			
			_autoPayHelpLinearLayout = (LinearLayout) findViewById(R.id.autoPayHelpLinearLayout);
			_autoPayHelpTextView = (TextView) findViewById(R.id.autoPayHelpTextView);
			
			_optionsDescriptionLinearLayout = (LinearLayout) findViewById(R.id.optionsDescriptionLinearLayout);
			
			_mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
			
			// When auto pay is not allowed, the saved method is forced to Manual and saved at
			// once, so bindUI shows the pickers. The auto button stays visible but grey, and its
			// listener is replaced so a click explains the refusal instead of switching method.
			if (shouldDisableAutoPay()) {
				// Remove auto pay option
				this.getApplicationSettings().setPaymentMethod(ApplicationSettings.PaymentMethod.Manual);
				this.getApplicationSettings().save(PaySelectCostActivity.this);

				_autoButton.setTextColor(Color.LTGRAY);
				Drawable d = getResources().getDrawable(R.drawable.check_box);
		        _autoButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		        _autoButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unregistered users are offered sign-up. Others get a message, reworded
						// for top-ups when a previous successful payment exists.
						if (getApplicationSettings().getIsUsingUnregisteredUserMode())
							onShowSignUpDialog();
						else
						{
							String title = "Oops";
							String message = String.format("Sorry, you cannot use the pay per minute option for this %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false));
							if (User.getCurrentUser().getLastSuccessfulPayment() != null)
								message = "Sorry, you cannot top up using pay per minute.";
							String buttonText = "Ok";
							int imageResourceId = R.drawable.fail_icon;
							
							ActivityHelper.displayCustomDialog(PaySelectCostActivity.this, title, message, buttonText, imageResourceId);
						}
					}
				});
		        
		        // A second click on Manual would make paymentMethodChanged toggle the method to
		        // None, so the manual button is made unclickable while Manual is the only option.
		        _manualButton.setClickable(false);
		        
				_autoPayHelpTextView.setText("Please select your amount below:");
			}				
			
			_costPickerLinearLayout = (LinearLayout) findViewById(R.id.costPickerLinearLayout);
			_currencyCodeTextView = (TextView) findViewById(R.id.currencyCodeTextView);
			
			// Without an account balance, the currency label falls back to the fixed "NZ$" text;
			// the zero fee created below uses the same fallback.
			if (User.getCurrentUser().getAccountBalance() == null) {
				_currencyCodeTextView.setText("NZ$");
			}
			else {
				_currencyCodeTextView.setText(User.getCurrentUser().getAccountBalance().getLocalCurrencyCode());
			}
			
			_dollarsPicker = (CustomPicker) findViewById(R.id.dollarsPicker);
			_dollarsPicker.setPickerValues(1, 99, false, false);
			_dollarsPicker.addCustomPickerListener(this);
			
			_centsPicker = (CustomPicker) findViewById(R.id.centsPicker);
			_centsPicker.setPickerValues(10, 99, true, true);
			// The dollars picker is added as a listener of the cents picker, so it is also
			// notified of cent changes, and this activity listens to both.
			_centsPicker.addCustomPickerListener(_dollarsPicker);
			_centsPicker.addCustomPickerListener(this);
			
			// Set properties.
			_expiryTimeValueTextView = (TextView) findViewById(R.id.expiryTimeValueTextView);
			
			((TextView) findViewById(R.id.parkNameHeaderTextView)).setText(String.format("%s Name:", User.getCurrentUser().getCurrentTempPayment().getParkType(true)));
			((TextView) findViewById(R.id.parkNameValueTextView)).setText(User.getCurrentUser().getCurrentTempPayment().getBayName());
			_zoneHeaderTextView = (TextView) findViewById(R.id.zoneHeaderTextView);
			_zoneValueTextView = (TextView) findViewById(R.id.zoneValueTextView);
			((TextView) findViewById(R.id.vehicleValueTextView)).setText(User.getCurrentUser().getCurrentTempPayment().getVehicle().getLicensePlate());	
			_parkingTimeZoneRatesTextView = (TextView) findViewById(R.id.parkingTimeZoneRatesTextView);
			((ScrollView) findViewById(R.id.scrollView1)).setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Lifting a finger anywhere in the scroll view clears the held flag on both
					// pickers, because onPickerValueChanged ignores every change while a picker
					// reports its button as held.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						_dollarsPicker.setButtonIsHeld(false);
						_centsPicker.setButtonIsHeld(false);
					}
					return false;
				}
			});
			_feeTextView = (TextView) findViewById(R.id.feeTextView);
			
			// Get the fees.	
			_feeCharge = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getFeeCharge();
			// A zone without a fee gets a zero fee in the account's currency. Later code can then
			// read _feeCharge.getCharge() directly, and the fee texts stay hidden because the
			// charge is not above zero.
			if (_feeCharge == null) {
				// Create a new zero fee.
				_feeCharge = new SyderiaTimeZoneCharge(User.getCurrentUser().getAccountBalance() == null ? "NZ$" : User.getCurrentUser().getAccountBalance().getLocalCurrencyCode(), 0, SyderiaTimeZoneChargeType.Fee.getId());
			}		
			
			// Create an instance of the payment manager if it hasn't already been created.
			if (PaymentManager.getCurrentInstance() == null) {
				// PaymentManager and QuoteManager are shared static instances; one is created only
				// if none exists yet, and onResume repeats the same check.
				PaymentManager.setCurrentInstance(new PaymentManager(PaySelectCostActivity.this));
			}
			
			// Create an instance of the quote manager if it hasn't already been created.
			if (QuoteManager.getCurrentInstance() == null) {
				QuoteManager.setCurrentInstance(new QuoteManager());
			}
			// Registered here as well as in onResume, so the listener is already in place when the
			// request below is sent.
			QuoteManager.getCurrentInstance().addQuoteManagerListener(this);
			
			// Auto calls calculateQuotes with 0, 0 and 1, while Manual passes the fee-only amount,
			// a 1.0 increment and Constants.DefaultNumberOfQuotes. Each first shows a waiting
			// dialog whose cancel stops the quote manager and re-enables the pickers. With the
			// method None, no request is sent here.
			if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto) {
				showWaitingDialog(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (QuoteManager.getCurrentInstance() != null)
							QuoteManager.getCurrentInstance().stop();
						
						// Enable pickers.
						_centsPicker.setEnabled(true);
						_dollarsPicker.setEnabled(true);
					}
				});
				
				// Start quote requests.
				if (ActivityHelper.hasInternet(PaySelectCostActivity.this) == false) {
					// Without a connection the screen closes before any quote request is made.
					finish();
					return;
				}
				
				QuoteManager.getCurrentInstance().calculateQuotes(0, 0, 1, getString(R.string.ApplicationId));
			}
			else if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Manual) {
				// Show progress dialog.
				showWaitingDialog(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (QuoteManager.getCurrentInstance() != null)
							QuoteManager.getCurrentInstance().stop();
						
						// Enable pickers.
						_centsPicker.setEnabled(true);
						_dollarsPicker.setEnabled(true);
					}
				});
				
				// The pickers are not read here, so the first Manual amount is the fee alone, e.g.
				// 0.50 for a 0.50 fee, and 0 with the substituted zero fee.
				_amountInLocalCurrency = 0 + _feeCharge.getCharge();
				_incrementAmountInLocalCurrency = 1.0;
				
				// start quote requests.
				if (ActivityHelper.hasInternet(PaySelectCostActivity.this) == false) {
					finish();
					return;
				}
				
				QuoteManager.getCurrentInstance().calculateQuotes(_amountInLocalCurrency, _incrementAmountInLocalCurrency, Constants.DefaultNumberOfQuotes, getString(R.string.ApplicationId));
			}
				
			// Default symbol until onGetQuotesFinished takes one from a quote.
			_currencyCode = "$";
			
			// Bind UI.
			bindUI();
			
			// Start ad request if using regged user interface
			_webView = (WebView) findViewById(R.id.webView);

			// Unregistered mode, or ads switched off for the user, skips the ad page; otherwise
			// the ad profile lookup starts now, before any payment is made.
			if (this.getApplicationSettings().getIsUsingUnregisteredUserMode() == true || User.getCurrentUser().getAdServiceEnabled() == false) {
				Log.d("No Ads Enabled", "tick");
				_skipAd = true;
			} else {
				onGetAdImpression();
			}
		}
	}
	
	/**
	 * Handles clicks on the two option buttons. Clicking the method that was already selected
	 * resets it to None. Otherwise the new method is set and, if a matching quote is cached,
	 * stored on the temporary payment at once; if not, onGetQuotesForBay fetches one.
	 */
	protected void paymentMethodChanged(PaymentMethod method) {
		if (method == PaymentMethod.Manual) {
			 if (_lastSelectedMethod != null && _lastSelectedMethod == PaymentMethod.Manual) {
				// Reset the payment method.
				this.getApplicationSettings().setPaymentMethod(PaymentMethod.None);
				bindUI();
			}
			else {
				// Manual reuses the quote cached for the current _amountInLocalCurrency and also
				// records that amount as the payment's cost.
				if (QuoteManager.getCurrentInstance().containsQuote(_amountInLocalCurrency)) {
					this.getApplicationSettings().setPaymentMethod(PaymentMethod.Manual);
					User.getCurrentUser().getCurrentTempPayment().setCostInLocalCurrency(_amountInLocalCurrency);
					User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency));
					bindUI();
				}
				else {
					this.getApplicationSettings().setPaymentMethod(PaymentMethod.Manual);
					// The method is set before fetching because onGetQuotesForBay does nothing
					// while the method is None and picks its request by method.
					onGetQuotesForBay();
				}
			}
		}
		else if (method == PaymentMethod.Auto) {
			if (_lastSelectedMethod != null && _lastSelectedMethod == PaymentMethod.Auto) {
				// Reset the payment method.
				this.getApplicationSettings().setPaymentMethod(PaymentMethod.None);
				bindUI();
			}
			else {
				// Auto uses the separate auto pay quote held by the quote manager, not a quote
				// looked up by amount.
				if (QuoteManager.getCurrentInstance().getAutoPayQuote() != null) {
					this.getApplicationSettings().setPaymentMethod(PaymentMethod.Auto);
					User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getAutoPayQuote());
					bindUI();
				}
				else {
					this.getApplicationSettings().setPaymentMethod(PaymentMethod.Auto);
					onGetQuotesForBay();
				}
			}
		}
		
		// Remembered and saved on every path, including resets to None, so the next click toggles
		// correctly and the choice is stored in the application settings.
		_lastSelectedMethod = this.getApplicationSettings().getPaymentMethod();
		this.getApplicationSettings().save(PaySelectCostActivity.this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The payment listener is added only here, so payment callbacks reach this screen between
		// onResume and onPause. bindUI reruns, and it also closes the screen if the temporary
		// payment has been cleared in the meantime.
		if (_canContinue)
		{
			// Create an instance of the payment manager if it hasn't already been created.
			if (PaymentManager.getCurrentInstance() == null) {
				PaymentManager.setCurrentInstance(new PaymentManager(PaySelectCostActivity.this));
			}
			PaymentManager.getCurrentInstance().addPaymentManagerListener(this);
			
			// Create an instance of the quote manager if it hasn't already been created.
			if (QuoteManager.getCurrentInstance() == null) {
				QuoteManager.setCurrentInstance(new QuoteManager());
			}
			QuoteManager.getCurrentInstance().addQuoteManagerListener(this);
			
			// Bind UI.
			bindUI();
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("PaySelectCostActivity", "onPause");
		
		// Remove the listeners.
		if (QuoteManager.getCurrentInstance() != null)
			QuoteManager.getCurrentInstance().removeQuoteManagerListener(this);
		
		if (PaymentManager.getCurrentInstance() != null)
			PaymentManager.getCurrentInstance().removePaymentManagerListener(this);
		
		// The ad listener is removed unconditionally, whether or not onGetAdImpression registered
		// it.
		GetAdAccountUserProfileManager.getCurrentInstance().removeGetAdAccountUserProfileManagerListener(this);
		
		// Quotes and the temporary payment's quote are cleared only when the screen is really
		// closing, so a pause for the next payment screen keeps the cached quotes for when the
		// user returns.
		if (this.isFinishing()) {
			// Clear any quotes.
			if (Config.DISPLAY_DEBUG_MESSAGES)
				Log.d("PaySelectCostActivity", "clear quotes");
			
			if (QuoteManager.getCurrentInstance() != null)
				QuoteManager.getCurrentInstance().clearQuotes();
			
			if (User.getCurrentUser() != null && User.getCurrentUser().getCurrentTempPayment() != null)
				User.getCurrentUser().getCurrentTempPayment().setQuote(null);
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Pass a close result on to the caller.
		if (resultCode == Constants.CompletedTaskRequestCode) {
			// Both following screens are started with CompletedTaskRequestCode. When one returns
			// that code, this screen closes with the same code so its caller can close as well.
			setResult(Constants.CompletedTaskRequestCode);
			finish();
		}
	}

	@Override
	public void onBackPressed()  
	{
		// While the ad page is on screen the back key is ignored; the page ends through its own
		// navigation or through the success dialog.
		if (_webView.getVisibility() == View.VISIBLE)
			return;
		
		super.onBackPressed();
	}
	
	// Custom picker
	@Override
	public void onPickerValueChanged(CustomPicker customPicker) {
		// Reacts only when the changed picker's button is not held. The amount is dollars plus
		// cents/100 plus fee, rounded to cents: 5 dollars, 30 cents and a 0.50 fee give 5.80,
		// times 100 is 580, rounded and divided back to 5.8. The rounding drops floating-point
		// residue, so equal totals give equal lookup keys.
		if (customPicker.getButtonIsHeld() == false) {
			// Determine the amount in local currency.
			_amountInLocalCurrency = Math.round((_dollarsPicker.getValue() + ((double) _centsPicker.getValue())/100 + _feeCharge.getCharge()) * 100) / 100.0;
			if (Config.DISPLAY_DEBUG_MESSAGES)
				Log.d("Amount in local currency", String.valueOf(_amountInLocalCurrency));
			
			if (customPicker.equals(_dollarsPicker)) {
				// With both pickers at zero the amount becomes the fee alone, or 0 without a fee;
				// a cached quote for it is used if present, otherwise one is fetched.
				if (_dollarsPicker.getValue() == 0 && _centsPicker.getValue() == 0) {
					_amountInLocalCurrency = (_feeCharge != null && _feeCharge.getCharge() > 0) ? _feeCharge.getCharge() : 0;
					
					if (QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency) != null) {
						User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency));
						bindUI();
						return;
					}
					
					onGetQuotesForBay();
					return;
				}
				
				// Determine the increment step.
				_incrementAmountInLocalCurrency = (customPicker.getDirection() == CustomPicker.INCREMENT) ? 1.0 : -1.0;
				
				// A cached quote for the new amount avoids a network request. Otherwise
				// onGetQuotesForBay requests quotes with this amount and the step just set.
				if (QuoteManager.getCurrentInstance().containsQuote(_amountInLocalCurrency)) {
					User.getCurrentUser().getCurrentTempPayment().setCostInLocalCurrency(_amountInLocalCurrency);
					User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency));
					bindUI();
					return;
				}
						
				onGetQuotesForBay();
			}
			else {
				// Determine the increment step.
				_incrementAmountInLocalCurrency = (customPicker.getDirection() == CustomPicker.INCREMENT) ? 0.10 : -0.10;
				
				// Cent changes use a 0.10 step. For example, moving up from 5.70 to 5.80 with
				// nothing cached requests quotes from 5.80 with +0.10.
				if (QuoteManager.getCurrentInstance().containsQuote(_amountInLocalCurrency)) {
					User.getCurrentUser().getCurrentTempPayment().setCostInLocalCurrency(_amountInLocalCurrency);
					User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency));
					bindUI();
					return;
				}
						
				onGetQuotesForBay();
			}
		}
	}
	
	// Payment manager
	@Override
	public void onSuccessfulPayment(PaymentManager result) {
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		// The header moves to the next progress image. Without an ad, the success dialog shows at
		// once. Otherwise the web view is revealed and its startCountDown script called. If the
		// page has not answered yet, a waiting dialog stays up, and cancelling it asks whether to
		// skip the offer.
		getHeaderView().showProgressImageView(R.drawable.progress_5);

		if (_skipAd) {
			Log.d("No Ad", "tick");
			showSuccessfulPaymentDialog(false);
		} else {
			if (_hasGottenAdResponse == false) {
				Log.d("No Response", "tick");
				showWaitingDialog(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						final CustomDialog customDialog = new CustomDialog(PaySelectCostActivity.this, "Skip Reward?");
						customDialog.showIcon(R.drawable.warn_icon);
						customDialog.showTextView("Are you sure you want to skip the offer?\n\nNOTE: You can disable offers from the Settings screen under My Offers on the main menu.");
						customDialog.setPrimaryButton("Yes", new OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	customDialog.dismiss();
			                	GetAdAccountUserProfileManager.getCurrentInstance().stop();
			                	showSuccessfulPaymentDialog(false);
			                }
			            });
						// "No" only closes the question and leaves the ad page showing; "Yes"
						// above stops the ad lookup and shows the plain success dialog.
						customDialog.showSecondaryButton("No", null);
			    		customDialog.show();
					}
				});
			}

			_webView.setVisibility(View.VISIBLE);
			_webView.loadUrl("javascript:startCountDown()");
		}
	}

	@Override
	public void onFailedPaymentWithInsufficientCredit(PaymentManager result) {
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		
		showInsufficientSyderiaCreditDialog();
	}
	
	@Override
	public void onFailedPaymentWithConflictingCurrency(PaymentManager result) {
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		
		String title = "Oops";
		String message = String.format("Your current currency does not match the required currency for this %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false));
		String buttonText = "Ok";
		int imageResourceId = R.drawable.fail_icon;
		
		ActivityHelper.displayCustomDialog(PaySelectCostActivity.this, title, message, buttonText, imageResourceId);
	}

	@Override
	public void onFailedPayment(PaymentManager result) {
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		
		String title = "Oops";
		String message = "Your payment could not be processed right now. Please try again.";
		String buttonText = "Ok";
		int imageResourceId = R.drawable.fail_icon;
		
		ActivityHelper.displayCustomDialog(PaySelectCostActivity.this, title, message, buttonText, imageResourceId);
	}
	
	// QuoteManagerListener
	@Override
	public void onGetQuotesFinished(QuoteManager result) {
		// Dismiss any waiting dialog.
		dismissWaitingDialog();
		
		// Enable pickers.
		_centsPicker.setEnabled(true);
		// The pickers were disabled by onGetQuotesForBay while the request ran.
		_dollarsPicker.setEnabled(true);
		
		// set the current quote.
		if (this.getApplicationSettings().getPaymentMethod() == PaymentMethod.Auto && QuoteManager.getCurrentInstance().getAutoPayQuote() != null)
			User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getAutoPayQuote());
		else
			User.getCurrentUser().getCurrentTempPayment().setQuote(QuoteManager.getCurrentInstance().getQuote(_amountInLocalCurrency));
		
		// Set the currency code.
		_currencyCode = (User.getCurrentUser().getCurrentTempPayment().getQuote() != null && User.getCurrentUser().getCurrentTempPayment().getQuote().getCurrencyCode() != null && !User.getCurrentUser().getCurrentTempPayment().getQuote().getCurrencyCode().isEmpty()) ? User.getCurrentUser().getCurrentTempPayment().getQuote().getCurrencyCode() : "$";
		// The quote set just above is the auto pay quote when Auto is selected and one exists;
		// otherwise it is the quote cached for the current amount, which may be null. The label
		// then uses that quote's currency code, or "$" when there is no quote or its code is null
		// or empty.
		_currencyCodeTextView.setText(_currencyCode);
		
		// Bind UI.
		bindUI();
	}
	
	// Auto Ad
	@Override
	public void onSuccessfulResult(GetAdAccountUserProfileManager result) 
	{
		// An enabled profile with a non-empty impression URL loads the ad page into the still
		// hidden web view. Any other answer marks the ad as skipped. If the payment already
		// succeeded and the page is showing, the waiting dialog is replaced by the success dialog.
		if (result.getResult().getUserProfile() != null && result.getResult().getUserProfile().getIsEnabled() && result.getResult().getUserProfile().getUserProfileImpressionUrl() != null && !result.getResult().getUserProfile().getUserProfileImpressionUrl().isEmpty()) {
			loadWebPage();
			return;
		}

		// Failed one way or another
		_skipAd = true;

		// If we got here too late, the payment complete dialog needs to close
		if (_webView.getVisibility() == View.VISIBLE) {
			dismissWaitingDialog();
			showSuccessfulPaymentDialog(false);
		}

	}

	@Override
	public void onFailedResult(GetAdAccountUserProfileManager result) 
	{
		Log.d("Failed Result", "tick");

		// Display normal confirmation dialog
		_skipAd = true;
		// Recording the response keeps onSuccessfulPayment from opening a waiting dialog for a
		// page that will never load.
		_hasGottenAdResponse = true;

		if (_webView.getVisibility() == View.VISIBLE) {
			dismissWaitingDialog();
			showSuccessfulPaymentDialog(false);
		}
	}
	
	// PRIVATE METHODS
	private void bindUI() {		
		// if there isn't a current payment then return.
		if (User.getCurrentUser().getCurrentTempPayment() == null) {
			// With no temporary payment, the screen closes, returning CompletedTaskRequestCode if
			// a payment already went through so the caller closes too.
			if (User.getCurrentUser().getLastSuccessfulPayment() != null) {
				setResult(Constants.CompletedTaskRequestCode);
			}
			finish();
			return;
		}
		
		// Auto hides the pickers and option descriptions, shows the stop-your-session reminder,
		// ticks the auto box, and sets the payment type to Auto and the header button to "Start".
		// Manual shows the pickers with "Next". None hides the main section and shows both option
		// descriptions.
		if (this.getApplicationSettings().getPaymentMethod() == PaymentMethod.Auto) {
			_mainLinearLayout.setVisibility(View.VISIBLE);
			_costPickerLinearLayout.setVisibility(View.GONE);
			_currencyCodeTextView.setVisibility(View.GONE);
			_dollarsPicker.setVisibility(View.GONE);
			_centsPicker.setVisibility(View.GONE);
			_optionsDescriptionLinearLayout.setVisibility(View.GONE);
			
			_autoPayHelpLinearLayout.setVisibility(View.VISIBLE);
			_autoPayHelpTextView.setText("You must remember to stop your session once you leave your " + User.getCurrentUser().getCurrentTempPayment().getParkType(false) + ".");
			
			((TextView) findViewById(R.id.saveMoneyTextView2)).setText(Html.fromHtml("<b>Save money</b> by paying only for the time you use."));
			
			Drawable d1 = getResources().getDrawable(R.drawable.check_box);
	        _manualButton.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
	        
	        Drawable d2 = getResources().getDrawable(R.drawable.check_box_selected);
	        _autoButton.setCompoundDrawablesWithIntrinsicBounds(d2, null, null, null);
	        
	        // Set payment type.
	        if (User.getCurrentUser() != null && User.getCurrentUser().getCurrentTempPayment() != null)
				User.getCurrentUser().getCurrentTempPayment().setPaymentType(Payment.PaymentType.Auto);
	        
	        getHeaderView().showButton("Start", onButtonClicked());
		}
		else if (this.getApplicationSettings().getPaymentMethod() == PaymentMethod.Manual) {
			_mainLinearLayout.setVisibility(View.VISIBLE);
			_costPickerLinearLayout.setVisibility(View.VISIBLE);
			_currencyCodeTextView.setVisibility(View.VISIBLE);
			_dollarsPicker.setVisibility(View.VISIBLE);
			_centsPicker.setVisibility(View.VISIBLE);
			_optionsDescriptionLinearLayout.setVisibility(View.GONE);
			
			_autoPayHelpLinearLayout.setVisibility(View.GONE);
			
			Drawable d1 = getResources().getDrawable(R.drawable.check_box_selected);			
	        _manualButton.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
	        
	        Drawable d2 = getResources().getDrawable(R.drawable.check_box);
	        _autoButton.setCompoundDrawablesWithIntrinsicBounds(d2, null, null, null);
	        
	        // Set payment type.
	        if (User.getCurrentUser() != null && User.getCurrentUser().getCurrentTempPayment() != null)
				User.getCurrentUser().getCurrentTempPayment().setPaymentType(Payment.PaymentType.Manual);
	        
	        getHeaderView().showButton("Next", onButtonClicked());
		}
		else {
			_mainLinearLayout.setVisibility(View.GONE);
			
			Drawable d3 = getResources().getDrawable(R.drawable.check_box);
	        _autoButton.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
	        _manualButton.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
			
			_autoPayHelpLinearLayout.setVisibility(View.GONE);
			
			_optionsDescriptionLinearLayout.setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.autoHeaderTextView)).setText(Html.fromHtml("<b>Pay per minute</b>"));
			((TextView) findViewById(R.id.manualHeaderTextView)).setText(Html.fromHtml("<b>Fixed amount</b>"));
			((TextView) findViewById(R.id.saveMoneyTextView)).setText(Html.fromHtml("<b>Save money</b> by paying only for the time you use."));
			
			getHeaderView().showButton("Next", onButtonClicked());
		}
		
		// set the properties.
		if (User.getCurrentUser().getCurrentTempPayment().getQuote() != null) {
			// The expiry is shown only for a quote ending after it starts. When a previous payment
			// exists, the quote must also fit a top-up of its minutes and end later than that
			// payment; otherwise "N/A" is shown.
			if ( (User.getCurrentUser().getCurrentTempPayment().getQuote().getExpiryTime().after(User.getCurrentUser().getCurrentTempPayment().getQuote().getStartTime()) &&
				 (User.getCurrentUser().getLastSuccessfulPayment() == null || 
				 (User.getCurrentUser().getLastSuccessfulPayment() != null && User.getCurrentUser().getLastSuccessfulPayment().canTopUp(User.getCurrentUser().getCurrentTempPayment().getQuote().getMinutesToPurchase()) 
						 && User.getCurrentUser().getCurrentTempPayment().getQuote().getExpiryTime().after(User.getCurrentUser().getLastSuccessfulPayment().getExpiresOn())
						 )
				 ))) 
			{
				this._expiryTimeValueTextView.setText(Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getCurrentTempPayment().getQuote().getExpiryTime(), "N/A"));
			}
			else
				this._expiryTimeValueTextView.setText("N/A");
		}
		else
			this._expiryTimeValueTextView.setText("N/A");
		_autoPayLinearLayout.invalidate();
		
		// Get the charges
		SyderiaTimeZoneCharge charge = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getCharge();
		
		// Display fee
		if (_feeCharge != null && _feeCharge.getCharge() > 0) {
			_feeTextView.setVisibility(View.VISIBLE);
			// For example, "$" and a 0.5 fee give "an additional $0.50 transaction fee applies".
			_feeTextView.setText(String.format("an additional %s%.2f transaction fee applies", _currencyCode, _feeCharge.getCharge()));
		}
		else
			_feeTextView.setVisibility(View.GONE);

		if (charge != null) {
			String rates;
			
			// Computed rates text: currency "$" and charge 2.5 give "$2.50", with "/" and the
			// charge type's symbol appended when the type is set.
			if (charge.getChargeType() == null)
				rates = String.format("%s%1.2f", charge.getCurrencyCode(), charge.getCharge());
			else 
				rates = String.format("%s%1.2f/%s", charge.getCurrencyCode(), charge.getCharge(), charge.getChargeType().getSymbol());
			
			_zoneValueTextView.setText(User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getName());
			
			// A non-empty zone description is shown instead of the computed rates text; the fee
			// line is appended in small type whenever the fee is above zero.
			if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription() != null && !(User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription() == null || User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription().isEmpty())) {
				if (_feeCharge != null && _feeCharge.getCharge() > 0) {
					_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
							"<b>Tariff</b><br>" +
							User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription() 
							+ "<br><br><small>an additional " + 
							_currencyCode + String.format("%.2f", _feeCharge.getCharge()) + " transaction fee applies</small>"));
				}else {
					_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
							"<b>Tariff</b><br>" +
							User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription()));
					
				}
			} else if (_feeCharge != null && _feeCharge.getCharge() > 0) {
				_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
						"<b>Tariff</b><br>" +
						rates + "<br><br><small>an additional " + 
						_currencyCode + String.format("%.2f", _feeCharge.getCharge()) + " transaction fee applies</small>"));
			} else {
				_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
						"<b>Tariff</b><br>" 
						+ rates
						));
			}
		}
		else {
			// Without a zone charge, the zone rows are hidden and the text comes from the zone
			// description under a "Rates" heading.
			_zoneHeaderTextView.setVisibility(View.GONE);
			_zoneValueTextView.setVisibility(View.GONE);
			
			if (_feeCharge != null && _feeCharge.getCharge() > 0)
				_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
						"<b>Rates</b><br>" + 
						User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription() + "<br><br><small>an additional " + 
						_currencyCode + String.format("%.2f", _feeCharge.getCharge()) + " transaction fee applies</small>"));
			else
				_parkingTimeZoneRatesTextView.setText(Html.fromHtml(
						"<b>Rates</b><br>" + 
						User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getDescription()));
		}
		
		// Runs last so the disabled check box image replaces whatever auto box image the branches
		// above set.
		if (shouldDisableAutoPay()) {
			Drawable d1 = getResources().getDrawable(R.drawable.check_box_disabled);
	        _autoButton.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
		}
	}
	
	/**
	 * Shared quote refetch. It closes the screen when offline, and does nothing while a request is
	 * running or when no method is selected. Otherwise it shows a cancellable waiting dialog,
	 * disables both pickers, and sends the request for the current method with the same arguments
	 * as onCreate.
	 */
	private void onGetQuotesForBay() {
		if (ActivityHelper.hasInternet(PaySelectCostActivity.this) == false) {
			finish();
			return;
		}
		
		// A running request is left alone; the pickers stay disabled during it, so their values
		// cannot change until it finishes or the dialog is cancelled.
		if (QuoteManager.getCurrentInstance().getIsRunning() == true)
			return;
		
		if (this.getApplicationSettings().getPaymentMethod() != ApplicationSettings.PaymentMethod.None) {
			showWaitingDialog(new OnCancelListener() {									
				@Override
				public void onCancel(DialogInterface dialog) {							
					if (QuoteManager.getCurrentInstance() != null)
						QuoteManager.getCurrentInstance().stop();
					
					// Enable pickers.
					_centsPicker.setEnabled(true);
					_dollarsPicker.setEnabled(true);
				}
			});
			
			// Disable pickers to prevent background task thread confusion
			_centsPicker.setEnabled(false);
			_dollarsPicker.setEnabled(false);
			
			// start quote requests.
			if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto)
				QuoteManager.getCurrentInstance().calculateQuotes(0, 0, 1, getString(R.string.ApplicationId));
			else if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Manual)
				QuoteManager.getCurrentInstance().calculateQuotes(_amountInLocalCurrency, _incrementAmountInLocalCurrency, Constants.DefaultNumberOfQuotes, getString(R.string.ApplicationId));
		}
	}
	
	/**
	 * Asks before leaving the payment; "Yes" closes the screen with CompletedTaskRequestCode, "No"
	 * only dismisses the dialog.
	 */
	private void onCancelButtonClicked() {
		final CustomDialog cancelPaymentDialog = new CustomDialog(PaySelectCostActivity.this, "Cancel Parking Payment");
		cancelPaymentDialog.showIcon(R.drawable.warn_icon);
		cancelPaymentDialog.showTextView("You have not completed your parking payment, are you sure you want to go back?");
		cancelPaymentDialog.setPrimaryButton("Yes", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Dismiss the dialog.
            	cancelPaymentDialog.dismiss();
            	
            	// Set result code
            	setResult(Constants.CompletedTaskRequestCode);
            	
            	finish();
            }
        });
		cancelPaymentDialog.showSecondaryButton("No", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Dismiss the dialog.
            	cancelPaymentDialog.dismiss();
            }
        });
		cancelPaymentDialog.show();
	}
	
	/**
	 * Checks before paying, in order: a method must be chosen, the quote must not be older than
	 * Constants.QuotesTimeOutInMinutes, and the amount must be valid. Auto then pays at once and
	 * Manual moves to the next screen.
	 */
	private void onPayButtonClicked() {
		// get the current date.
		Date currentDate = new Date();
		
		// Check the current payment method.
		if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.None) {
			// Displays message.
			String title = "Oops";
			String message = "Please select a payment option.";
			String buttonText = "Ok";
			int imageResourceId = R.drawable.fail_icon;
			
			ActivityHelper.displayCustomDialog(PaySelectCostActivity.this, title, message, buttonText, imageResourceId);
			return;
		}
		
		// Check if the current quote has expired.
		if (User.getCurrentUser().getCurrentTempPayment() != null && User.getCurrentUser().getCurrentTempPayment().getQuote() != null && 
				(currentDate.getTime()/(1000*60) - User.getCurrentUser().getCurrentTempPayment().getQuote().getCreatedOn().getTime()/(1000*60)) > Constants.QuotesTimeOutInMinutes) {
			// Ages are compared in whole minutes by dividing epoch milliseconds by 60000. A quote
			// made in minute 100 and checked in minute 116 counts as 16 minutes old and is refused
			// if 16 exceeds the timeout.
			onQuotesExpired();
			return;
		}
		
		// Check car park duration for quote.
		if (User.getCurrentUser().getCurrentTempPayment().getQuote() == null || 
				User.getCurrentUser().getCurrentTempPayment().getQuote().getMinutesToPurchase() < 1 ||
				(_amountInLocalCurrency < User.getCurrentUser().getCurrentTempPayment().getQuote().getFeeAmountInLocalCurrency() && this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Manual) ||
				(User.getCurrentUser().getLastSuccessfulPayment() != null && User.getCurrentUser().getLastSuccessfulPayment().canTopUp(User.getCurrentUser().getCurrentTempPayment().getQuote().getMinutesToPurchase()) == false)) {
			
			// Displays message.
			String title = "Oops";
			// Reached when there is no quote, the quote buys under one minute, a Manual amount is
			// below the quote's fee amount, or a previous payment cannot be topped up by the
			// quote's minutes.
			String message = "Please select a valid amount.";
			String buttonText = "Ok";
			int imageResourceId = R.drawable.warn_icon;
			
			ActivityHelper.displayCustomDialog(PaySelectCostActivity.this, title, message, buttonText, imageResourceId);
			return;
		}
		
		if (this.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto) {
			onPayButtonConfirmedClicked();
		} else {
			onNextButtonClicked();
		}
	}
	
	/**
	 * An expired quote ends the whole flow: "Ok" closes with CompletedTaskRequestCode and no fresh
	 * quotes are requested.
	 */
	private void onQuotesExpired() 
	{
		// Create the dialog.
		final CustomDialog customDialog = new CustomDialog(PaySelectCostActivity.this, "Oops");
		customDialog.showIcon(R.drawable.fail_icon);
		customDialog.showTextView("Sorry, your session has expired. Please try again.");
		customDialog.setPrimaryButton("Ok", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	customDialog.dismiss();
            	
            	// Return close result.
            	setResult(Constants.CompletedTaskRequestCode);
            	finish();
            }
        });
		customDialog.show();
	}
	
	/**
	 * Registered users at bays that allow choosing a method go to the method selection screen.
	 * Everyone else goes to a one-off payment page whose URL is built from the quote's encrypted
	 * details, the vehicle's plate and the session id. Both screens are started for a result so
	 * onActivityResult can pass completion back.
	 */
	private void onNextButtonClicked() 
	{
		// redirect to the correct activity.
		if (!getApplicationSettings().getIsUsingUnregisteredUserMode() && User.getCurrentUser().getCurrentTempPayment().getBayDetails().getCanSelectPaymentMethod() == true) {
			startActivityForResult(new Intent(PaySelectCostActivity.this, PaySelectMethodActivity.class), Constants.CompletedTaskRequestCode);
		}
		else {
			// Open the one-off payment page for this bay.
			final String url = Config.getSyderiaPayForBayUrl(User.getCurrentUser().getCurrentTempPayment().getQuote().getEncryptedDetails(), User.getCurrentUser().getCurrentTempPayment().getVehicle().getLicensePlate(), User.getCurrentUser().getCurrentTempPayment().getSessionId());
			
			final Intent customIntent = new Intent(PaySelectCostActivity.this, PayOneOffPaymentActivity.class);
			customIntent.putExtra(PayOneOffPaymentActivity.IntentExtra_Url, url);
			startActivityForResult(customIntent, Constants.CompletedTaskRequestCode);
		}
	}
	
	/**
	 * Auto payment goes straight to the payment manager with the account payment type. The outcome
	 * arrives in one of the PaymentManagerListener callbacks above, and cancelling the waiting
	 * dialog stops the manager.
	 */
	private void onPayButtonConfirmedClicked() {
		// get the current payment.
		Payment currentPayment = User.getCurrentUser().getCurrentTempPayment();
		
		// Show waiting dialog.
        showWaitingDialog(new OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				if (PaymentManager.getCurrentInstance() != null)
					PaymentManager.getCurrentInstance().stop();
			}
		});
        
		// Process the payment with the Syderia account.
        PaymentManager.getCurrentInstance().processPayment(currentPayment, PaymentType.Syderia);
	}

	/**
	 * Uses the bay's location, else its region's centre, else null, as the point for the ad
	 * profile lookup; the listener is registered just before the request is sent.
	 */
	private void onGetAdImpression()
	{
		// Get a coordinate to search nearby ads with.
		LatLng currentLocation = null;

		if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation() != null)
			currentLocation = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation();
		else if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion() != null)
			currentLocation = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getCenter();

		GetAdAccountUserProfileManager.getCurrentInstance().addGetAdAccountUserProfileManagerListener(this);
		GetAdAccountUserProfileManager.getCurrentInstance().getAdAccountUserProfile(currentLocation);
	}
	
	/**
	 * "Sign up!" closes this screen with SignUpRequestCode for the caller to handle; "Not now"
	 * only dismisses the dialog.
	 */
	private void onShowSignUpDialog() {
		final CustomDialog customDialog = new CustomDialog(PaySelectCostActivity.this, "Create Syderia Account?");
		customDialog.showIcon(R.drawable.warn_icon);
		customDialog.showTextView("Sign up to enable this option.\n\nWould you like to sign up now?");
		customDialog.setPrimaryButton("Sign up!", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Set a result and then finish.
            	customDialog.dismiss();
				setResult(Constants.SignUpRequestCode);
				finish();
            }
        });
		customDialog.showSecondaryButton("Not now", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	customDialog.dismiss();
            }
        });
		customDialog.show();
	}
	
	/**
	 * "Yes" clears the auto pay quote and opens the account screen with its close-on-result flag,
	 * leaving this screen open beneath it.
	 */
	private void showInsufficientSyderiaCreditDialog() {
		final CustomDialog customDialog = new CustomDialog(PaySelectCostActivity.this, "Oops");
		customDialog.showIcon(R.drawable.warn_icon);
		customDialog.showTextView("Sorry, you do not have enough credit on your account to purchase this parking rate.\n\nWould you like to add credit to your account?");
		customDialog.setPrimaryButton("Yes", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clear any auto pay quote.
            	QuoteManager.getCurrentInstance().clearAutoPayQuote();
            	
            	customDialog.dismiss();
            	
            	// Redirect to my account activity
    			final Intent myAccountIntent = new Intent(PaySelectCostActivity.this, MyAccountActivity.class);
    			myAccountIntent.putExtra(MyAccountActivity.IntentExtra_CloseOnResult, true);
    			startActivity(myAccountIntent);
            }
        });
		customDialog.showSecondaryButton("No", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	customDialog.dismiss();
            }
        });
		
		final double lastSelectedTopUpAmount = this.getApplicationSettings().getLastSelectedTopUpAmount();
		
		// Shown only when a previous top-up amount is saved. For 20 and quote code "$" it reads
		// "Yes, by $20.00", clears the auto pay quote, closes this screen and opens the login URL
		// for that amount with Intent.ACTION_VIEW.
		if (lastSelectedTopUpAmount > 0) {
			customDialog.showTertiaryButton(String.format("Yes, by %s%.2f", User.getCurrentUser().getCurrentTempPayment().getQuote().getCurrencyCode(), lastSelectedTopUpAmount), new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Clear any auto pay quote.
	            	QuoteManager.getCurrentInstance().clearAutoPayQuote();
	            	
	            	final String loginUrl = Config.getSyderiaLoginUrl(lastSelectedTopUpAmount);
	    			final Intent myIntent = new Intent(Intent.ACTION_VIEW);
	    			myIntent.setData(Uri.parse(loginUrl));
					finish();
					startActivity(myIntent);
	            }
	        });
		}

		customDialog.show();
	}
	
	
	/**
	 * The expiry comes from the last successful payment's quote, not from the temporary payment.
	 * For a plain Auto payment the text is "Your payment has been accepted.", then the expiry
	 * line, then the stop-your-session reminder; offerAdded inserts the My Offers sentence after
	 * "accepted".
	 */
	private void showSuccessfulPaymentDialog(boolean offerAdded) {
		String title = "Success";
		String buttonText = "Ok";
		int imageResourceId = R.drawable.success_icon;
		
		String addendum = "";
		
		// create variable to store the message.
		String message;
		
		// create the message.
		if (this.getApplicationSettings().getPaymentMethod() == PaymentMethod.Auto)
		{
			addendum = "\n\nDon't forget to stop your session.";
		}
		
		message = String.format("Your payment has been accepted%s.\n\nExpires: %s.%s", offerAdded ? " and your offer has been added to My Offers.\n\nYou can access My Offers from the main menu" : "", Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getQuote().getExpiryTime(), ""), addendum);
		
		final CustomDialog customDialog = new CustomDialog(PaySelectCostActivity.this, title);
		customDialog.showIcon(imageResourceId);
		customDialog.showTextView(message);
		customDialog.setPrimaryButton(buttonText, new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Dismiss the dialog.
            	customDialog.dismiss();
            	
            	// Perform a close result.
            	setResult(Constants.CompletedTaskRequestCode);
        		finish();
            }
        });
		customDialog.setOnKeyListener(new OnKeyListener() { 
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for every key means the dialog consumes all keys; only back
                // closes it, with the same result as "Ok".
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	customDialog.dismiss();
                	
                	// Perform a close result.
                	setResult(Constants.CompletedTaskRequestCode);
            		finish();
                }
                return true;
            }
        });
		customDialog.show();
	}

	/**
	 * Loads the ad profile page with JavaScript enabled, while the client below follows its
	 * navigation. The impression URL comes from the ad manager's last result, which
	 * onSuccessfulResult checked to be non-empty before calling this.
	 */
	private void loadWebPage()
	{
		_webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		_webView.setWebViewClient(new WebViewClient()
		{
			// Remembers across navigations that an impression URL was seen, so a later unexpected
			// URL shows the offer-added dialog.
			private boolean _hasAddedOffer;

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// An SSL error only sets the flag, so a payment that succeeds later goes straight
				// to the plain success dialog.
				_skipAd = true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// If payment has already revealed the page, the waiting dialog is removed; if not,
				// the page's stopCountDown script is called, and onSuccessfulPayment calls
				// startCountDown once the payment succeeds.
				_hasGottenAdResponse = true;

				if (_webView.getVisibility() == View.VISIBLE) {
					// We can get the dialog immediately and start the countdown
					dismissWaitingDialog();
				} else {
					// Stop the countdown while we dismiss the waiting dialog
					_webView.loadUrl("javascript:stopCountDown()");
				}

				Log.d("Page loaded", url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("Page to load", url);

				// While the page is visible, each navigation replaces the waiting dialog with one
				// whose cancel stops the ad manager.
				if (_webView.getVisibility() == View.VISIBLE) {
					// stop waiting and wait anyway
					dismissWaitingDialog();
					showWaitingDialog(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							GetAdAccountUserProfileManager.getCurrentInstance().stop();
						}
					});
				}

				// An impression URL means the offer was added, and the page is hidden. URLs
				// containing "UserProfile/", or "facebook" in any case, load normally. Any other
				// URL ends the ad: the offer-added dialog if an offer was seen, the plain dialog
				// if the page is showing, or a skip flag if payment has not happened yet.
				if (url.contains("ActionCampaignImpression")) {
					// Offer added successfully
					_hasAddedOffer = true;
					// Once hidden, back works again and later callbacks take their not-visible
					// branches.
					_webView.setVisibility(View.INVISIBLE);
				} else if (url.contains("UserProfile/") || url.toLowerCase().contains("facebook")) {
					super.onPageStarted(view, url, favicon);
				} else {
					// The URL we were supposed to show was blocked or failed loading before this handler was applied
					// Just show the normal confirmation dialog unless we know we have an offer already
					if (_hasAddedOffer) {
						// Offer was added. We know this, so we should show offer added instead
						showSuccessfulPaymentDialog(true); // Shows an offer has been added
					} else if (_webView.getVisibility() == View.VISIBLE) {
						// Need to show *something*
						showSuccessfulPaymentDialog(false);
					} else {
						// Almost done
						_skipAd = true;
					}
				}
			}
		});

		String userProfileWebViewUrl = GetAdAccountUserProfileManager.getCurrentInstance().getResult().getUserProfile().getUserProfileImpressionUrl();
		_webView.loadUrl(userProfileWebViewUrl);
	}

	/**
	 * Auto is off for any top-up, when the zone forbids it, for unregistered users, or when the
	 * bay does not allow choosing a payment method or using the Syderia account.
	 */
	private boolean shouldDisableAutoPay() {
		// Evaluated afresh on each call, from onCreate and at the end of bindUI, so both the
		// forced Manual choice and the disabled icon follow the current user and bay data.
		return User.getCurrentUser().getLastSuccessfulPayment() != null || !User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayParkingTimeZone().getAllowAutoPay() || this.getApplicationSettings().getIsUsingUnregisteredUserMode() || !User.getCurrentUser().getCurrentTempPayment().getBayDetails().getCanSelectPaymentMethod() || !User.getCurrentUser().getCurrentTempPayment().getBayDetails().getCanSelectSyderiaAccount();
	}
}
