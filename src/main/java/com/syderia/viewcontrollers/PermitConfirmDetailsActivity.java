/*
 * Shows a summary of the current temp permit and its bay on a map, then applies the permit to that
 * bay through an ApplyPermitToBay request. The request goes out when Apply is pressed. Its result
 * comes back in onPostExecute, which either runs the success path or shows a message chosen by
 * error code. On success the user's permit state is updated, the permit is saved to application
 * settings, ParkingAlertManager is started and a notification is cancelled. A dialog then finishes
 * the screen with CompletedTaskRequestCode, which the calling check screen passes up. The Back key
 * asks for confirmation before leaving without applying.
 */
package com.syderia.viewcontrollers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ParkingAlertManager;
import com.syderia.model.Permit;
import com.syderia.model.User;
import com.syderia.model.web.ApplyPermitToBayJsonResult;
import com.syderia.model.web.ApplyPermitToBayQueryServerAsyncTask;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

public class PermitConfirmDetailsActivity extends BaseFragmentActivity implements QueryServerAsyncTaskNotificationListener<ApplyPermitToBayJsonResult>, IHeaderViewControl
{
    /**
     * Captured once in onCreate and used for the request and the map; bindUI reads the permit from
     * User again.
     */
    private Permit _currentTempPermit;
    /**
     * Non-null while a request is pending, which blocks a second Apply; cleared on cancel or when
     * the result is handled.
     */
    private ApplyPermitToBayQueryServerAsyncTask _worker;

    @Override
    public void initializeHeaderView()
    {
        this.getHeaderView()
            .showTitle(this.getHeaderTitle())
            .showButton(this.getButtonTitle(), this.onButtonClicked())
            .showProgressImageView(this.getProgressImageViewDrawableId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (_canContinue)
        {
            // Set before bindUI so the permit is in hand before the map and the Apply button use
            // it.
            _currentTempPermit = User.getCurrentUser().getCurrentTempPermit();		
            this.bindUI();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unlike the check screen, _worker is kept, so a request still running is handled by
        // onPostExecute.
        this.dismissWaitingDialog();
    }

    @Override
    public void onBackPressed()
    {
    	// if the user has not applied their permit, we must warn them that if they leave the screen, their permit won't be applied
        final CustomDialog cancelConfirmDialog = new CustomDialog(this, "Cancel Apply Permit?");
        cancelConfirmDialog.showIcon(R.drawable.warn_icon);
        cancelConfirmDialog.showTextView("You have not applied your permit, are you sure you want to go back?");
        cancelConfirmDialog.setPrimaryButton("Yes", new View.OnClickListener() 
        { 
            @Override 
            public void onClick(View v) 
            {
                cancelConfirmDialog.dismiss();
                // The screen finishes here without setting a result.
                finish();		
            } 
        });
        cancelConfirmDialog.showSecondaryButton("No", null);
        cancelConfirmDialog.show();
    }

    @Override
    protected void bindUI()
    {
        // The layout is set before super.bindUI so the views it and the lines below look up are
        // present.
        this.setContentView(R.layout.permit_confirm);
        super.bindUI();

        this.initializeHeaderView();

        ((TextView) this.findViewById(R.id.permitValueTextView)).setText(User.getCurrentUser().getCurrentTempPermit().toString());
        ((TextView) this.findViewById(R.id.parkNameValueTextView)).setText(User.getCurrentUser().getCurrentTempPermit().getBayName());
        ((TextView) this.findViewById(R.id.vehicleValueTextView)).setText(User.getCurrentUser().getCurrentTempPermit().getVehicle().getLicensePlate());    	
        ((TextView) this.findViewById(R.id.expiresOnValueTextView)).setText(Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getCurrentTempPermit().getExpiresOn(), "N/A"));
        
    }

    @Override
    public void mapLoaded()
    {
        if (_map != null)
        {
            // map data
            Permit tempPermit = User.getCurrentUser().getCurrentTempPermit();

            if (tempPermit != null && tempPermit.getBayDetails() != null)
            {
                CheckBayJsonResult details = tempPermit.getBayDetails();

                // zoom to the region
                if (details.getRegion() != null)
                {
                    // Only zooms to the region; if a bay location exists, the move at 643 replaces
                    // this view.
                    this.zoomToRegion(details.getRegionLocations());
                }
            }

            if (_currentTempPermit.getBayDetails().getRegion() != null)
            {
                // The polygon uses getRegionLocations(), the same list used for the zoom.
                this.createPolygon(_currentTempPermit.getBayDetails().getRegionLocations());
            }

            if (User.getCurrentUser().getCurrentTempPermit().getBayDetails().getBayLocation() != null)
            {    			
                // The bay marker uses frog_occupied and takes its title from the permit's bay
                // name.
                this.createMarker(_currentTempPermit.getBayName(), _currentTempPermit.getBayDetails().getBayLocation(), R.drawable.frog_occupied);

                float zoomLevel = 19;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(_currentTempPermit.getBayDetails().getBayLocation(), zoomLevel);
                _map.moveCamera(update);
            }
        }
    }

    /**
     * A task that is not the current _worker was cancelled by the user, and its result is ignored
     * with no message. Success is checked first. Otherwise the first error with a positive code
     * picks the message: 11010 to 11014 get specific text, any other shows its code, as in "An
     * error (42) occurred". Errors with code 0 or less are skipped. If none remain, or on a null
     * result or an exception, the generic message at the end is shown.
     */
    @Override
    public void onPostExecute(QueryServerAsyncTask<ApplyPermitToBayJsonResult> asyncTask)
    {
        // The dialog is dismissed before the identity check, so even an ignored result closes it.
        this.dismissWaitingDialog();

        if (_worker == asyncTask)
        {
            try
            {
                // Cleared first so Apply can start a new request whatever the outcome below.
                _worker = null;

                // The task has already reported completion, so get() returns its stored value; an
                // exception goes to the catch and then to the generic message.
                ApplyPermitToBayJsonResult result = asyncTask.get();

                if (result != null)
                {
                    if (Config.DISPLAY_DEBUG_MESSAGES)
                    {
                        Log.d("Confirm Details", result.getJsonString());
                    }

                    if (result.getSuccess() == true)
                    {
                        // success!
                        onSuccessfullyAppliedPermitToBay();
                        return;
                    }
                    else if (result.getErrors().isEmpty() == false)
                    {
                        // Returns on the first error with a positive code, so later errors in the
                        // list are not shown.
                        for (JsonError error : result.getErrors())
                        {
                            if (error.getCode() > 0)
                            {
                                if (error.getCode() == 11010)
                                {
                                    this.onFailedToApplyPermit("Sorry, this permit does not exist.");
                                    return;
                                }
                                else if (error.getCode() == 11011)
                                {
                                    this.onFailedToApplyPermit("Sorry, this permit has been cancelled. Please manually pay for your parking");
                                    return;
                                }
                                else if (error.getCode() == 11012)
                                {
                                    this.onFailedToApplyPermit("Sorry, this permit has expired. Please manually pay for your parking");
                                    return;
                                }
                                else if (error.getCode() == 11013)
                                {
                                    this.onFailedToApplyPermit("Sorry, this permit cannot be applied. Please manually pay for your parking");
                                    return;
                                }
                                else if (error.getCode() == 11014)
                                {
                                    this.onFailedToApplyPermit("Sorry, this permit cannot be used for this specific space. Please manually pay for your parking");
                                    return;
                                }
                                else
                                {
                                    if (Config.DISPLAY_DEBUG_MESSAGES)
                                    {
                                        Log.d("Error: " + error.getCode(), error.getMessage());
                                    }
                                    
                                    this.onFailedToApplyPermit(String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(error.getCode())));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Reached on a null result, an exception, or a failed result with no positive error
            // code.
            this.onFailedToApplyPermit("An error has occurred - the action was not completed. Please try again.");
        }
    }
	
    @Override
    public View.OnClickListener onButtonClicked()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onApplyButtonClicked();
            }
        };
    }

    @Override
    public String getHeaderTitle()
    {
        return "Confirm Permit";
    }

    @Override
    public String getAccountBalanceText()
    {
        // does not apply to this screen
        return null;
    }

    @Override
    public int getProgressImageViewDrawableId()
    {
        return R.drawable.progress4_3;
    }

    @Override
    public String getButtonTitle()
    {
        return "Apply";
    }

    private void onApplyButtonClicked()
    {	
        this.applyPermit();	
    }

    private void applyPermit()
    {
        // While a request is pending, Apply does nothing; cancelling the dialog clears _worker, so
        // the old result is dropped and Apply works again.
        if (_worker == null)
        {
            this.showWaitingDialog(new DialogInterface.OnCancelListener()
		    {
		        @Override
		        public void onCancel(DialogInterface dialog)
		        {
		        	_worker = null;
		        }
		    });
            
            // BayName takes the bay details' getUniqueName rather than the getBayName value shown
            // on screen.
            String json = String.format(
                "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"PermitPrefix\":\"%s\", \"PermitNumber\":\"%s\", \"Email\":\"%s\", \"BayName\":\"%s\", \"VehicleRegistrationNumber\":\"%s\"}",
                User.getCurrentUser().getAuthorizationResult().getSID(),
                User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                _currentTempPermit.getPrefix(),
                _currentTempPermit.getPermitNumber(),
                User.getCurrentUser().getEmail(),
                _currentTempPermit.getBayDetails().getUniqueName(),
                _currentTempPermit.getVehicle().getLicensePlate()
            );

            JsonRequest request = new JsonRequest(Config.getSyderiaDataServicesUrl() + "/ApplyPermitToBay", json);

            if (Config.DISPLAY_DEBUG_MESSAGES)
            {
                Log.d("PermitConfirmDetailsActvitiy.onPermitConfirmedButtonClicked", request.getJsonBody());
            }

            // The listener is set before execute so completion reaches onPostExecute; the task is
            // kept for the identity check.
            _worker = (ApplyPermitToBayQueryServerAsyncTask) new ApplyPermitToBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
        }
    }
	
    private void onSuccessfullyAppliedPermitToBay()
    {
        // Called first; the dialog text and the settings update below then read
        // getLastSuccessfulPermit.
        User.getCurrentUser().currentTempPermitProcessedSuccessfully();
        // Moves the header to the final progress image.
        this.getHeaderView().showProgressImageView(R.drawable.progress4_4);

        final CustomDialog successfullyAppliedPermitDialog = new CustomDialog(this, "Success");
        successfullyAppliedPermitDialog.showTextView(String.format("Your permit (%s) has been successfully applied to space %s.", User.getCurrentUser().getLastSuccessfulPermit().toString(), User.getCurrentUser().getLastSuccessfulPermit().getBayName()));
        successfullyAppliedPermitDialog.showIcon(R.drawable.success_icon);
        successfullyAppliedPermitDialog.setPrimaryButton("Ok", new View.OnClickListener() 
        { 
            @Override 
            public void onClick(View v) 
            {
                successfullyAppliedPermitDialog.dismiss();
                PermitConfirmDetailsActivity.this.setResult(Constants.CompletedTaskRequestCode);
                PermitConfirmDetailsActivity.this.finish();			
            } 
        });
        // The back key closes the dialog the same way as Ok; returning true consumes every key, so
        // none reach the dialog's default handling.
        successfullyAppliedPermitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) 
                {
                    successfullyAppliedPermitDialog.dismiss();
                    PermitConfirmDetailsActivity.this.setResult(Constants.CompletedTaskRequestCode);
                    PermitConfirmDetailsActivity.this.finish();
                }

                return true;
            }
        });
        successfullyAppliedPermitDialog.show();
        
        // update last selected permit in application settings
        this.getApplicationSettings().setLastSelectedPermit(User.getCurrentUser().getLastSuccessfulPermit().toString());
        // Saved right after the last selected permit is set, so the change is persisted.
        this.getApplicationSettings().save(this);
        // The alert manager is started only if an instance already exists; none is created here.
        if (ParkingAlertManager.getCurrentInstance() != null)
        {
            ParkingAlertManager.getCurrentInstance().start();
        }

        // cancel the notification if it's showing
        try
        {
            // Inside try so a failure to cancel the notification does not interrupt the rest of
            // the success path.
            NotificationManager nm = (NotificationManager)(getSystemService(Context.NOTIFICATION_SERVICE));
            nm.cancel(Constants.ParkingExpiredNotification);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void onFailedToApplyPermit(String errorMessage)
    {
        // Shows the message only; the screen stays open so Apply can be pressed again.
        ActivityHelper.displayCustomDialog(
            this, 
            "Oops", 
            errorMessage, 
            "Ok", 
            R.drawable.fail_icon
        );
    }
}
