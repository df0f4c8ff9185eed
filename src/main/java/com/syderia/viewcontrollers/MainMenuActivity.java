/*
 * Runs the main menu of a parking app: it shows the user's active paid session or permit, builds
 * the menu rows for that state, and sends each tap to another screen or flow. onCreate binds the
 * views, logs out if there is no authorized user, requests the account details in the background
 * and registers with the parking alert manager. The reply arrives in onPostExecute, which stores
 * the details and rebuilds the list; alert, update and close-session callbacks rebuild it too. All
 * of this state lives on User.getCurrentUser(), which every method reads rather than keeping its
 * own copy. Stopping a pay-per-minute session goes through ClosePaymentManager under a waiting
 * dialog, with _closeSessionActivityOption naming the screen to open once the result is
 * acknowledged. Options that need location ask for permission first, and the request code brings
 * the user back to the same action once permission is granted.
 */
package com.syderia.viewcontrollers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaria.viewcontrollers.MyOffersMenuActivity;
import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.LocationManager;
import com.syderia.R;
import com.syderia.model.AuthorizationManager;
import com.syderia.model.ClosePaymentManager;
import com.syderia.model.ClosePaymentManagerListener;
import com.syderia.model.ClosePermitManager;
import com.syderia.model.ClosePermitManagerListener;
import com.syderia.model.SyderiaTimeZone;
import com.syderia.model.SyderiaTimeZoneChargeType;
import com.syderia.model.GetBaysManager;
import com.syderia.model.ParkingAlertManager;
import com.syderia.model.ParkingAlertManagerListener;
import com.syderia.model.Payment;
import com.syderia.model.Permit;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.web.GetUserDetailsJsonResult;
import com.syderia.model.web.GetUserDetailsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.model.web.entities.JsonAccountBalance;
import com.syderia.viewmodel.CustomArrayAdapter;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;
import com.syderia.viewmodel.RowItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the account-details task, the parking alert manager, the close-payment
 * and close-permit managers and user notifications, and as the header's controller. Each callback
 * ends by rebuilding the menu, or by showing a dialog whose button does so.
 */
public class MainMenuActivity extends BaseActivity
        implements QueryServerAsyncTaskNotificationListener<GetUserDetailsJsonResult>,
        ParkingAlertManagerListener, ClosePaymentManagerListener, ClosePermitManagerListener, UserNotificationListener, IHeaderViewControl {

    /**
     * Each constant carries the text label of one menu row. onMenuItemSelected maps a tapped row
     * back to its constant by that label, so two constants must never share a label, even one
     * differing only in case.
     */
    public enum MainMenuOption {
        Pay("Pay"),
        StartNewSession("Start New Session"),
        CheckAvailability("Check Availability"),
        FindMyCar("Find My Car"),
        PermitPark("Permit Park"),
        StartNewPermitSession("Start New Permit Session"),
        MyOffers("My Offers"),
        MyAccount("My Account"),
        Settings("Settings"),
        Help("Help");

        private final String _name;

        MainMenuOption(String name) {
            this._name = name;
        }

        public String getName() {
            return this._name;
        }

        /**
         * Scans the constants in declaration order and compares labels ignoring case, so "find my
         * car" yields FindMyCar. When no label matches it returns null, and onMenuItemSelected
         * then shows its "not yet supported" dialog.
         */
        public static MainMenuOption getItemByName(String name) {
            for (MainMenuOption menuOption : MainMenuOption.values()) {
                if (menuOption.getName().equalsIgnoreCase(name)) {
                    return menuOption;
                }
            }

            return null;
        }
    }

    /**
     * Views of the session panel above the menu. bindUI looks them up once, and setupListView
     * fills or hides them on every rebuild.
     */
    private LinearLayout _stopSessionButton;
    private ImageView _stopSessionImageView;
    private TextView _stopSessionTextView;
    private RelativeLayout _extendedDetailsRelativeLayout;
    private TextView _bigTimeRemainingTextView;
    private TextView _parkNameHeaderTextView;
    private TextView _parkNameTextView;
    private TextView _bigExpiresOnTextView;
    private LinearLayout _permitLinearLayout;
    private TextView _permitTextView;

    private ListView _listView;
    /**
     * The adapter is built once over this same list object, so setupListView clears and refills it
     * in place rather than assigning a new list.
     */
    private List<RowItem> _actionOptions = new ArrayList<>();
    private CustomArrayAdapter _adapter;
    /**
     * The pending account-details task. It is set when the request starts and cleared when the
     * reply arrives or the waiting dialog is cancelled.
     */
    private GetUserDetailsQueryServerAsyncTask _worker;
    /**
     * Written by stopSession before the close call. Both close-payment callbacks read it when OK
     * is pressed to choose which screen, if any, to open next.
     */
    private CloseSessionActivityOptions _closeSessionActivityOption;
    /**
     * Set in onCreate and cleared by the first successful account-details reply, so the
     * low-balance prompt is considered at most once for each instance of this screen.
     */
    private boolean _firstRun;
    /**
     * Reset on every resume. onLocationUpdated sets it on its first call, so bays are fetched at
     * most once for each resume.
     */
    private boolean _hasGottenBays;

    //region IHeaderViewControl Implementation
    @Override
    public String getButtonTitle() {
        // Label of the header button. Its listener opens the log-out confirmation rather than
        // logging out straight away.
        return "Log out";
    }

    @Override
    public View.OnClickListener onButtonClicked() {
        // Builds a new listener on each call. The listener only forwards the click to
        // onLogoutButtonClicked.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoutButtonClicked();
            }
        };
    }

    /**
     * The header gets no title, no balance text and no progress image (null, null and 0);
     * initializeHeaderView only sets up the button.
     */
    @Override
    public String getHeaderTitle() {
        return null;
    }

    @Override
    public String getAccountBalanceText() {
        return null;
    }

    @Override
    public int getProgressImageViewDrawableId() {
        return 0;
    }

    @Override
    public void initializeHeaderView() {
        // Called from bindUI after setContentView, so the header view already exists when the
        // button is added.
        this.getHeaderView().showButton(this.getButtonTitle(), this.onButtonClicked());
    }
    //endregion

    //region Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _canContinue comes from the base class. When it is false, none of this setup runs, and
        // onResume skips its work too.
        if (this._canContinue) {
            // bindUI has to come first: setupListView and every later view access depend on the
            // fields it fills.
            this.bindUI();
            this.checkUserHasInternet();

            // Without a user or an authorization result there is no SID for the details request.
            // The screen logs out with LoggedOutRequestCode, keeps the saved password, and returns
            // before any code reads the user.
            if (User.getCurrentUser() == null || User.getCurrentUser().getAuthorizationResult() == null) {
                this.onLogout(false, Constants.LoggedOutRequestCode);
                return;
            }

            // Starts the background request. Its result comes back to onPostExecute, which also
            // closes the waiting dialog opened here.
            this.getUserAccountDetails();

            // The listener is registered before start so that no alarm or update from the timer is
            // missed.
            ParkingAlertManager.getCurrentInstance().addAlertListener(this);

            // Start the parking alert timer if there is an active payment or permit.
            if ((User.getCurrentUser().getLastSuccessfulPayment() != null &&
                    !User.getCurrentUser().getLastSuccessfulPayment().getIsStopped()) || User.getCurrentUser().getLastSuccessfulPermit() != null) {
                ParkingAlertManager.getCurrentInstance().start();
            }

            // An AuthorizationManager is created with "public-user" only when none exists; an
            // existing instance is kept as it is.
            if (AuthorizationManager.getCurrentInstance() == null) {
                AuthorizationManager.setCurrentInstance(new AuthorizationManager(this, "public-user"));
            }

            // Marks that the first successful details reply has not yet been handled, which is
            // what gates the top-up prompt.
            this._firstRun = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this._canContinue) {
            // Any temporary payment built in a payment flow is discarded each time this screen
            // comes back to the front.
            User.getCurrentUser().clearCurrentTempPayment();

            // The menu and panel are rebuilt on every resume from the current user's payment and
            // permit.
            this.setupListView();

            this._hasGottenBays = false;

            // The details are fetched again only when the user is flagged for a refresh.
            // onPostExecute clears that flag, so each flag causes one request.
            if (User.getCurrentUser().getNeedToRefreshExtendedDetails()) {
                User.getCurrentUser().addUserNotificationListener(this);
                this.getUserAccountDetails();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any waiting dialog is closed when the screen leaves the foreground.
        this.cancelWaitingDialog();

        // Stop listening to the close payment and close permit managers.
        ClosePaymentManager.getCurrentInstance().removeClosePaymentManagerListener(this);
        // The close managers are re-registered only when a stop is started, in stopSession or the
        // permit button handler, so none of them calls back into a paused screen.
        ClosePermitManager.getCurrentInstance().removeListener(this);

        // If the activity is finishing, stop the parking alert manager.
        if (this.isFinishing()) {
            ParkingAlertManager.getCurrentInstance().stop();
            ParkingAlertManager.getCurrentInstance().removeAlertListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A screen destroyed without finishing (a configuration change) stops listening as well;
        // the new one adds itself in onCreate.
        ParkingAlertManager.getCurrentInstance().removeAlertListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child activity asked to leave the main menu; log out and pass the result on.
        if (resultCode == Constants.SignUpRequestCode) {
            // onLogout clears the saved password and finishes with SignUpRequestCode, so the
            // result code travels on to the screen that started this one.
            this.onLogout(true, Constants.SignUpRequestCode);
        }
    }

    //endregion

    //region QueryServerAsyncNotificationListener

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetUserDetailsJsonResult> task) {
        // The dialog is dismissed before anything else, so it closes on every path, including the
        // early return and the caught exception.
        this.dismissWaitingDialog();

        // A screen that has logged out (and so is finishing) has no user left to read the reply
        // into.
        if (this.isFinishing()) {
            return;
        }

        // The flag is cleared even when the reply is missing or unsuccessful, so onResume will not
        // request again until something sets the flag once more.
        User.getCurrentUser().setNeedToRefreshExtendedDetails(false); // Set the need to refresh extended details to false.

        try {
            // The task has finished, so the reference is dropped.
            this._worker = null;
            // The task has already completed when this callback runs. Any exception from get or
            // from the steps below is caught and only printed.
            GetUserDetailsJsonResult result = task.get();

            if (result != null) {
                if (Config.DISPLAY_DEBUG_MESSAGES) {
                    Log.d("GetUserDetailsJsonResult", result.getJsonString());
                }
                // Only a successful reply updates the stored details and rebuilds the list; a
                // failed reply leaves the screen as it was.
                if (result.getSuccess()) {
                    User.getCurrentUser().setExtendedUserDetails(result);
                    this.setupListView();
                    // The application settings are saved right after the new details are stored.
                    this.getApplicationSettings().save(this);
                    // The low-balance check runs only for the first successful reply of this
                    // screen; later refreshes skip it.
                    if (this._firstRun) {
                        this._firstRun = false;
                        if (this.shouldShowTopUpDialog()) {
                            this.showTopUpDialog();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region ParkingAlertManagerListener Implementation

    @Override
    public void onSuccessfulClosePayment(ClosePaymentManager manager) {
        // The waiting dialog was opened by stopSession before closePayment was called.
        this.dismissWaitingDialog();

        // Stop the parking alert manager.
        ParkingAlertManager.getCurrentInstance().stop();

        // Cancel all notifications when session is stopped.
        this.cancelNotification();

        // Get the account balance.
        JsonAccountBalance accountBalance = (manager != null) ? manager.getAccountBalance() : null;

        // Tell the user the session was stopped.
        final CustomDialog successfullyClosedPaymentDialog = new CustomDialog(this, "Success");
        successfullyClosedPaymentDialog.showIcon(R.drawable.success_icon);
        // The wording depends on the bay: a bay without a region gives "on space", one with a
        // region gives "in zone", followed by the bay name.
        successfullyClosedPaymentDialog.showTextView(String.format("Your session %s %s has been successfully stopped.",
                User.getCurrentUser().getLastSuccessfulPayment().getBayDetails().getRegion() == null ? "on space": "in zone",
                User.getCurrentUser().getLastSuccessfulPayment().getBayName()));

        // A final copy is needed so the anonymous OK listener can capture the balance from the
        // reply.
        final JsonAccountBalance currentAccountBalance = accountBalance;
        successfullyClosedPaymentDialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successfullyClosedPaymentDialog.dismiss();

                // The payment is cleared only when OK is pressed, so until then the panel still
                // shows the session behind the dialog.
                User.getCurrentUser().clearLastSuccessfulPayment(true);
                // The balance from the close reply replaces the user's balance only when the
                // manager supplied one.
                if (currentAccountBalance != null) {
                    User.getCurrentUser().setAccountBalance(currentAccountBalance);
                }
                MainMenuActivity.this.setupListView();

                // None keeps the user here. PaySelectDetailsActivity opens the payment flow with
                // request code 5, and PermitSelectPermitActivity opens the permit flow without
                // expecting a result.
                if (MainMenuActivity.this._closeSessionActivityOption != CloseSessionActivityOptions.None) {
                    if (_closeSessionActivityOption == CloseSessionActivityOptions.PaySelectDetailsActivity) {
                        Intent intent = new Intent(MainMenuActivity.this, PaySelectDetailsActivity.class);
                        // Every screen this activity starts for a result uses code 5.
                        // onActivityResult ignores the request code and reacts only to a
                        // SignUpRequestCode result.
                        startActivityForResult(intent, 5);
                    } else if (_closeSessionActivityOption == CloseSessionActivityOptions.PermitSelectPermitActivity) {
                        Intent intent = new Intent(MainMenuActivity.this, PermitSelectPermitActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        successfullyClosedPaymentDialog.show();
    }

    /**
     * Method to handle the failed stop payment call.
     * @param manager A reference to the {@link ClosePaymentManager} whose payment failed to stop.
     */
    @Override
    public void onFailedClosePayment(final ClosePaymentManager manager) {
        // Clears the waiting dialog opened by stopSession.
        this.dismissWaitingDialog();

        // If the payment is an Auto payment type, display a failure message.
        if (User.getCurrentUser().getLastSuccessfulPayment() != null &&
                User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() != null &&
                User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
            ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, we could not process this request at this moment. Please try again or phone 0800 555 0199.", "Ok", R.drawable.fail_icon);
            // An Auto payment is left untouched: the alert manager keeps running and the panel
            // still offers the stop button, so the user can try again.
            return;
        }

        // Stop the parking alert manager.
        if (ParkingAlertManager.getCurrentInstance() != null) {
            ParkingAlertManager.getCurrentInstance().stop();
        }

        // Cancel all notifications when session is stopped.
        NotificationManager notificationManager = ((NotificationManager) getSystemService(this.getApplicationContext().NOTIFICATION_SERVICE));
        notificationManager.cancelAll();

        // Tell the user the session was stopped.
        final CustomDialog successfullyClosedPaymentDialog = new CustomDialog(this, "Session Stopped");
        successfullyClosedPaymentDialog.showIcon(R.drawable.success_icon);
        // The wording uses the same bay rule as the success dialog: "on space" when the bay has no
        // region, otherwise "in zone".
        successfullyClosedPaymentDialog.showTextView(String.format("Your session %s %s has been successfully stopped.",
                User.getCurrentUser().getLastSuccessfulPayment().getBayDetails().getRegion() == null ? "on space": "in zone",
                User.getCurrentUser().getLastSuccessfulPayment().getBayName()));

        // Unlike the success path, the balance is not updated here, because no reply balance is
        // read.
        successfullyClosedPaymentDialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successfullyClosedPaymentDialog.dismiss();

                User.getCurrentUser().clearLastSuccessfulPayment(true);
                MainMenuActivity.this.setupListView();

                // OK sends the user to the same follow-up screen as in the success path, as chosen
                // by stopSession.
                if (MainMenuActivity.this._closeSessionActivityOption != CloseSessionActivityOptions.None) {
                    if (_closeSessionActivityOption == CloseSessionActivityOptions.PaySelectDetailsActivity) {
                        Intent intent = new Intent(MainMenuActivity.this, PaySelectDetailsActivity.class);
                        startActivityForResult(intent, 5);
                    } else if (_closeSessionActivityOption == CloseSessionActivityOptions.PermitSelectPermitActivity) {
                        Intent intent = new Intent(MainMenuActivity.this, PermitSelectPermitActivity.class);
                        startActivity(intent);
                    }
                }

            }
        });
        successfullyClosedPaymentDialog.show();
    }


    /**
     * Ticks are ignored, so the displayed time remaining changes only when the list is rebuilt on
     * an alarm, an update, a resume or a user action.
     */
    @Override
    public void onTick(ParkingAlertManager parkingAlertManager) {}

    /**
     * Method which is called when the Parking Alert Manager alarm is called. This Activity responds by displaying a notification and setting up the list view.
     */
    @Override
    public void onAlarm(ParkingAlertManager parkingAlertManager) {
        Log.d("Meterly", "Parking Alert Manager alarm");
        // A notification is posted and then the list is rebuilt. For example, an Auto payment that
        // has just expired now shows "Clear my parking session" on the stop button.
        ActivityHelper.displayNotification(this);

        this.setupListView();
    }

    @Override
    public void onUpdate(ParkingAlertManager manager) {
        // The session state changed, so the panel and rows are rebuilt from the user.
        this.setupListView();
    }

    /**
     * Does nothing: changes to the extended details are handled in onPostExecute instead.
     */
    @Override
    public void onExtendedDetailsUpdated(User user) {}


    @Override
    public void onLocationUpdated(User user) {
        // Only the first location after each resume is used. It is delivered only after a location
        // option has registered this activity as a user listener.
        if (!_hasGottenBays) {
            _hasGottenBays = true;
            // The shared bays manager is created on first need.
            if (GetBaysManager.getCurrentInstance() == null) {
                GetBaysManager.setCurrentInstance(new GetBaysManager());
            }

            // Bays are requested when there is no previous location, no cached bays, or the user
            // has moved more than 50 from the last fetch. For example, 30 away with cached bays
            // does not fetch, while 60 away does.
            if (GetBaysManager.getCurrentInstance().getLastUsedLocation() == null ||
                    ActivityHelper.distanceBetweenLatLngs(GetBaysManager.getCurrentInstance().getLastUsedLocation(), user.getCurrentLatLng()) > 50 ||
                    GetBaysManager.getCurrentInstance().getBays() == null ||
                    GetBaysManager.getCurrentInstance().getBays().isEmpty()) {
                GetBaysManager.getCurrentInstance().getBays(this.getString(R.string.ApplicationId), User.getCurrentUser().getCurrentLatLng());
            }
        }
    }

    //endregion

    //region Private Methods

    private void bindUI() {
        // setContentView must come before every findViewById call and before the header is set up.
        this.setContentView(R.layout.mainmenu);

        this.initializeHeaderView();

        // Each cast must match the view type declared for that id in the mainmenu layout.
        this._stopSessionButton = (LinearLayout) this.findViewById(R.id.stopSessionButton);
        this._stopSessionImageView = (ImageView) this.findViewById(R.id.stopSessionImageView);
        this._stopSessionTextView = (TextView) this.findViewById(R.id.stopSessionTextView);
        this._extendedDetailsRelativeLayout = (RelativeLayout) this.findViewById(R.id.extendedDetailsRelativeLayout);
        this._bigTimeRemainingTextView = (TextView) this.findViewById(R.id.bigTimeRemainingTextView);
        this._parkNameHeaderTextView = (TextView) this.findViewById(R.id.parkNameVehicleHeaderTextView);
        this._parkNameTextView = (TextView) this.findViewById(R.id.parkNameVehicleTextView);
        this._bigExpiresOnTextView = (TextView) this.findViewById(R.id.bigExpiresOnTextView);
        this._permitLinearLayout = (LinearLayout) this.findViewById(R.id.permitLinearLayout);
        this._permitTextView = (TextView) this.findViewById(R.id.permitTextView);
    }

    /**
     * Rebuilds the panel and rows from the current payment and permit. A live payment takes
     * precedence over a permit. With no session, for a registered user without a permit, the rows
     * are Pay, Check Availability, Find My Car, Permit Park, My Offers, My Account, Settings and
     * Help: eight in all.
     */
    private void setupListView() {

        // The list is refilled in place on every call, because the adapter holds this same list.
        this._actionOptions.clear();

        Payment payment = User.getCurrentUser().getLastSuccessfulPayment();
        Permit permit = User.getCurrentUser().getLastSuccessfulPermit();

        // The panel is shown for a payment that has not been stopped or for any permit. When both
        // exist, only the payment branch below runs.
        if ((payment != null && !payment.getIsStopped()) || permit != null) {
            // Show the extended details area.
            this._extendedDetailsRelativeLayout.setVisibility(View.VISIBLE);

            if (payment != null && !payment.getIsStopped()) {
                // Label and icon follow the payment type. Auto shows stop, or clear once it has
                // expired; Manual shows extend with the top-up icon; any other type shows clear.
                if (payment.getPaymentType() == Payment.PaymentType.Auto) {
                    this._stopSessionImageView.setImageResource(R.drawable.stop_icon);
                    if (payment.hasExpired()) {
                        this._stopSessionTextView.setText("Clear my parking session");
                    } else {
                        this._stopSessionTextView.setText("Stop my parking session");
                    }
                } else if (payment.getPaymentType() == Payment.PaymentType.Manual) {
                    this._stopSessionTextView.setText("Extend my parking session");
                    this._stopSessionImageView.setImageResource(R.drawable.top_up_icon);
                } else {
                    this._stopSessionTextView.setText("Clear my parking session");
                    this._stopSessionImageView.setImageResource(R.drawable.stop_icon);
                }

                // The click goes through onStopSessionButtonClicked, which branches again on the
                // payment type.
                this._stopSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainMenuActivity.this.onStopSessionButtonClicked();
                    }
                });

                // Time remaining is formatted from the payment's seconds until expiry.
                this._bigTimeRemainingTextView.setText(Constants.getShortTimeFormatFromSeconds(User.getCurrentUser().getLastSuccessfulPayment().getSecondsUntilExpiry(), false, true));
                this._parkNameHeaderTextView.setText(payment.getParkType(true) + " & Vehicle");
                this._parkNameTextView.setText(payment.getBayName() + " - " + payment.getVehicle().getLicensePlate());
                // The expiry time is formatted as a 12-hour clock time, falling back to an empty
                // string.
                this._bigExpiresOnTextView.setText(Constants.getShortTimeTwelveHourTimeOnlyFormatOrDefault(payment.getExpiresOn(), ""));

                this._permitLinearLayout.setVisibility(View.GONE);
                // Converts 75 dp to pixels, with the 0.5 rounding to the nearest pixel. At density
                // 2.0 this is 150.5, cast to 150 px; the permit branch uses 85 dp, which at 3.0
                // gives 255 px.
                int pixels = (int) (75 * getResources().getDisplayMetrics().density + 0.5f);
                ViewGroup.LayoutParams extendedDetailsRelativeLayoutParams = this._extendedDetailsRelativeLayout.getLayoutParams();
                extendedDetailsRelativeLayoutParams.height = pixels;
                this._extendedDetailsRelativeLayout.setLayoutParams(extendedDetailsRelativeLayoutParams);

                // With a live payment, the first row is Start New Session instead of Pay.
                this._actionOptions.add(new RowItem(MainMenuOption.StartNewSession));
            } else if (permit != null) {
                this._stopSessionTextView.setText("Clear my parking session");
                this._stopSessionImageView.setImageResource(R.drawable.stop_icon);
                // A permit is cleared here and now. Alerts stop, notifications are cleared, the
                // close call is started under a waiting dialog, and the permit is removed locally
                // and the list rebuilt without waiting for the reply.
                this._stopSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stop the parking alert manager.
                        if (ParkingAlertManager.getCurrentInstance() != null) {
                            ParkingAlertManager.getCurrentInstance().stop();
                        }

                        // Cancel all notifications when session is stopped.
                        NotificationManager notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));
                        notificationManager.cancelAll();

                        // 1. Call the close permit service.
                        MainMenuActivity.this.showWaitingDialog(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the waiting dialog stops the close-permit manager.
                                ClosePermitManager.getCurrentInstance().stop();
                            }
                        });
                        // The listener is added before closePermit so the result callback can
                        // reach this screen; onPause removes it again.
                        ClosePermitManager.getCurrentInstance().addListener(MainMenuActivity.this);
                        ClosePermitManager.getCurrentInstance().closePermit();

                        // 2. end total session here.
                        User.getCurrentUser().clearLastSuccessfulPermit();
                        MainMenuActivity.this.setupListView();
                    }
                });

                this._bigTimeRemainingTextView.setText(Constants.getShortTimeFormatFromSeconds(
                        permit.getSecondsUntilExpiry(), false, true));
                this._parkNameHeaderTextView.setText(permit.getParkType(true) + " & Vehicle");
                this._parkNameTextView.setText(permit.getBayName() + " - " + permit.getVehicle().getLicensePlate());
                this._bigExpiresOnTextView.setText(Constants.getShortTimeTwelveHourTimeOnlyFormatOrDefault(permit.getExpiresOn(), ""));

                this._permitLinearLayout.setVisibility(View.VISIBLE);
                // The permit's string form is shown in the permit row, which only this branch
                // makes visible.
                this._permitTextView.setText(permit.toString());
                int pixels = (int) (85 * getResources().getDisplayMetrics().density + 0.5f);
                ViewGroup.LayoutParams extendedDetailsRelativeLayoutParams = this._extendedDetailsRelativeLayout.getLayoutParams();
                extendedDetailsRelativeLayoutParams.height = pixels;
                this._extendedDetailsRelativeLayout.setLayoutParams(extendedDetailsRelativeLayoutParams);

                // A permit alone still leaves Pay as the first row.
                this._actionOptions.add(new RowItem(MainMenuOption.Pay));
            }
        } else {
          // Hide the extended details area.
            this._extendedDetailsRelativeLayout.setVisibility(View.GONE);
            // With no live session, the panel is hidden and Pay is the first row.
            this._actionOptions.add(new RowItem(MainMenuOption.Pay));
        }

        // Check Availability and Find My Car are present in every state.
        this._actionOptions.add(new RowItem(MainMenuOption.CheckAvailability));
        this._actionOptions.add(new RowItem(MainMenuOption.FindMyCar));

        // In unregistered mode the four account rows are greyed out but can still be tapped. Their
        // handlers show the sign-up dialog, though Permit Park asks for location permission first.
        if (this.getApplicationSettings().getIsUsingUnregisteredUserMode()) {
            this._actionOptions.add(new RowItem(MainMenuOption.PermitPark.getName(), Color.LTGRAY));
            this._actionOptions.add(new RowItem(MainMenuOption.MyOffers, Color.LTGRAY));
            this._actionOptions.add(new RowItem(MainMenuOption.MyAccount, Color.LTGRAY));
            this._actionOptions.add(new RowItem(MainMenuOption.Settings, Color.LTGRAY));
        } else {
            // While a permit exists, the row reads Start New Permit Session; both labels lead to
            // onPermitParkClicked.
            if (User.getCurrentUser().getLastSuccessfulPermit() != null) {
                this._actionOptions.add(new RowItem(MainMenuOption.StartNewPermitSession));
            } else {
                this._actionOptions.add(new RowItem(MainMenuOption.PermitPark));
            }
            this._actionOptions.add(new RowItem(MainMenuOption.MyOffers));
            this._actionOptions.add(new RowItem(MainMenuOption.MyAccount));
            this._actionOptions.add(new RowItem(MainMenuOption.Settings));
        }
        // Help is always the last row.
        this._actionOptions.add(new RowItem(MainMenuOption.Help));

        // The list view and adapter are set up once, on the first call; later calls only refill
        // the list and notify the adapter.
        if (this._listView == null) {
            this._listView = (ListView) this.findViewById(R.id.listView1);

            this._adapter = new CustomArrayAdapter(this, R.layout.custom_list_item_subtitle, _actionOptions);
            ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.grey));
            this._listView.setDivider(divider);
            this._listView.setDividerHeight(1);
            this._listView.setAdapter(this._adapter);
            this._listView.setCacheColorHint(Color.TRANSPARENT);
            this._listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The row background is reset before handling the tap. The position indexes
                    // _actionOptions directly, because the adapter was built over it.
                    view.setBackgroundColor(Color.TRANSPARENT);
                    onMenuItemSelected(i);
                }
            });
        }
        // Tells the adapter that the rows changed. This is needed on every call, the first one
        // included.
        if (this._adapter != null) {
            this._adapter.notifyDataSetChanged();
        }
    }
    private boolean checkPermission() {
        // Only fine location is checked, although both fine and coarse are requested.
        int result = ContextCompat.checkSelfPermission(this, this.fineLocationPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Created only after the permission is granted, in onRequestPermissionsResult.
     */
    public LocationManager locationManager;
    String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    String coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Permission request codes. Each is handed to requestPermissions and matched in
     * onRequestPermissionsResult to resume one menu action.
     */
    private final int onPayClickedRequestCode = 500;
    private final int onCheckAvailabilityRequestCode = 501;
    private final int onFindMyCarRequestCode = 502;
    private final int onPermitParkRequestCode = 504;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked. The request lists fine location first, so index 0 is
        // the fine permission. A denial, or an empty result array from an interrupted request,
        // does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager = new LocationManager(this);
            // An unknown request code falls through the switch, and only the base class sees the
            // result.
            switch (requestCode) {
                case onPayClickedRequestCode:
                    onPayClicked();
                    break;
                case onCheckAvailabilityRequestCode:
                    onCheckAvailabilityClicked();
                    break;
                case onFindMyCarRequestCode:
                    onFindMyCarClicked();
                    break;
                case onPermitParkRequestCode:
                    onPermitParkClicked();
                    break;
            }
        }

        // The base class always gets the result, after this screen has acted on it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for fine and coarse location, passing the caller's request code through. On Android M
     * and later, when a rationale should be shown, an explanation dialog comes first and its OK
     * button makes the actual request; every other case requests straight away.
     */
    private void requestPermissions(int clickRequest){

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                alert_builder.setTitle("Location Access Required");
                alert_builder.setMessage("This app collects location data to enable\n• Pay for Parking\n• Check Availability\n• Permit Park\n• Find my Car\nFor example when paying for parking we check around your location to get the closest matching space so you don't pay for the wrong space.\nYour location is not accessed when the app is closed nor is any location data stored.");
                alert_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(MainMenuActivity.this,
                                new String[]{fineLocationPermission, coarseLocationPermission}, clickRequest);
                    }

                });
                // The dialog has no cancel button. Dismissing it without OK makes no permission
                // request at all.
                alert_builder.create().show();
            } else {
                // Fresh request
                ActivityCompat.requestPermissions(this,
                        new String[]{fineLocationPermission, coarseLocationPermission}, clickRequest);
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{fineLocationPermission, coarseLocationPermission}, clickRequest);
        }
    }

    /**
     * Method to handle when the user selects a row item from the menu.
     * @param index The index of the selected row.
     */
    private void onMenuItemSelected(int index) {
        // The row's label is mapped back to an option. A label that matches no constant gives null
        // and ends in the final else.
        MainMenuOption selectedOption = MainMenuOption.getItemByName(this._actionOptions.get(index).getLabel());

        // This logic determines what to do according to the selected menu option.
        if (selectedOption == MainMenuOption.Pay || selectedOption == MainMenuOption.StartNewSession) {
            if(!checkPermission()){
                requestPermissions(onPayClickedRequestCode);
            }
            else{
                User.getCurrentUser().addUserNotificationListener(this);
                onPayClicked();
            }
        } else if (selectedOption == MainMenuOption.CheckAvailability) {
            if(!checkPermission()){
                requestPermissions(onCheckAvailabilityRequestCode);
            }
            else {
                User.getCurrentUser().addUserNotificationListener(this);
                onCheckAvailabilityClicked();
            }
        } else if (selectedOption == MainMenuOption.FindMyCar) {
            if(!checkPermission()){
                requestPermissions(onFindMyCarRequestCode);
            }
            else {
                User.getCurrentUser().addUserNotificationListener(this);
                onFindMyCarClicked();
            }

        } else if (selectedOption == MainMenuOption.PermitPark || selectedOption == MainMenuOption.StartNewPermitSession) {
            if(!checkPermission()){
                requestPermissions(onPermitParkRequestCode);
            }
            else {
                User.getCurrentUser().addUserNotificationListener(this);
                onPermitParkClicked();
            }
        } else if (selectedOption == MainMenuOption.MyOffers) {
            // My Offers, My Account, Settings and Help need no location permission.
            onMyOffersClicked();
        } else if (selectedOption == MainMenuOption.MyAccount) {
            onMyAccountClicked();
        } else if (selectedOption == MainMenuOption.Settings) {
            onSettingsClicked();
        } else if (selectedOption == MainMenuOption.Help) {
            onHelpClicked();
        } else {
            ActivityHelper.displayCustomDialog(this, "Oops", "Option not yet supported", "Ok", R.drawable.fail_icon);
        }
    }

    /**
     * Method to handle when the user wishes to pay for parking.
     */
    private void onPayClicked() {
        // A session counts as live when it exists, has not expired, has not been stopped and has
        // zero or more seconds left. Only a live session triggers the confirmation; otherwise
        // payment details open directly.
        Payment currentPayment = User.getCurrentUser().getLastSuccessfulPayment();

        if (currentPayment != null && !currentPayment.hasExpired() && !currentPayment.getIsStopped() && currentPayment.getSecondsUntilExpiry() >= 0) {
            final CustomDialog customDialog = new CustomDialog(this, "Start New Session?");

            String message = "";
            // For Auto the message warns that confirming also stops the running pay-per-minute
            // session.
            if (currentPayment.getPaymentType() == Payment.PaymentType.Auto) {
                message = "\n\n(This will also stop your current pay per minute session)";
            }
            customDialog.showIcon(R.drawable.warn_icon);
            customDialog.showTextView(String.format("You still have minutes remaining on a current session.\n\nAre you sure you want to start a new session?%s", message));
            customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();

                    // Auto goes through the server close, and the details screen opens only after
                    // OK in the close callback. Other types are stopped locally and the details
                    // screen opens straight away.
                    if (User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
                        MainMenuActivity.this.stopSession(CloseSessionActivityOptions.PaySelectDetailsActivity);
                    } else {
                        // Stop the parking alert manager.
                        if (ParkingAlertManager.getCurrentInstance() != null) {
                            ParkingAlertManager.getCurrentInstance().stop();
                        }

                        // Cancel all notifications when session is stopped.
                        NotificationManager notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));
                        notificationManager.cancelAll();

                        User.getCurrentUser().clearLastSuccessfulPayment(true);
                        MainMenuActivity.this.setupListView();
                        Intent intent = new Intent(MainMenuActivity.this, PaySelectDetailsActivity.class);
                        startActivityForResult(intent, 5);
                    }
                }
            });

            customDialog.showSecondaryButton("No", null);
            customDialog.show();
        } else {
            // Opened with request code 5, like the other result-returning screens.
            Intent intent = new Intent(this, PaySelectDetailsActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Method to handle when the user wishes to check if there is any availability at or around their current location.
     */
    private void onCheckAvailabilityClicked() {
        // Availability is opened for a result with code 5.
        Intent intent = new Intent(this, FindActivity.class);
        this.startActivityForResult(intent, 5);
    }

    /**
     * Method to handle when the user wishes to find their car.
     */
    private void onFindMyCarClicked() {
        // Find My Car is opened without expecting a result.
        Intent intent = new Intent(this, FindMyCarActivity.class);
        this.startActivity(intent);
    }

    /**
     * Method to handle when the user wishes to permit park.
     */
    private void onPermitParkClicked() {
        // Unregistered users get the sign-up dialog, and no permit flow starts.
        if (this.getApplicationSettings().getIsUsingUnregisteredUserMode()) {
            this.onShowSignUpDialog();
            return;
        }

        Payment currentPayment = User.getCurrentUser().getLastSuccessfulPayment();

        // Check if the current user has a valid payment in progress.
        if (currentPayment != null && !currentPayment.hasExpired() && !currentPayment.getIsStopped() && currentPayment.getSecondsUntilExpiry() >= 0) {
            final CustomDialog customDialog = new CustomDialog(this, "Start New Session?");

            String message = "";
            if (currentPayment.getPaymentType() == Payment.PaymentType.Auto) {
                message = "\n\n(This will also stop your current pay per minute session)";
            }
            customDialog.showIcon(R.drawable.warn_icon);
            customDialog.showTextView(String.format("You still have minutes remaining on a current session.\n\nAre you sure you want to start a new permit park session?%s", message));
            customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();

                    // On Yes the permit is cleared first, whichever branch follows.
                    User.getCurrentUser().clearLastSuccessfulPermit();

                    if (User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
                        // Auto: the permit screen opens only after OK in the close-payment
                        // callback.
                        MainMenuActivity.this.stopSession(CloseSessionActivityOptions.PermitSelectPermitActivity);
                    } else {
                        // Stop the parking alert manager.
                        if (ParkingAlertManager.getCurrentInstance() != null) {
                            ParkingAlertManager.getCurrentInstance().stop();
                        }

                        // Cancel all notifications when session is stopped.
                        NotificationManager notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));
                        notificationManager.cancelAll();

                        User.getCurrentUser().clearLastSuccessfulPayment(true);
                        MainMenuActivity.this.setupListView();

                        Intent intent = new Intent(MainMenuActivity.this, PermitSelectPermitActivity.class);
                        startActivityForResult(intent, 5);
                    }
                }
            });

            customDialog.showSecondaryButton("No", null);
            customDialog.show();
        } else {
            // With no live payment, any old permit is cleared before the permit flow opens.
            User.getCurrentUser().clearLastSuccessfulPermit();
            Intent intent = new Intent(this, PermitSelectPermitActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Method to handle when the user wishes to view available offers.
     */
    private void onMyOffersClicked() {
        // Unregistered users get the sign-up dialog instead of offers.
        if (this.getApplicationSettings().getIsUsingUnregisteredUserMode()) {
            this.onShowSignUpDialog();
            return;
        }

        // Navigate to My Offers menu activity.
        Intent intent = new Intent(this, MyOffersMenuActivity.class);
        this.startActivity(intent);
    }

    /**
     * Method to handle when the user wishes to view their account.
     */
    private void onMyAccountClicked() {
        // Unregistered users get the sign-up dialog instead of the account screen.
        if (this.getApplicationSettings().getIsUsingUnregisteredUserMode()) {
            this.onShowSignUpDialog();
            return;
        }

        // Navigate to the My Account activity.
        Intent intent = new Intent(this, MyAccountActivity.class);
        this.startActivity(intent);
    }

    /**
     * Method to handle when the user wishes to view the Settings.
     */
    private void onSettingsClicked() {
        // Unregistered users get the sign-up dialog instead of settings.
        if (this.getApplicationSettings().getIsUsingUnregisteredUserMode()) {
            this.onShowSignUpDialog();
            return;
        }

        // Navigate to the Settings activity.
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    /**
     * Method to handle when the user wishes to view help information.
     */
    private void onHelpClicked() {
        // Navigate to the Quick Help activity.
        Intent intent = new Intent(this, QuickHelpActivity.class);
        // Help has no mode check, so it works for unregistered users as well.
        this.startActivity(intent);
    }

    /**
     * Method to handle when the logout button was clicked in the header view.
     */
    private void onLogoutButtonClicked() {

        // Yes logs out with LoggedOutRequestCode and clears the saved password; No only closes the
        // dialog.
        final CustomDialog customDialog = new CustomDialog(this, "Log Out?");
        customDialog.showIcon(R.drawable.warn_icon);
        customDialog.showTextView("Are you sure you want to log out?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                MainMenuActivity.this.onLogout(true, Constants.LoggedOutRequestCode);
            }
        });

        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    /**
     * Method to show the sign up dialog.
     */
    private void onShowSignUpDialog() {

        // "Sign up!" logs out with SignUpRequestCode, so the screen that started this one receives
        // that code; "Not now" only closes the dialog.
        final CustomDialog customDialog = new CustomDialog(this, "Create Meterly Account?");
        customDialog.showIcon(R.drawable.warn_icon);
        customDialog.showTextView("Sign up to enable this option.\n\nWould you like to sign up now?");
        customDialog.setPrimaryButton("Sign up!", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                MainMenuActivity.this.onLogout(true, Constants.SignUpRequestCode);
            }
        });

        customDialog.showSecondaryButton("Not now", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Method to handle that the user has logged out of the system, by either disassociating their cached password or not.
     *
     * @param clearPassword A boolean value to determine if the cached password should be cleared.
     * @param resultCode The result code set on this activity before it finishes.
     */
    private void onLogout(boolean clearPassword, int resultCode) {
        // Clear the cached password.
        if (clearPassword) {
            // The cleared password is saved at once so it persists.
            this.getApplicationSettings().setLastSuccessfulPassword(null);
            this.getApplicationSettings().save(this);
        }

        // The helper runs while the current user is still set; the user is cleared right after it.
        ActivityHelper.onLogout();

        // The user is set to null before finish. Callbacks that can arrive later, such as
        // onPostExecute, check isFinishing before they read the user.
        User.setCurrentUser(null);
        this.setResult(resultCode);
        this.finish();
    }

    /**
     * Method to check that the user has an internet connection.
     */
    private void checkUserHasInternet() {
        // If the user does not have an internet connection, alert them and then close the app.
        if (!ActivityHelper.hasInternet(this)) {
            ActivityHelper.notifyIfHaveNoInternet(this);
            // Finishes this screen after the no-internet notice.
            this.finish();
        }
    }

    /**
     * Method to get the user's account details.
     */
    private void getUserAccountDetails() {
        // Cancelling the dialog only forgets the task reference. The task itself is not stopped,
        // so onPostExecute still runs when it returns.
        this.showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                MainMenuActivity.this._worker = null;
            }
        });

        User user = User.getCurrentUser();
        // Posts {"SID":"<sid>", "ApplicationDetails":"<details>"} to the configured data services
        // URL with /GetPublicUserAccountDetails appended. Both values come from the user's
        // authorization result.
        JsonRequest jsonRequest = new JsonRequest(
                String.format("%s/GetPublicUserAccountDetails", Config.getSyderiaDataServicesUrl()),
                String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}", user.getAuthorizationResult().getSID(), user.getAuthorizationResult().getApplicationDetails()));
        if (Config.DISPLAY_DEBUG_MESSAGES) {
            // The request body is logged only when debug messages are enabled.
            Log.d("GetPublicUserAccountDetailsRequest", jsonRequest.getJsonBody());
        }
        // The listener is set before execute, so the finished task reports to onPostExecute.
        this._worker = (GetUserDetailsQueryServerAsyncTask) new GetUserDetailsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(jsonRequest);
    }

    /**
     * Method to display a warning message to the user when the payment has expired or has less than a minute remaining.
     */
    private void showWarningMessage() {
        // Reached from onTopUpClicked when the payment has expired or has under a minute left. Yes
        // goes on to the cost screen; No only closes the dialog.
        final CustomDialog confirmClearPaymentsDialog = new CustomDialog(this, "Warning");
        confirmClearPaymentsDialog.showIcon(R.drawable.warn_icon);
        confirmClearPaymentsDialog.showTextView("Your parking has expired.\n\nAs you are paying for the same space again, please ensure you do not exceed the maximum time zone for this parking space.\n\n Do you wish to proceed?");
        confirmClearPaymentsDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearPaymentsDialog.dismiss();
                MainMenuActivity.this.goToSelectCostActivity();
            }
        });

        confirmClearPaymentsDialog.showSecondaryButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearPaymentsDialog.dismiss();
            }
        });
        confirmClearPaymentsDialog.show();
    }

    /**
     * Method to handle what happens when the user wishes to top up the payment.
     */
    private void onTopUpClicked() {
        // With no payment nothing happens. For example, take a Manual payment that can be topped
        // up in a classic zone with a 120-minute maximum. With 120 minutes bought it shows the
        // limit message; with 60 bought and 10 left it opens the cost screen; with 60 bought and
        // expired it shows the warning.
        Payment currentPayment = User.getCurrentUser().getLastSuccessfulPayment();

        if (currentPayment != null) {
            // Auto payment types cannot be topped up from the app.
            if (currentPayment.getPaymentType() == Payment.PaymentType.Auto) {
                // An Auto payment is always refused; canTopUp only picks the wording of the
                // message.
                if (currentPayment.canTopUp()) {
                    ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, you cannot top up a pay per minute payment.", "Ok", R.drawable.fail_icon);
                } else {
                    ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, you cannot top up this park.", "Ok", R.drawable.fail_icon);
                }
            } else {
                // The bay's time zone is read only for payments that are not Auto.
                SyderiaTimeZone bayParkingTimeZone = currentPayment.getBayDetails().getBayParkingTimeZone();
                if (currentPayment.canTopUp()) {
                    // The maximum occupation time for a classic zone has already been reached.
                    if (bayParkingTimeZone.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() &&
                            currentPayment.getTotalMinutesPurchased() >= bayParkingTimeZone.getMaximumOccupationTimeInMinutes()) {
                        ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, you have reached the limit for minutes to purchase on this %s.", currentPayment.getParkType(false)), "Ok", R.drawable.fail_icon);
                    } else if (!currentPayment.hasExpired() && (User.getCurrentUser().getLastSuccessfulPayment() == null ||
                            User.getCurrentUser().getLastSuccessfulPayment().getMinutesUntilExpiry() >= 1)) { // Show the Select Cost Activity as per normal. Here the user can determine how long they wish to top up their current park for.
                        this.goToSelectCostActivity();
                    } else {
                        this.showWarningMessage();
                    }
                } else {
                    // A classic time restricted zone with a single fee charge cannot be topped up from the app.
                    if (bayParkingTimeZone.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() &&
                            bayParkingTimeZone.getCharges().size() == 1 && bayParkingTimeZone.getCharges().get(0).getChargeType() == SyderiaTimeZoneChargeType.Fee) {
                        // This message applies only when the zone is classic time-restricted and
                        // has exactly one charge, of type Fee; any other zone gets the general
                        // refusal.
                        ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, you cannot top up this parking using the smartphone app.", "Ok", R.drawable.fail_icon);
                    } else {
                        ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, you cannot top up this park.", "Ok", R.drawable.fail_icon);
                    }
                }
            }
        }
    }

    /**
     * The temporary payment is seeded from the last successful payment, so the cost screen tops up
     * the existing session. onResume discards it when this screen returns.
     */
    private void goToSelectCostActivity() {
        // Set up the CurrentTempPayment for existing payments.
        User.getCurrentUser().setupCurrentTempPaymentFromLastSuccessfulPayment();

        // Go to the Select Cost Activity.
        Intent intent = new Intent(MainMenuActivity.this, PaySelectCostActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * For Auto, under one minute left clears the payment locally with no server call. For example,
     * 0 minutes clears at once, while 5 minutes asks first. Manual goes to the top-up flow, and
     * any other type is cleared.
     */
    private void onStopSessionButtonClicked() {
        if (User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
            // Just clear the payments if there are less than one minutes left on the current payment.
            if (User.getCurrentUser().getLastSuccessfulPayment().getMinutesUntilExpiry() < 1) {
                User.getCurrentUser().clearLastSuccessfulPayment(true);
                this.setupListView();
            } else { // Otherwise ask the user if they are sure they wish to stop their session.
                this.showStopSessionDialog();
            }
        } else if (User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Manual) {
            this.onTopUpClicked();
        } else { // Otherwise just clear the payment.
            User.getCurrentUser().clearLastSuccessfulPayment(true);
            this.setupListView();
        }
    }

    private void showStopSessionDialog() {
        // The wording uses the same bay rule as the close dialogs. Yes calls stopSession with
        // None, so the user stays on the menu afterwards.
        final CustomDialog confirmClearPaymentsDialog = new CustomDialog(this, "Stop Session?");
        confirmClearPaymentsDialog.showIcon(R.drawable.warn_icon);
        confirmClearPaymentsDialog.showTextView(String.format("Are you sure you want to stop you parking session %s %s?",
                User.getCurrentUser().getLastSuccessfulPayment().getBayDetails().getRegion() == null ? "on space": "in zone",
                User.getCurrentUser().getLastSuccessfulPayment().getBayName()));
        confirmClearPaymentsDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearPaymentsDialog.dismiss();
                MainMenuActivity.this.stopSession(CloseSessionActivityOptions.None);
            }
        });

        confirmClearPaymentsDialog.showSecondaryButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearPaymentsDialog.dismiss();
            }
        });
        confirmClearPaymentsDialog.show();
    }

    private void stopSession(final CloseSessionActivityOptions closeSessionActivityOptions) {
        // Stored before the call so the close callback can read it when OK is pressed.
        this._closeSessionActivityOption = closeSessionActivityOptions;

        // Cancelling the waiting dialog stops the close-payment manager if one exists.
        this.showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (ClosePaymentManager.getCurrentInstance() != null) {
                    ClosePaymentManager.getCurrentInstance().stop();
                }
            }
        });
        // The listener is added before closePayment so the result reaches onSuccessfulClosePayment
        // or onFailedClosePayment; onPause removes it again.
        ClosePaymentManager.getCurrentInstance().addClosePaymentManagerListener(this);
        ClosePaymentManager.getCurrentInstance().closePayment();
    }

    /**
     * Cancels every notification this app has posted, not only the parking alert.
     */
    private void cancelNotification() {
        // Cancel all notifications when session is stopped.
        NotificationManager notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));
        notificationManager.cancelAll();
    }

    /**
     * True only when all four hold: registered mode, a balance below 5, no running Auto payment
     * (none, expired, or another type), and the local currency code equal to one fixed code,
     * ignoring case. For example, 4.50 with no payment and that code gives true, while 5.00 gives
     * false.
     */
    private boolean shouldShowTopUpDialog() {
        return !this.getApplicationSettings().getIsUsingUnregisteredUserMode() &&
                User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency() < 5 &&
                (User.getCurrentUser().getLastSuccessfulPayment() == null || User.getCurrentUser().getLastSuccessfulPayment().hasExpired() ||
                        User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() != Payment.PaymentType.Auto) &&
                User.getCurrentUser().getAccountBalance().getLocalCurrencyCode().equalsIgnoreCase("NZ$");
    }

    /**
     * Yes opens the account screen; No only closes the dialog.
     */
    private void showTopUpDialog() {
        final CustomDialog customDialog = new CustomDialog(this, "Top Up?");
        customDialog.showTextView("Your account balance is running low. Would you like to top up?");
        customDialog.showIcon(R.drawable.warn_icon);
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                MainMenuActivity.this.goToMyAccountActivity();
            }
        });
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    private void goToMyAccountActivity() {
        Intent intent = new Intent(this, MyAccountActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onSuccessfulClosePermit(ClosePermitManager manager) {
        // The permit was already cleared from the user in the button handler; this only closes the
        // dialog and reports the result.
        this.dismissWaitingDialog();
        ActivityHelper.displayCustomDialog(this, "Success", "Successfully close the session.", "Ok", R.drawable.success_icon);
    }

    @Override
    public void onFailedClosePermit(ClosePermitManager manager) {
        // Only a message is shown; the locally cleared permit is not restored here.
        this.dismissWaitingDialog();
        ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, we could not close your permit session at this moment. Please phone 0800 555 0199.", "Ok", R.drawable.fail_icon);
    }

    //endregion

    //region Overridden BaseActivity Methods
    @Override
    protected boolean getShouldFinishIfNoInternetOrGPS() {
        // Answers false to the base class query; this screen runs its own internet check in
        // onCreate.
        return false;
    }

    /**
     * Back does nothing. This screen finishes only through onLogout or the no-internet check.
     */
    @Override
    public void onBackPressed() {}
    //endregion

    //region Enums / Classes
    private enum CloseSessionActivityOptions { None, PaySelectDetailsActivity, PermitSelectPermitActivity }
    //endregion
}
