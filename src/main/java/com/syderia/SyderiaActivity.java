/*
 * Runs the login screen: it loads stored settings, builds the form, header and an embedded web
 * view, then tries to log in again with saved credentials. Password, external-provider and
 * temporary-account logins all end in an Authorize request run by the task kept in _worker, and
 * onPostExecute turns its answer into a dialog, the sign-up web page, or onSuccessfulLogin. The
 * credential fields are set before each request and read again when the answer arrives, to decide
 * whether saved data is wiped and what gets stored. A successful login sets the current User and
 * starts the main menu for a result; coming back from it resets the password box. The
 * temporary-account and reset-password managers report back through their listener methods, each
 * of which first dismisses the waiting dialog.
 */
package com.syderia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syderia.model.ApplicationSettings;
import com.syderia.model.CreateTemporaryAccountManager;
import com.syderia.model.CreateTemporaryAccountManagerListener;
import com.syderia.model.ResetPasswordManager;
import com.syderia.model.ResetPasswordManagerListener;
import com.syderia.model.User;
import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.model.web.AuthorizeQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewcontrollers.ActivityHelper;
import com.syderia.viewcontrollers.BaseActivity;
import com.syderia.viewcontrollers.MainMenuActivity;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

public class SyderiaActivity extends BaseActivity implements 
												 QueryServerAsyncTaskNotificationListener<AuthorizeJsonResult>,
												 CreateTemporaryAccountManagerListener,
												 ResetPasswordManagerListener,
												 IHeaderViewControl
												 {

	/**
	 * Bound only in dev configurations by bindDebugViews and null otherwise, which is why both
	 * login paths check it for null before reading it.
	 */
	private EditText _ipAddressEditText;
	private EditText _passwordEditText;
    private EditText _emailEditText;
    /**
     * The Authorize task now in flight. It is set when a request starts and cleared when its wait
     * is cancelled or its result is handled, so onPostExecute can tell a current result from a
     * stale one.
     */
    private AuthorizeQueryServerAsyncTask _worker; 
    /**
     * Credentials of the latest password login. They are kept because the answer arrives
     * asynchronously and onSuccessfulLogin needs them to compare with, and store into, the saved
     * settings.
     */
    private String _email;
    private String _password;
    /**
     * Set by onLoginWithFacebook and used for the sign-up page URL, the clear-data check and the
     * stored settings.
     */
    private String _externalProviderName;
    private String _externalAuthenticationToken; 
    /**
     * Stays hidden until a page finishes loading; a back press hides it again.
     */
    private WebView _webView;
    
	/**
	 * Answers the base activity with false, since this screen has to run before any user exists.
	 */
	@Override
	protected boolean getShouldFinishIfNoUser() {
		return false;
	}
	
	@Override
	protected boolean getShouldFinishIfNoInternetOrGPS() {
		return false;
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Settings must be loaded first, because bindUI and checkForAutoLogin both read the last
		// successful email and other stored values.
		ApplicationSettings.load(this);        	
        
        bindUI();
        
        cancelExistingNotification();
        
        // Runs last, because an automatic login uses the bound edit texts and the waiting dialog.
        checkForAutoLogin();
    }
    
    @Override
    protected void onPause() 
    {
    		super.onPause();
    		
    		 cancelWaitingDialog();    		
    }
   
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Tests the result code, not the request code. Returning with LoggedOutRequestCode
    	// restores the default password; SignUpRequestCode does the same and also opens the
    	// sign-up page in the browser.
    	if (resultCode == Constants.LoggedOutRequestCode)
    	{
			resetPasswordEditText();
    	}
    	else if (resultCode == Constants.SignUpRequestCode)
    	{
    		resetPasswordEditText();    		
    		onSignupButtonClicked();
    	}
    }    
    
    @Override
    public void onBackPressed() 
    {
    	// A visible sign-up page is closed first, so back only leaves the screen when no page is
    	// shown.
    	if (_webView.getVisibility() == View.VISIBLE)
    	{
    		_webView.setVisibility(View.GONE);
    	}
    	else
    	{
    	super.onBackPressed();
    }
    }  
    
    @Override
    public void onPostExecute(QueryServerAsyncTask<AuthorizeJsonResult> result) {
    	
    	// A log in whose wait was cancelled, perhaps for a newer one, is ignored.
    	if (_worker == result)
    	{
    		dismissWaitingDialog();    		
    		try
    		{
    			_worker = null;
    			// The task has already finished, so get() returns its result at once. An exception
    			// from it falls to the catch and ends in the generic failure dialog.
    			AuthorizeJsonResult authorizeJsonResult = result.get();
    			
    			if (authorizeJsonResult != null)
    			{
    				if (Config.DISPLAY_DEBUG_MESSAGES)
    				{
	    				Log.d("login result", authorizeJsonResult.getJsonString()); 
    				}
	    				
    				// A successful login also needs the "public-user" role; valid credentials
    				// without it get the permissions dialog instead.
    				if (authorizeJsonResult.getSuccess())
    				{
    					if (authorizeJsonResult.hasRole("public-user"))
    					{
    						onSuccessfulLogin(authorizeJsonResult);
    					}
    					else
    					{
    						onFailedPermissionsLogin();
    					}
    					// Returns so the generic failure dialog below is not shown as well.
    					return;
    				}
    				else
    				{
    					if (authorizeJsonResult.getErrorByCode(11030) != null) // ACCOUNT_NOT_ACTIVATED_ERROR_CODE 
    					{
        					ActivityHelper.displayCustomDialog(this, "Oops", "This account has not yet been activated. Please check your email and complete the activation process.", "Ok", R.drawable.fail_icon);    						
    						return;
    					}
    					else
    					{
    						if (authorizeJsonResult.getErrorByCode(11031) != null) // ACCOUNT_LOCKED_ERROR_CODE
    						{
    							ActivityHelper.displayCustomDialog(this, "Oops", "It appears that your account has been locked. Please contact support to get your account enabled.", "Ok", R.drawable.fail_icon);    							
    							return;
    						}
    						else
    						{
        						if (authorizeJsonResult.getErrorByCode(11084) != null) // FACEBOOK_LOGIN_NEEDS_TO_COMPLETE_SIGN_UP_ERROR_CODE
        						{
        							// The external provider's token is valid but no account is
        							// linked yet, so the sign-up page is loaded in the web view
        							// with that token and provider name.
        							loadSignUpPage();
        							return;
        						}
    						
        					if (authorizeJsonResult.getErrorByCode(11086) != null) // FACEBOOK_LOGIN_ATTEMPTED_LINK_MUST_CONFIRM_EMAIL_ERROR_CODE
        					{
            					ActivityHelper.displayCustomDialog(this, "Oops", "An attempt has been made to link this account to an existing account.\n\nPlease check your email to complete the process.", "Ok", R.drawable.fail_icon);    
            					return;
        					}
        					
    						}
    					}
    				}
    			}    			
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		// Reached for a null result, an exception, or a failure whose error code matches none
    		// of the cases above.
    		onFailedLogin();
    	}
    }    
    
    /**
     * The waiting dialog's cancel does nothing, so the page keeps loading; onPageFinished
     * dismisses the dialog and makes the web view visible.
     */
    private void loadSignUpPage()
    {
    	showWaitingDialog(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
    	_webView.loadUrl(Config.getFacebookSignUpUrl(_externalAuthenticationToken, _externalProviderName));
    	ActivityHelper.dismissSoftKeyboard(this, _emailEditText);
    }
    
    @Override
    public String getAccountBalanceText()
    {
    	return null;
    }
    
    @Override
    public String getButtonTitle()
    {
    	return "Log in";
    }
    
    @Override
    public int getProgressImageViewDrawableId()
    {
    	return 0;
    }
    
    @Override
    public String getHeaderTitle()
    {
    	return null; 
    }
    
    @Override
    public void initializeHeaderView()
    {
		// The header shows one "Log in" button, wired through onButtonClicked to
		// onLoginButtonClicked.
		getHeaderView().showButton(getButtonTitle(), onButtonClicked());
    }
    
    private void bindUI() {
        // The layout has to be set before any findViewById call below.
        setContentView(R.layout.login);

        initializeHeaderView();
        
		// Attach UI elements
		
		_emailEditText = (EditText)findViewById(R.id.EmailEditText);
        _emailEditText.setText(Config.getDefaultLoginUsername());        
		_emailEditText.setHintTextColor(Color.LTGRAY);		
        
		_emailEditText.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				
				// Fires only for a hardware or enter key press (IME_NULL with a key-down event).
				// In the email box it points focus-down at the password box and consumes the
				// event.
				if (event != null && (actionId==EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					_emailEditText.setNextFocusDownId(_passwordEditText.getId());
					handled = true;
				}
				return handled;
			}
		});
				
        _passwordEditText = (EditText)findViewById(R.id.PasswordEditText);
		_passwordEditText.setText(Config.getDefaultLoginPassword());            
        _passwordEditText.setHintTextColor(Color.LTGRAY);        
			
        _passwordEditText.setOnEditorActionListener(new OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				
				if (event != null && (actionId==EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {

					// Enter in the password box marks the session as a registered user and saves
					// that before starting the login.
					getApplicationSettings().setIsUsingUnregisteredUserMode(false);	
					getApplicationSettings().save(SyderiaActivity.this);
					
					onLoginButtonClicked();
					
					handled = true;
				}
				return handled;
			}
		});

		bindButton(R.id.SignUpButton, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignupButtonClicked();
			}
		});  
		
		bindButton(R.id.UnregisteredUserLoginButton, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onUnregisteredUserLoginButtonClicked();
			}
		});
		
		bindTextView(R.id.ResetPasswordButton, new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				OnResetPasswordButtonClicked();
			}
		});
		
		bindDebugViews();
		bindVersionTextView();
		
		// When an email was saved by an earlier login, the cursor goes straight to the password
		// box with the keyboard shown.
		if (getApplicationSettings().getLastSuccessfulEmail() != null)
		{
			ActivityHelper.focusAndShowSoftKeyboard(getWindow(), _passwordEditText);
		}
				
		_webView = (WebView)findViewById(R.id.webView);				

		// JavaScript is enabled for the sign-up page loaded by loadSignUpPage.
		_webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient(){
 
        	 @Override
        	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        				// certificate errors are only accepted outside release builds
        				if (!Config.isRelease())
        	 			{
        					handler.proceed();
        	 			}
       	        }

        	 @Override
             public void onPageFinished(WebView view, String url) {
                 Log.d(TAG, "onPageFinished - " + url);
                 
                 dismissWaitingDialog();
                 
                 // The view is revealed only after a page has loaded, so the user never sees a
                 // blank web view.
                 if (_webView.getVisibility() == View.GONE || _webView.getVisibility() == View.INVISIBLE)
                 {
                	 _webView.setVisibility(View.VISIBLE);
                 }
                 
                 super.onPageFinished(view, url);
            }

        	@Override
        	public void onPageStarted(WebView view, String url,
        			Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		// Every page start shows the waiting dialog and every page finish dismisses it.
        		// Its cancel does nothing, so the load keeps going.
        		showWaitingDialog(new OnCancelListener() {
        			
        			@Override
        			public void onCancel(DialogInterface dialog) {
        			}
        		});
        	}
         });
    }    
    
    /**
     * Asks for an email in a dialog. Submitting with the box empty does nothing and leaves the
     * dialog open.
     */
    private void OnResetPasswordButtonClicked()
    {
    	final CustomDialog customDialog = new CustomDialog(this, "Reset password?");
    	
		customDialog.showIcon(R.drawable.warn_icon);
		customDialog.showTextView("Do you want to reset password?");
		customDialog.showEditText("email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		customDialog.setPrimaryButton("Submit", new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (TextUtils.isEmpty(customDialog.getEditTextValue())) 
				{
					return;
				}
				customDialog.dismiss();				
				
				// The listener is registered before the request starts, so the result reaches
				// onSuccessfulResult or onFailedResult; cancelling the wait stops the manager.
				ResetPasswordManager.getCurrentInstance().addListener(SyderiaActivity.this);
				
				showWaitingDialog(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						ResetPasswordManager.getCurrentInstance().stop();
					}
				});
				
				ResetPasswordManager.getCurrentInstance().resetPassword(getString(R.string.ApplicationId), customDialog.getEditTextValue());
			}
		});
		
		customDialog.showSecondaryButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				customDialog.dismiss();
			}
		});
				
		customDialog.show();
    }
    
    /**
     * Dev builds show the debug label and an editable server address filled from Config; test
     * builds show a "TEST" label; other builds show neither and leave _ipAddressEditText null.
     */
    private void bindDebugViews()
    {
         if (Config.isDev())
         {
            TextView textView = (TextView)findViewById(R.id.DebugText);
            textView.setVisibility(View.VISIBLE);
            
			_ipAddressEditText = (EditText)findViewById(R.id.IpAddressEditText);
			_ipAddressEditText.setVisibility(View.VISIBLE);
			_ipAddressEditText.setText(Config.getIpAddress());            
         }
         else
        	 if (Config.isTest()) 
             {
                TextView textView = (TextView)findViewById(R.id.DebugText);
                textView.setVisibility(View.VISIBLE);
                textView.setText("TEST");
             }
    }
    
    private void bindVersionTextView()
    {
		try 
    	{
    		// Looks up this app's own package. If that fails, the stack trace is printed and both
    		// the version text and the application details keep their old values.
    		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		String versionString = packageInfo.versionName;
    		
    		TextView textView = (TextView)findViewById(R.id.VersionInfoTextView);
    		textView.setText(versionString);
    		// The version name and device name are joined into the ApplicationDetails value that
    		// every Authorize request sends.
    		Config.setApplicationDetails(String.format("Android User App - %s | %s", versionString, Config.getDeviceName()));       		
    		
    	} catch (Exception e) {
    		
			e.printStackTrace();
    	}
    }
    
    private void cancelExistingNotification()
    {
    	NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(Constants.ParkingExpiredNotification);
    }
    
    private void onLoginButtonClicked()
    {
		if (!canPerformLogIn())
		{
			return;
		}
		
		if (_emailEditText.getEditableText().toString() == null ||
			_emailEditText.getEditableText().toString().isEmpty() ||
			_passwordEditText.getEditableText().toString() == null ||
			_passwordEditText.getEditableText().toString().isEmpty())
		{
			ActivityHelper.displayCustomDialog(this, "Oops", "Please check your credentials and try again.", "Ok", R.drawable.fail_icon);
			return;
		}
		
		String lastSuccessfulEmail = getApplicationSettings().getLastSuccessfulEmail();
		
		getApplicationSettings().setIsUsingUnregisteredUserMode(false);	
		getApplicationSettings().save(this);
				
		if (lastSuccessfulEmail != null && !lastSuccessfulEmail.equalsIgnoreCase(_emailEditText.getEditableText().toString()))
		{
			getApplicationSettings().clear();
		}
		
		onLogin(_emailEditText.getEditableText().toString(), _passwordEditText.getEditableText().toString());    	
    }
    
    /**
     * A login needs both internet and GPS. When one is missing, exactly one notice is shown: no
     * GPS, no internet, or neither.
     */
    private boolean canPerformLogIn()
    {
    		if (ActivityHelper.hasInternet(this))
    		{
    			if (ActivityHelper.hasGPS(this))    			
    			{
    				return true;
    			}
    			
    			ActivityHelper.notifyIfHaveNoGPS(this);
    		}
    		else
    		{
    			if (!ActivityHelper.hasGPS(this))
    			{
    				ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
    			}
    			else
    			{
    				ActivityHelper.notifyIfHaveNoInternet(this);
    			}    			
    		}
    		
    		return false;
    }
    
    private void onLogin(String email, String password)
    {
	  	// A non-empty address typed in the debug box replaces Config's address before the request
	  	// is made.
	  	if (_ipAddressEditText != null &&  _ipAddressEditText.getText() != null && !_ipAddressEditText.getText().toString().isEmpty())
    	{
    		Config.setIpAddress(_ipAddressEditText.getText().toString());
    	}  		

        _email = email;
        _password = password;
                        
        ActivityHelper.dismissSoftKeyboard(this, _emailEditText);
		
    	// Any earlier waiting dialog is dismissed first, so only one is ever shown for this login.
    	dismissWaitingDialog();
    	
    	// Cancelling only forgets the task. The request keeps running, but its result then fails
    	// the identity check in onPostExecute and is ignored.
    	showWaitingDialog(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (_worker != null)
				{
					_worker = null;
				}
			}
		});
		
    	// user-entered values are quoted and escaped as JSON strings
    	JsonRequest request = new JsonRequest(String.format("%s/Authorize", Config.getSyderiaDataServicesUrl()), 
    										  String.format("{\"ApplicationId\":\"%s\", \"UID\":%s, \"Password\":%s, \"ApplicationDetails\":\"%s\"}", 
    										  getString(R.string.ApplicationId), 
    										  JSONObject.quote(_email), 
    										  JSONObject.quote(_password),
    										  Config.getApplicationDetails()));
    	
		// The task reports back to this activity, so completion arrives through onPostExecute.
		_worker = (AuthorizeQueryServerAsyncTask)(new AuthorizeQueryServerAsyncTask()).setQueryServerAsyncTaskListener(this).execute(request);
    }

    /**
     * Starts an Authorize request with an external provider's token instead of a password. It is
     * used by automatic login when a provider name was saved.
     */
    private void onLoginWithFacebook(String externalProviderName, String token)
    {
    	if (!canPerformLogIn())
    	{
    		return;
    	}
    	
    	if (_ipAddressEditText != null &&  _ipAddressEditText.getText() != null && !_ipAddressEditText.getText().toString().isEmpty())
    	{
    		Config.setIpAddress(_ipAddressEditText.getText().toString());
    	}
    	    	
        _externalProviderName = externalProviderName;
        _externalAuthenticationToken = token;
        
		String lastProviderName = getApplicationSettings().getLastExternalProviderName();
		// Switching to a different provider (compared ignoring case) wipes the saved settings
		// before logging in.
		if (lastProviderName != null && !lastProviderName.equalsIgnoreCase(externalProviderName))
		{
			getApplicationSettings().clear();
		}
		                        
        ActivityHelper.dismissSoftKeyboard(this, _emailEditText);
		
		showWaitingDialog(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (_worker != null)
				{
					_worker = null;					
				}
			}
		});
		
    	JsonRequest request = new JsonRequest(String.format("%s/Authorize", Config.getSyderiaDataServicesUrl()), 
    										  String.format("{\"ApplicationId\":\"%s\", \"ApplicationDetails\":\"%s\", \"ExternalAuthenticationToken\":\"%s\", \"ExternalProviderName\":\"%s\"}", 
    										  getString(R.string.ApplicationId), 
    										  Config.getApplicationDetails(),
    										  _externalAuthenticationToken,
    										  _externalProviderName));    	
    	
		_worker = (AuthorizeQueryServerAsyncTask)(new AuthorizeQueryServerAsyncTask()).setQueryServerAsyncTaskListener(this).execute(request);    		
    }
    
    private boolean shouldClearData(String externalProviderKey)
    {
    	String lastSuccessfulEmail = getApplicationSettings().getLastSuccessfulEmail();
    	String lastExternalProviderName = getApplicationSettings().getLastExternalProviderName();
    	String lastExternalAuthenticationToken = getApplicationSettings().getLastExternalAuthenticationToken();
    	String lastExternalProviderKey = getApplicationSettings().getLastExternalProviderKey();
    	
    	if ((_email != null && lastSuccessfulEmail == null) || (_email != null && !_email.equalsIgnoreCase(lastSuccessfulEmail)))	
    	{
    		return true;
    	}
    	
		if ((_externalAuthenticationToken != null && lastExternalAuthenticationToken == null) || (_externalAuthenticationToken != null && !_externalAuthenticationToken.equalsIgnoreCase(lastExternalAuthenticationToken)))	
		{
			return true;
		}
		
				if ((_externalProviderName != null && lastExternalProviderName == null) || (_externalProviderName != null && !_externalProviderName.equalsIgnoreCase(lastExternalProviderName)))
				{
					return true;
				}
				
				if ((externalProviderKey != null && lastExternalProviderKey == null) || (externalProviderKey != null && !externalProviderKey.equalsIgnoreCase(lastExternalProviderKey)))
				{
					return true;
				}				
				
				return false;
    }
    
    /**
     * Wipes the saved settings first when the identity changed, so the payment, permit and vehicle
     * location restored below always belong to this account.
     */
    private void onSuccessfulLogin(AuthorizeJsonResult authorizeJsonResult)
    {
		Log.d("LoginActivity", "Successful login"); 
                                                                        
		User user = new User(this);
		
		String externalProviderKey = authorizeJsonResult.getExternalProviderKey();
		
		if (shouldClearData(externalProviderKey))
    	 {
    	 	 getApplicationSettings().clear();
    	 }          
		
		user.setDetails(_email, _password, _externalProviderName, _externalAuthenticationToken, authorizeJsonResult);
								 
		if (getApplicationSettings().getLastSuccessfulPayment() != null && !getApplicationSettings().getLastSuccessfulPayment().getIsStopped())
		{		
			// A running payment is restored while its expiry plus one day is still in the future.
			// If it expired yesterday at 10:00, a login today at 09:00 restores it, but at 11:00
			// the code falls back to the last permit.
			Date expiresOn = getApplicationSettings().getLastSuccessfulPayment().getExpiresOn();
			
			Calendar lastSuccessfulPaymentPlusOneDayGracePeriod = Calendar.getInstance();
			lastSuccessfulPaymentPlusOneDayGracePeriod.setTime(expiresOn);
			
			lastSuccessfulPaymentPlusOneDayGracePeriod.add(Calendar.DATE, 1);					
			if (lastSuccessfulPaymentPlusOneDayGracePeriod.getTime().after(new Date()))
			{
				user.setLastSuccessfulPayment(getApplicationSettings().getLastSuccessfulPayment());
			}
			else
			{		
				if (getApplicationSettings().getLastSuccessfulPermit() != null)
				{
					// restore the last successful permit
					user.setLastSuccessfulPermit(getApplicationSettings().getLastSuccessfulPermit());
				}
			}
		}
		else
		{
			if (getApplicationSettings().getLastSuccessfulPermit() != null)
			{
				// restore the last successful permit
				user.setLastSuccessfulPermit(getApplicationSettings().getLastSuccessfulPermit());
			}
		}		
		
		if (getApplicationSettings().getLastSavedVehicleLocation() != null)
		{
			user.setVehicleLocation(getApplicationSettings().getLastSavedVehicleLocation());
		}
		
		// The user must be current before the main menu starts.
		User.setCurrentUser(user);			
					
		getApplicationSettings().setLastSuccessfulEmail(_email);
		getApplicationSettings().setLastSuccessfulPassword(_password);
		getApplicationSettings().setLastExternalProviderName(_externalProviderName);
		getApplicationSettings().setLastExternalProviderKey(externalProviderKey);
		getApplicationSettings().setLastExternalAuthenticationToken(_externalAuthenticationToken);
		// Saving these values here lets checkForAutoLogin repeat this login the next time the
		// screen is created.
		getApplicationSettings().save(this);
		
        Intent i = new Intent(this, MainMenuActivity.class);
        // Started for a result, so onActivityResult sees the main menu's result code on return.
        startActivityForResult(i, Constants.LoggedOutRequestCode);   
    }
    
    private void onFailedLogin()
    {
		ActivityHelper.displayCustomDialog(this, "Oops", "Please check your credentials and try again.", "Ok", R.drawable.fail_icon);    	
    }
    
    private void onFailedPermissionsLogin()
    {
		ActivityHelper.displayCustomDialog(this, "Oops", "Your username and password are correct but you are unable to log into this application with this account.", "Ok", R.drawable.fail_icon);    	    				    		
    }    
    
    /**
     * Saved email and password take precedence; a saved provider name is only tried when they are
     * missing. The saved token passed along may be null.
     */
    private void checkForAutoLogin()
    {
        if (getApplicationSettings().getLastSuccessfulEmail() != null &&
        		!getApplicationSettings().getLastSuccessfulEmail().isEmpty() &&
        		getApplicationSettings().getLastSuccessfulPassword() != null &&
				!getApplicationSettings().getLastSuccessfulPassword().isEmpty())
        {
        	onLogin(getApplicationSettings().getLastSuccessfulEmail(), getApplicationSettings().getLastSuccessfulPassword());		
        }
        else
        {
        	if (getApplicationSettings().getLastExternalProviderName() != null &&
        		!getApplicationSettings().getLastExternalProviderName().isEmpty())
        	{
        		onLoginWithFacebook(getApplicationSettings().getLastExternalProviderName(), getApplicationSettings().getLastExternalAuthenticationToken());
        	}
        }
    }
    
    /**
     * Hands the sign-up URL to whatever app handles ACTION_VIEW, normally the browser.
     */
    private void onSignupButtonClicked()
    {
		String signupUrl = Config.getSyderiaSignupUrl();
		Intent showSignupWebIntent = new Intent(Intent.ACTION_VIEW);
		// Open the browser with the appropriate URL.
		showSignupWebIntent.setData(Uri.parse(signupUrl));
		startActivity(showSignupWebIntent);
    }    

    /**
     * "Sign up!" opens the browser sign-up page; "Not now" continues as an unregistered user
     * through onCreateTemporaryAccount.
     */
    private void onUnregisteredUserLoginButtonClicked()
    {    	 
    	final CustomDialog customDialog = new CustomDialog(this, "Create Syderia Account?");
    	
		customDialog.showIcon(R.drawable.warn_icon);
		customDialog.showTextView("Are you sure you don't want to sign up for a Syderia account?");
		
		customDialog.setPrimaryButton("Sign up!", new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				customDialog.dismiss();
				
				onSignupButtonClicked();
			}
		});
		
		customDialog.showSecondaryButton("Not now", new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				customDialog.dismiss();
				
				onCreateTemporaryAccount();				
			}
		});
				
		customDialog.show();
    }
    
	/**
	 * The email is read both before and after unregistered mode is switched on, so the two values
	 * can be compared below.
	 */
	private void onCreateTemporaryAccount() {
		String lastSuccessfulEmail = getApplicationSettings().getLastSuccessfulEmail();
		getApplicationSettings().setIsUsingUnregisteredUserMode(true);			
		getApplicationSettings().save(this);		
		
		String email = getApplicationSettings().getLastSuccessfulEmail();
		String password = getApplicationSettings().getLastSuccessfulPassword();
		
		// Saved temporary credentials are reused with a normal login; otherwise a new temporary
		// account is requested.
		if (email != null && !email.isEmpty() && password != null && !password.isEmpty())
		{
			if (lastSuccessfulEmail != null && !lastSuccessfulEmail.equalsIgnoreCase(email))
			{
				// the stored email changed with the switch to unregistered mode
				getApplicationSettings().clear();
			}			
			
			onLogin(email, password);			
		}
		else
		{
			showWaitingDialog(new OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					if (CreateTemporaryAccountManager.getCurrentInstance() != null)
					{
						CreateTemporaryAccountManager.getCurrentInstance().stop();
					}
				}
			});
			
			// The saved settings are wiped before a new temporary account is made, so no earlier
			// account's data carries over.
			getApplicationSettings().clear();
			
			// One manager instance is shared; it is created only when none exists, and this
			// activity registers as its listener before the account is created.
			if (CreateTemporaryAccountManager.getCurrentInstance() == null)
			{
				CreateTemporaryAccountManager.setCurrentInstance(new CreateTemporaryAccountManager(this));
			}
			
			CreateTemporaryAccountManager.getCurrentInstance().addCreateTemporaryAccountManagerListener(this);
			CreateTemporaryAccountManager.getCurrentInstance().createTemporaryAccount();	
		}
	}
    
	/**
	 * Restores Config's default password rather than an empty box; it does nothing if the view is
	 * not bound yet.
	 */
	private void resetPasswordEditText()
	{
		if (_passwordEditText != null)
		{
			_passwordEditText.setText(Config.getDefaultLoginPassword());    			
		}
    }
    
	@Override
	public OnClickListener onButtonClicked()
	{
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked();
			}
		};
	}

	@Override
	public void onSuccessfulResult(CreateTemporaryAccountManager manager) {
		dismissWaitingDialog();
		// Logs in with the generated UID and password. On success onSuccessfulLogin stores them as
		// the last credentials, so the next unregistered start reuses them.
		onLogin(manager.getResult().getUID(), manager.getResult().getPassword());
	}

	@Override
	public void onFailedResult(CreateTemporaryAccountManager manager) {
		dismissWaitingDialog();
		ActivityHelper.displayCustomDialog(this, "Oops", "An error occurred. Please try again.", "Ok", R.drawable.fail_icon);
	}

	@Override
	public void onSuccessfulResult(ResetPasswordManager manager) {
		dismissWaitingDialog();
		ActivityHelper.displayCustomDialog(this, "Success", "Please check your email inbox for instructions to reset your password.", "Ok", R.drawable.success_icon);
	}

	@Override
	public void onFailedResult(ResetPasswordManager manager) {
		dismissWaitingDialog();
		// The manager's own error message is shown as the dialog text.
		ActivityHelper.displayCustomDialog(this, "Oops", manager.getErrorMessage(), "Ok", R.drawable.fail_icon);
	}	
}
