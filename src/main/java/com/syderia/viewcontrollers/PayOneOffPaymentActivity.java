/*
 * Shows a card payment page in a WebView and waits for the server to redirect to a URL holding
 * "success=True" or "success=False". Each page load shows a cancellable waiting dialog, and a flag
 * records a user cancel so the finish callback is ignored. On success it marks the temp payment
 * processed, starts parking alerts, clears the expiry notification and returns
 * CompletedTaskRequestCode to the caller. On failure it finishes without setting a result.
 */
package com.syderia.viewcontrollers;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.ParkingAlertManager;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;

public class PayOneOffPaymentActivity extends BaseActivity implements IHeaderViewControl {
	
	/**
	 * Key for the intent extra holding the payment page URL that onCreate loads.
	 */
	public static String IntentExtra_Url = "com.syderia.viewcontrollers.WebViewActivity.Url";
	private WebView _browser;
	/**
	 * True after a user cancel or when finishing, so onPageFinished does not treat a half-loaded
	 * page as a result; each new page start sets it back to false.
	 */
	private boolean _cancelledPageLoad;
	
	@Override
	public void initializeHeaderView() {
		getHeaderView().showTitle(getHeaderTitle())
			.showProgressImageView(getProgressImageViewDrawableId());
	}

	@Override
	public String getHeaderTitle() {
		return "Credit Card Details";
	}

	@Override
	public String getButtonTitle() {
		return null;
	}

	@Override
	public View.OnClickListener onButtonClicked() {
		return null;
	}

	@Override
	public String getAccountBalanceText() {
		return null;
	}
	
	@Override
	public int getProgressImageViewDrawableId() {
		return R.drawable.progress_4;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_canContinue) {
    		setContentView(R.layout.pay_one_off_payment);
    		initializeHeaderView();
    		// The first dialog's cancel does nothing; stopping the load is only wired in
    		// onPageStarted, and that applies only when no dialog is already showing.
    		showWaitingDialog(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
    		_browser = (WebView) findViewById(R.id.webView);
    		_browser.getSettings().setJavaScriptEnabled(true);
    		_browser.getSettings().setUseWideViewPort(true);
    		// The initial scale is a percentage, so 10 starts zoomed far out and the wide viewport
    		// setting lets the page lay out at its own width.
    		_browser.setInitialScale(10);
    		_browser.setWebViewClient(new WebViewClient()	{	
    	        @Override
    	        public void onPageFinished(WebView view, final String url) {
    	        	dismissWaitingDialog();
    	        	if (_cancelledPageLoad) {
    	        		// do nothing..
    	        	}
    	        	else if (url.contains("success=False")) {
    					_browser.setVisibility(View.INVISIBLE);
    					onFailedPayment();        	        		
    	        	}
	        		else if (url.contains("success=True")) {
    					_browser.setVisibility(View.INVISIBLE);
	        			onSuccessfulPayment();
    	        	}
    	        }
    	        
    	        @Override
    	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	        	super.onPageStarted(view, url, favicon);
    	        	_cancelledPageLoad = false;
    	        	// Skips creating a dialog if one is already up, for example the one from
    	        	// onCreate on the first load.
    	        	if (!isWaitingDialogShowing()) {
    	        		showWaitingDialog(new DialogInterface.OnCancelListener() {	
    		    			@Override
    		    			public void onCancel(DialogInterface dialog) {
    		    				if (_browser != null) {
    		    					_browser.stopLoading();
    		    					_cancelledPageLoad = true;
    		    				}
    		    			}
    		    		});
    	        	}
    	        }
    	    });
    		_browser.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					final CustomDialog customDialog = new CustomDialog(PayOneOffPaymentActivity.this, "Oops");
					customDialog.showIcon(R.drawable.fail_icon);
					customDialog.showTextView(message);
					customDialog.setPrimaryButton("Ok", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.dismiss();
							result.confirm();
						}
					});
					customDialog.show();
					return true;
				}
			});
    		String urlStr = getIntent().getStringExtra(IntentExtra_Url);
			_browser.loadUrl(urlStr);
        }
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		dismissWaitingDialog();
		// Stopping only when finishing lets a load continue across a temporary pause; the flag
		// keeps the stopped page from being read as a result.
		if (isFinishing() && _browser != null) {
			_browser.stopLoading();
			_cancelledPageLoad = true;
		}
	}
	
	private void onSuccessfulPayment() {
		getHeaderView().showProgressImageView(R.drawable.progress_5);
		// The temp payment is marked processed before the dialog reads getLastSuccessfulPayment
		// for the expiry time.
		User.getCurrentUser().currentTempPaymentProcessedSuccessfully();
		ParkingAlertManager.getCurrentInstance().start();
    	try {
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(Constants.ParkingExpiredNotification);
			final CustomDialog paymentProcessedDialog = new CustomDialog(PayOneOffPaymentActivity.this, "Success");
			paymentProcessedDialog.showIcon(R.drawable.success_icon);
			String didYouKnow = "";
			if (getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto) {
				didYouKnow = "\n\nDon't forget to stop your session.";
			}
			paymentProcessedDialog.showTextView(String.format("Your payment has been accepted.\n\nExpires: %s.%s",  Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getQuote().getExpiryTime(), ""), didYouKnow));
			paymentProcessedDialog.setPrimaryButton("Ok", new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											paymentProcessedDialog.dismiss();
											setResult(Constants.CompletedTaskRequestCode);
											finish();
										}});
			// Back finishes with the completed code just like Ok. Returning true for every key
			// means the dialog consumes all key presses.
			paymentProcessedDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				        if (keyCode == KeyEvent.KEYCODE_BACK) {
				        	paymentProcessedDialog.dismiss();
							setResult(Constants.CompletedTaskRequestCode);
							finish();
				        }
				        return true;
				    }
				});
			paymentProcessedDialog.show();
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onFailedPayment() {
		final CustomDialog customDialog = new CustomDialog(PayOneOffPaymentActivity.this, "Oops");
		customDialog.showIcon(R.drawable.fail_icon);
		customDialog.showTextView("Sorry, your credit card has been declined. Please try again.");
		customDialog.setPrimaryButton("Ok", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// Finishes without setResult, so the caller receives none of the completion codes.
				finish();
			}});
		customDialog.show();
	}
}
