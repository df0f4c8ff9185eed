/*
 * Builds the account screen: a header with the title and formatted balance, footer buttons for
 * history, the credit card web page and terms, and, only when the balance currency code equals
 * "NZ$" ignoring case, two top-up buttons (an in-app top-up screen and a phone call). Each resume
 * registers the activity as a listener on the current user and starts a background fetch of the
 * user's details behind a waiting dialog. onPostExecute either stores the result on the current
 * user or shows an error dialog that closes the screen. Each pause cancels the dialog and removes
 * the listener, so the two calls stay paired. The close-on-result extra makes both top-up paths
 * close this screen afterwards.
 */
package com.syderia.viewcontrollers;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.web.GetUserDetailsJsonResult;
import com.syderia.model.web.GetUserDetailsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IFooterControl;
import com.syderia.viewmodel.IHeaderViewControl;

public class MyAccountActivity extends BaseActivity implements UserNotificationListener, QueryServerAsyncTaskNotificationListener<GetUserDetailsJsonResult>, IFooterControl, IHeaderViewControl
{
    /**
     * When this boolean extra is true, the website top-up screen is started for a result, and
     * onActivityResult then closes this screen; the call button finishes this screen before
     * dialing.
     */
    public static String IntentExtra_CloseOnResult ="com.syderia.viewcontrollers.MyAccountActivity.CloseOnResult";

    /**
     * Holds the running details fetch; it is cleared when the fetch completes or the waiting
     * dialog is cancelled.
     */
    private GetUserDetailsQueryServerAsyncTask _worker;
    /**
     * Stays false when the user has no balance, which hides the whole top-up group in onCreate.
     */
    private boolean _userHasNzCurrency;

    /**
     * Request code for the call permission prompt; onRequestPermissionsResult acts only when the
     * same code comes back.
     */
    private int phoneRequest = 600;


    @Override public void initializeHeaderView() {
        getHeaderView()
                .showTitle(getHeaderTitle())
                .showAccountBalanceText(getAccountBalanceText());
    }


    @Override public String getAccountBalanceText() {
        User currentUser = User.getCurrentUser();
        // Returns an empty string when there is no user or no balance; otherwise it prints the
        // currency code followed by the amount to two decimals, so code "NZ$" and amount 12.5 give
        // "NZ$12.50".
        return (currentUser != null && currentUser.getAccountBalance() != null) ? String.format("%s%1.2f",currentUser.getAccountBalance().getLocalCurrencyCode(),currentUser.getAccountBalance().getAccountBalanceInLocalCurrency()): ""; }
    @Override public String getHeaderTitle() { return "My Account" ; }

    /**
     * Returns 0, the value this activity gives for its progress image drawable id.
     */
    @Override public int getProgressImageViewDrawableId() {return 0;}

    public void initializeFooter()
    {
        showFooterButton1("History", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               goToUserHistory();
            }
        });
        showFooterButton2("My Credit Card", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetupCreditCard();
            }
        });
        showFooterButton3("Terms", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTermsOfService();
            }
        });
    }
    @Override
    public String getButtonTitle() { return null; }

    @Override
    public View.OnClickListener onButtonClicked() { return null; }



    private boolean checkPermission(){
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, phoneRequest);
    }

    /**
     * After a grant it replays the call button's click, so the click handler checks the permission
     * again and places the call without a second tap; a denial or an empty result does nothing
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        //Check if the permission request is accepted or denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == phoneRequest){
            //Phone call permission is granted. Continue the action.
            findViewById(R.id.callServiceTopUpButton).callOnClick();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns early when the base activity's continue flag is false, leaving the layout,
        // footer and buttons unset; onResume checks the same flag.
        if (!_canContinue) return;

        this.setContentView(R.layout.myaccount);
        initializeFooter();

        // Reads the current user without a null check, so a current user must exist whenever
        // onCreate goes past the flag check.
        if(User.getCurrentUser().getAccountBalance() != null)
            _userHasNzCurrency =  User.getCurrentUser().getAccountBalance().getLocalCurrencyCode().equalsIgnoreCase("NZ$");

        if(_userHasNzCurrency) {
            findViewById(R.id.top_up_unavailable).setVisibility(View.GONE);

            Button websiteTopUpButton = (Button) findViewById(R.id.webSiteTopUpButton);
            websiteTopUpButton.setText(Config.getWebsiteUrlString());
            websiteTopUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the close-on-result extra set, the top-up screen is started for a
                    // result so that this screen can close once it reports back.
                    Intent intent = new Intent(MyAccountActivity.this, TopUpAccountActivity.class);
                    if(getIntent().getBooleanExtra(IntentExtra_CloseOnResult, false))
                        startActivityForResult(intent, Constants.CompletedTaskRequestCode);
                    else
                        startActivity(intent);
                }
            });
            ActivityHelper.styleButton(websiteTopUpButton);

            final Button callServiceTopUpButton = (Button) findViewById(R.id.callServiceTopUpButton);
            callServiceTopUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without CALL_PHONE the tap only raises the permission prompt; the call is
                    // made later from onRequestPermissionsResult.
                    if (checkPermission()) {
                        Intent call = new Intent(Intent.ACTION_CALL);
                        // Falls back to the built-in number when the user's number is null or
                        // empty, so the call intent always has a tel: URI.
                        if (User.getCurrentUser().getCallCenterPhoneNumber() != null
                                && !User.getCurrentUser().getCallCenterPhoneNumber().isEmpty()) {
                            call.setData(Uri.parse(String.format("tel:%s", User.getCurrentUser().getCallCenterPhoneNumber())));
                        } else {
                            call.setData(Uri.parse(String.format("tel:%s", "+64800555000")));
                        }
                        // Finishes this screen before starting the call when the close-on-result
                        // extra is set, so returning from the dialer does not land back here.
                        if (getIntent().getBooleanExtra(IntentExtra_CloseOnResult, false))
                            finish();
                        startActivity(call);
                    } else {
                        requestPermissions();
                    }
                }
            });

            // The label shows the user's number unless it is null, empty or the same as the
            // built-in number, which gets a fixed label.
            if (User.getCurrentUser().getCallCenterPhoneNumber() != null && !User.getCurrentUser().getCallCenterPhoneNumber().isEmpty()
                    && !"+64800555000".equalsIgnoreCase(User.getCurrentUser().getCallCenterPhoneNumber()))
                callServiceTopUpButton.setText(String.format("Call Now\n%s", User.getCurrentUser().getCallCenterPhoneNumber()));
            else
                callServiceTopUpButton.setText("Call Now\n0800 555 000");
            ActivityHelper.styleButton(callServiceTopUpButton);
        }
        else
        {
            findViewById(R.id.main_content_group).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!_canContinue) return;

        // Registers for user updates; onPause removes the same listener, so the two calls must
        // stay paired.
        if(User.getCurrentUser() != null) User.getCurrentUser().addUserNotificationListener(this);

        // Fetches fresh details on every resume, with no extra delay.
        refreshAccountBalance(false);

        // seed this screen with the currently set details

        onExtendedDetailsUpdated(User.getCurrentUser());
    }

    @Override
    protected void onPause() {
        super.onPause();

        cancelWaitingDialog();

        if(User.getCurrentUser() != null) User.getCurrentUser().removeUserNotificationListener(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Closes this screen only when the returned result code equals the completed-task
        // constant; other results leave it open.
        if(resultCode == Constants.CompletedTaskRequestCode)
            finish();
    }

    @Override public void onLocationUpdated(User user) {
        // do not care about this event in this screen
    }
    @Override public void onExtendedDetailsUpdated(User user) {
        if(user.getAccountBalance() != null)
            initializeHeaderView();
    }

    /**
     * The waiting dialog is dismissed first, so it also closes on failure.
     */
    @Override public void onPostExecute(QueryServerAsyncTask<GetUserDetailsJsonResult> task) {
        dismissWaitingDialog();
        try {
            _worker = null;
            GetUserDetailsJsonResult result = task.get();
            // On success the details go to the current user and the method returns; a null result,
            // an unsuccessful one, or an exception from get() falls through to the error dialog.
            if (result != null && result.getSuccess()) {
                if(Config.DISPLAY_DEBUG_MESSAGES)  Log.d("Result", result.getJsonString());
                User.getCurrentUser().setExtendedUserDetails(result);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onFailedResult();
    }

    private void onFailedResult() {
        final CustomDialog dlg = new CustomDialog(this, "Oops");
        dlg.showTextView("There was an error retrieving your account details. Please try again.");
        // The only button dismisses the dialog and closes the screen, so the user cannot stay on
        // it after a failed fetch.
        dlg.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                MyAccountActivity.this.finish();
            }
        });
        try {
            dlg.show();
        } catch (WindowManager.BadTokenException x) {
            // activity window is no longer valid
        }
    }

    private void refreshAccountBalance(boolean delayResponse) {
        User currentUser = User.getCurrentUser();

        // kick off a worker to get the extended user details
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                _worker = null;
            }
        });
        // The body carries the session id and application details from the current user's
        // authorization result, so that result must be present before this runs.
        JsonRequest request = new JsonRequest(String.format("%s/GetPublicUserAccountDetails", (Config.getSyderiaDataServicesUrl())), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}", currentUser.getAuthorizationResult().getSID(), currentUser.getAuthorizationResult().getApplicationDetails()));
        if(delayResponse)
            request.setDelayInMilliseconds(5 * 1000); // delay by 5 seconds
        // This activity is set as the listener before execute, so the task's completion callback
        // reaches onPostExecute.
        _worker = (GetUserDetailsQueryServerAsyncTask) new GetUserDetailsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
    }

    private void goToUserHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }
    private void viewTermsOfService() {
        Intent intent = new Intent(this, TermsOfServiceActivity.class);
        startActivity(intent);
    }

    /**
     * Hands the credit card URL from Config to whatever app handles ACTION_VIEW, usually a
     * browser, rather than showing it inside this app.
     */
    private void onSetupCreditCard() {
        final String creditCardUrl = Config.getSyderiaMyCreditCardUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(creditCardUrl));
        startActivity(browserIntent);
    }
}
