/*
 * Shows the URL passed in the intent in a JavaScript-enabled web view with no header, and treats
 * the navigation as a small flow. Each page start shows a waiting dialog, which the page finish
 * dismisses. Impression pages are hidden and mark an offer as added, profile and Facebook pages
 * load normally, and any other URL ends the screen, after a success dialog when an offer was added
 * or the back button is disabled. The DisableBackButton extra also blocks the back key and removes
 * the Close menu item.
 */
package com.elvaria.viewcontrollers;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;
import com.syderia.viewcontrollers.BaseActivity;
import com.syderia.viewmodel.CustomDialog;

public class NoHeaderWebViewActivity extends BaseActivity {
	public static String IntentExtra_Url= "com.syderia.viewcontrollers.WebViewActivity.Url";
	public static final String IntentExtra_DisableBackButton = "com.syderia.viewcontrollers.WebViewActivity.DisableBackButton";

	private WebView _webView;
	private String _url;

	private enum MenuOptions {
		Close(0);

		private final int _index;

		private MenuOptions(int index) {
			_index = index;
		}

		public int getIndex() {
			return _index;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.no_header_web_view);

		if (_canContinue == true) {
			_url = getIntent().getStringExtra(IntentExtra_Url);

			// A missing or empty URL closes the screen at once, before the web view is set up.
			if (_url == null || _url.isEmpty() == true) {
				Log.d("No URL", "tick");
				finish();
			}
			else {
				loadWebPage();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		dismissWaitingDialog();
	}

	@Override
	public void onBackPressed() {
		// With the extra set, back is ignored; otherwise it steps back through the web history
		// before leaving.
		if (getIntent().getBooleanExtra(IntentExtra_DisableBackButton, false) == false) {
			if (_webView.canGoBack() == true) {
				_webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (getIntent().getBooleanExtra(IntentExtra_DisableBackButton, false) == false) {
			menu.add(0, MenuOptions.Close.getIndex(), 0, "Close")
				.setIcon(R.drawable.ic_menu_close_clear_cancel);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Close calls the base back handling directly, which skips both the web history and the
		// disable check.
		if (item.getItemId() == MenuOptions.Close.getIndex()) {
			super.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	private void loadWebPage() {
		_webView = (WebView)findViewById(R.id.webView);

		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient() {
			// Set once an impression URL starts and never reset, so it lasts for the life of this
			// web view.
			private boolean _hasAddedOffer;

			@Override
		    public void onPageFinished(WebView view, String url) {
				dismissWaitingDialog();

				Log.d("Page loaded", url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("Page to load", url);

				// Dismissing first keeps at most one waiting dialog across redirects; cancelling
				// calls the profile manager's stop, which does not touch the page load.
				dismissWaitingDialog();

				showWaitingDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						GetAdAccountUserProfileManager.getCurrentInstance().stop();
					}
				});

				// Matches the substring anywhere in the URL; the view then stays invisible, since
				// no code here shows it again.
				if (url.contains("ActionCampaignImpression") == true) {
					_hasAddedOffer = true;

					_webView.setVisibility(View.INVISIBLE);
				}
				else if (url.contains("UserProfile/") || url.toLowerCase().contains("facebook")) {
					super.onPageStarted(view, url, favicon);
				}
				else {
					// Any URL outside those patterns ends the flow; for example, an impression
					// page followed by such a URL shows the success dialog with the My Offers
					// sentence.
					if (_hasAddedOffer == true) {
						showSuccessfulPaymentDialog(true);
					}
					else if (getIntent().getBooleanExtra(IntentExtra_DisableBackButton, false) == true) {
						showSuccessfulPaymentDialog(false);
					}
					else {
						finish();
					}
				}
			}
		});

		_webView.loadUrl(_url);
	}

	private void showSuccessfulPaymentDialog(boolean hasAddedOffer) {
		final CustomDialog dialog = new CustomDialog(this, "Success");
		dialog.showIcon(R.drawable.success_icon);

		// Needs a last successful payment with a quote on the current user; the expiry falls back
		// to an empty string, and the session reminder is added only for the Auto payment method.
		String message = String.format("Your payment has been accepted%s.\n\nExpires: %s.%s",
				hasAddedOffer == true ? " and your offer has been added to My Offers.\n\nYou can access My Offers from the main menu" : "",
				Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getQuote().getExpiryTime(), ""),
				ApplicationSettings.getApplicationSettings().getPaymentMethod() == ApplicationSettings.PaymentMethod.Auto ? "\n\nDon't forget to stop your session." : "");

		dialog.showTextView(message);

		dialog.setPrimaryButton("Ok", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setResult(Constants.CompletedTaskRequestCode);
				finish();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					setResult(Constants.CompletedTaskRequestCode);
					finish();
				}

				// Returning true consumes every key, so only back or Ok closes the dialog, and
				// both set the same result before finishing.
				return true;
			}
		});

		dialog.show();
	}
}
