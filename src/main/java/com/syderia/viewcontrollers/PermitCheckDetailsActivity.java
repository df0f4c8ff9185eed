/*
 * Shows the bay from the current user's temp permit on a map and lets the user pick a nearby
 * alternative before moving on to confirmation. Picking an alternative sends a CheckBay request
 * for the tapped position. On success the returned details replace the temp permit's bay details
 * and loadMap is called. The Next button asks the shared GetPermitManager for permit details, then
 * opens PermitConfirmDetailsActivity for a result. A completed or sign-up result code is passed
 * back to this screen's caller. The temp permit held by User.getCurrentUser() is the state shared
 * between these steps and the next screen.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.GetPermitManager;
import com.syderia.model.GetPermitManagerListener;
import com.syderia.model.Permit;
import com.syderia.model.User;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.CheckBayQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewmodel.IHeaderViewControl;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PermitCheckDetailsActivity extends BaseFragmentActivity implements QueryServerAsyncTaskNotificationListener<CheckBayJsonResult>, GetPermitManagerListener, IHeaderViewControl
{
    /**
     * Markers for the alternative locations, filled only by showNearbyFrogs; mapLoaded hides their
     * info windows and changeFrog does not empty the list.
     */
    private List<Marker> _frogMarkers = new ArrayList<Marker>();
    /**
     * The CheckBay task in flight; onPostExecute compares by identity, so setting this to null
     * (cancel, pause) makes any pending result be ignored.
     */
    private CheckBayQueryServerAsyncTask _worker;
    /**
     * Read from the temp permit in bindUI; used as the bay marker title and sent unchanged as
     * BayName when an alternative position is queried.
     */
    private String _bayName;
    /**
     * Stops showNearbyFrogs from adding the alternative markers twice; changeFrog resets it so the
     * option works again after the map is cleared.
     */
    private boolean _hasShownFrogs;  
    /**
     * Set in mapLoaded only when the bay details have a location; showNearbyFrogs hides its info
     * window.
     */
    private Marker _bayLocationMapMarker;

    @Override
    public void initializeHeaderView()
    {
        // The header takes its title, button and progress image from the IHeaderViewControl
        // getters below; the button runs onNextButtonClicked.
        this.getHeaderView()
            .showTitle(this.getHeaderTitle())
            .showButton(this.getButtonTitle(), this.onButtonClicked())
            .showProgressImageView(this.getProgressImageViewDrawableId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // _canContinue is inherited; when it is false no layout is bound and none of the views
        // used later exist.
        if (_canContinue)
        {
            this.bindUI();
        }
    }

    /**
     * GetPermitManager is shared through getCurrentInstance, so this screen unregisters and stops
     * it when leaving. That way no permit callback reaches a paused screen. With _worker null, a
     * CheckBay result arriving later is dropped in onPostExecute.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // The shared instance stays null until something creates it, as getPermitDetails does on
        // the first Next press.
        if (GetPermitManager.getCurrentInstance() != null)
        {
            GetPermitManager.getCurrentInstance().removeGetPermitManagerListener(this);
            GetPermitManager.getCurrentInstance().stop();
        }
        
        this.dismissWaitingDialog();
        
        if (_worker != null)
        {
            _worker = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result code, not the request code, is checked, so the same code is set here and this
        // screen finishes too, passing a completed task or sign-up up one more level.
        if (resultCode == Constants.CompletedTaskRequestCode)
        {
            this.setResult(Constants.CompletedTaskRequestCode);
            this.finish();
        }
        else if (resultCode == Constants.SignUpRequestCode)
        {
            this.setResult(Constants.SignUpRequestCode);
            this.finish();
        }
    }
    
    @Override
    protected void bindUI()
    {
        // The layout is set before super.bindUI and bindButton so the views they look up are
        // present.
        this.setContentView(R.layout.pay_check);
        super.bindUI();

        this.initializeHeaderView();

        // Without a temp permit _bayName stays null, and shouldShowAlternativeLocationsButton below
        // hides the button.
        if (User.getCurrentUser().getCurrentTempPermit() != null)
        {
            _bayName = User.getCurrentUser().getCurrentTempPermit().getBayName();
        }

        // bindButton returns the Button, so its visibility can be set after the listener is
        // attached.
        Button showAlternativeLocationsButton = this.bindButton(R.id.showAlternativeLocationsButton, new View.OnClickListener() 
        { 
            @Override 
            public void onClick(View v)
            { 
                onShowAlternativeLocationsButtonClicked(); 
            } 
        });

        if (this.shouldShowAlternativeLocationsButton())
        {
            showAlternativeLocationsButton.setVisibility(View.VISIBLE);
        }
        else
        {
            showAlternativeLocationsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void mapLoaded()
    {
        // _map can be null, and then nothing is drawn.
        if (_map != null)
        {
            // hide the info windows of the nearby park locations
            if (_frogMarkers != null && !_frogMarkers.isEmpty())
            {
                for (Marker frogMarker : _frogMarkers)
                {
                    frogMarker.hideInfoWindow();
                }
            }        	
        
            // map data
            Permit tempPermit = User.getCurrentUser().getCurrentTempPermit();

            if (tempPermit != null && tempPermit.getBayDetails() != null)
            {
                CheckBayJsonResult details = tempPermit.getBayDetails();

                // first show the region
                if (details.getRegion() != null)
                {
                    // The polygon uses getRegion().getLocations() while the zoom uses
                    // getRegionLocations(); the zoom is overridden below whenever a bay location
                    // exists.
                    this.createPolygon(details.getRegion().getLocations());
                    this.zoomToRegion(details.getRegionLocations());
                }

                // mark the bay location and zoom in on it
                if (details.getBayLocation() != null)
                {
                    _bayLocationMapMarker = this.createMarker(_bayName, details.getBayLocation(), R.drawable.frog_vacant);

                    // The camera ends on the bay at zoom 19 whenever a location exists; the move
                    // at 180 repeats it for the marker's position.
                    float zoomLevel = 19;
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(details.getBayLocation(), zoomLevel);
                    _map.moveCamera(update);
                }

                TextView confimSpaceTextView = (TextView) findViewById(R.id.confimSpaceTextView);
                // getParkType(false) here, while the header uses getParkType(true).
                confimSpaceTextView.setText(String.format("Confirm your %s details", tempPermit.getParkType(false)));
                
                if (_bayLocationMapMarker != null)
                {
                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_bayLocationMapMarker.getPosition(), 19));
                    // Opens only the bay marker's info window; the alternatives had theirs hidden
                    // above.
                    _bayLocationMapMarker.showInfoWindow();
                }
            }
        }
    }

    @Override
    public void onSuccessfulResult(GetPermitManager manager)
    {		
    	// Called by GetPermitManager once the Next request succeeds; the listener stays registered
    	// until onPause.
    	this.dismissWaitingDialog();
    	
    	// The manager's result is stored on the temp permit, which the confirm screen reads from
    	// User again.
    	User.getCurrentUser().getCurrentTempPermit().setExtendedDetails(manager.getResult());
    	
    	Intent i = new Intent(this, PermitConfirmDetailsActivity.class);
    	// CompletedTaskRequestCode is sent as the request code; the confirm screen's answer comes
    	// back in onActivityResult.
    	this.startActivityForResult(i, Constants.CompletedTaskRequestCode);
    }

    @Override
    public void onFailedResult(GetPermitManager manager)
    {
    	this.dismissWaitingDialog();
    	
       	ActivityHelper.displayCustomDialog(
       			this, 
       			"Oops", 
       			manager.getErrorMessage(), 
       			"Ok", 
       			R.drawable.fail_icon
		);
    }

    /**
     * A task that is not the current _worker was cancelled with the waiting dialog, dropped when
     * the screen paused, or replaced by a later one: its result is dropped. The error checks run in
     * a fixed order: 11020, then 100, then success. A null result, an exception from get(), or any
     * other outcome ends in onFailedBayCheck.
     */
    @Override
    public void onPostExecute(QueryServerAsyncTask<CheckBayJsonResult> asyncTask)
    {
        if (_worker != asyncTask)
        {
            return;
        }

        this.dismissWaitingDialog();

        // Once the identity check passed, a null _worker here can only mean asyncTask was null,
        // which falls to onFailedBayCheck.
        if (_worker != null)
        {
            try
            {
                // Cleared before reading, so this result is handled once and a later changeFrog
                // can start a new task.
                _worker = null;

                // The task has already reported completion, so get() returns its stored value; any
                // exception goes to the catch and then to onFailedBayCheck.
                CheckBayJsonResult result = asyncTask.get();
                
                if (result != null)
                {
                    if (Config.DISPLAY_DEBUG_MESSAGES)
                    {
                        Log.d("CheckBayJsonResult", result.getJsonString());
                    }

                    // check for the errors we are interested in here
                    if (result.getErrorByCode(11020) != null)
                    {
                        onFailedBayCheckDueToDisplayRestrictedBay();
                        return;
                    }
                    else if (result.getErrorByCode(100) != null)
                    {
                        onFailedBayCheck();
                        return;
                    }
                    else if (result.getSuccess() == true)
                    {
                        onSuccessfulBayCheck(result);
                        return;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        onFailedBayCheck();
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Zooms to 19 on the tapped marker before the base class handles the click.
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 19));

        return super.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        super.onInfoWindowClick(marker);

        // Only the alternative markers from showNearbyFrogs carry this title; the bay marker is
        // titled with _bayName, so it matches only if the name is that text.
        if (marker.getTitle().equalsIgnoreCase("Tap to change"))
        {
            this.changeFrog(marker);
        }
    }	

    @Override
    public View.OnClickListener onButtonClicked()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onNextButtonClicked();
            }
        };
    }

    @Override
    public String getHeaderTitle()
    {
        // Without a temp permit the title falls back to plain "Confirm".
        if (User.getCurrentUser().getCurrentTempPermit() == null)
        {
            return "Confirm";
        }

        return "Confirm " + User.getCurrentUser().getCurrentTempPermit().getParkType(true);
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
        return R.drawable.progress4_2;
    }

    @Override
    public String getButtonTitle()
    {
        return "Next";
    }

    private void onNextButtonClicked()
    {		
        // Earlier payment and permit outcomes are cleared before a new permit request starts.
        User.getCurrentUser().clearLastSuccessfulPayment(false);
        User.getCurrentUser().clearLastSuccessfulPermit();
        
        this.getPermitDetails();
    }

    private void getPermitDetails()
    {
        // Cancelling the waiting dialog stops the shared manager; this screen stays registered as
        // a listener until onPause.
        this.showWaitingDialog(new DialogInterface.OnCancelListener()
	    {
	        @Override
	        public void onCancel(DialogInterface dialog)
	        {
	        	if (GetPermitManager.getCurrentInstance() != null)
	            {
	                GetPermitManager.getCurrentInstance().stop();
	            }
	        }
	    });

    	// Created on first use and then shared through the static getter, so later screens and
    	// onPause see the same instance.
    	if (GetPermitManager.getCurrentInstance() == null)
        {
            GetPermitManager.setCurrentInstance(new GetPermitManager());
        }
        
    	// Registers before requesting so the result reaches onSuccessfulResult or onFailedResult.
    	GetPermitManager.getCurrentInstance().addGetPermitManagerListener(this);
    	GetPermitManager.getCurrentInstance().getPermitDetails(
    			User.getCurrentUser().getCurrentTempPermit()
		);
    }	

    /**
     * No name, or a name longer than three characters, hides the button. A name of exactly three
     * is shown only if Integer.parseInt accepts it: "123" and "-12" are shown, "12A" is hidden.
     * Shorter names, including an empty one, are always shown.
     */
    private boolean shouldShowAlternativeLocationsButton()
    {
        if (_bayName == null || _bayName.length() > 3)
        {
            return false;
        }
        else if (_bayName.length() == 3)
        {
            // a three character bay name only qualifies if it is numeric
            try
            {
                Integer.parseInt(_bayName);
                
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        return true;
    }

    private void onShowAlternativeLocationsButtonClicked()
    {
        // Reads the alternatives from the temp permit's bay details; an empty or null list shows
        // the message instead of markers.
        if (User.getCurrentUser().getCurrentTempPermit().getBayDetails().getAlternativeLocations() != null && !User.getCurrentUser().getCurrentTempPermit().getBayDetails().getAlternativeLocations().isEmpty())
        {
            this.showNearbyFrogs();
        }
        else
        {
            ActivityHelper.displayCustomDialog(
                this, 
                "Oops", 
                "There are no spaces nearby with the same name.", 
                "Ok", 
                R.drawable.fail_icon
            );
        }	
    }

    private void showNearbyFrogs()
    {
        if (_hasShownFrogs == false)
        {
            // we only want to show the nearby frogs one time
            _hasShownFrogs = true;

            // hide the bay location's info window so it matches the other markers
            if (_bayLocationMapMarker != null)
            {
                _bayLocationMapMarker.hideInfoWindow();
            }

            // Add the initial bay location
            List<LatLng> locations = new ArrayList<LatLng>();
            // The original bay is included so zoomToRegion fits every point: a bay with two
            // alternatives gives three locations.
            locations.add(User.getCurrentUser().getCurrentTempPermit().getBayDetails().getBayLocation());

            for (LatLng location : User.getCurrentUser().getCurrentTempPermit().getBayDetails().getAlternativeLocations())
            {
                // Alternatives use frog_occupied and the "Tap to change" title that
                // onInfoWindowClick looks for.
                Marker alternativeMarker = this.createMarker("Tap to change", location, R.drawable.frog_occupied);
                _frogMarkers.add(alternativeMarker);
                locations.add(location);
            }

            this.zoomToRegion(locations);
        }
    }

    /**
     * Clearing the map removes every marker, including the alternatives. _frogMarkers still holds
     * the old Marker objects. A CheckBay request is then sent for the tapped position under the
     * same _bayName. A cancel or a failure draws the unchanged bay again.
     */
    private void changeFrog(Marker marker)
    {
        _map.clear();

        if (marker != null)
        {
            // once changeFrog has been called we want the nearest frogs
            // option to become available again
            _hasShownFrogs = false;

            // Cancelling drops the task by clearing _worker and calls loadMap so the cleared map
            // is drawn again.
            this.showWaitingDialog(new DialogInterface.OnCancelListener()
		    {
		        @Override
		        public void onCancel(DialogInterface dialog)
		        {
		        	_worker = null;
		        	loadMap();
		        }
		    });
            
            LatLng latLng = marker.getPosition();

            // Locale.US keeps '.' as the decimal point; with six decimals, -36.8485 and 174.7633
            // become "Latitude":-36.848500 and "Longitude":174.763300.
            String locationJson = String.format(Locale.US, ", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}", latLng.latitude, latLng.longitude);

            // The location fragment begins with a comma, so it is appended right after the BayName
            // value inside the same object.
            String json = String.format(
                "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"BayName\":\"%s\"%s}",
                User.getCurrentUser().getAuthorizationResult().getSID(),
                User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), 
                _bayName,
                locationJson
            );

            JsonRequest request = new JsonRequest(Config.getSyderiaDataServicesUrl() + "/CheckBay", json);
            // The listener is set before execute so completion reaches onPostExecute; the returned
            // task is kept for the identity check there.
            _worker = (CheckBayQueryServerAsyncTask) new CheckBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
        }
    }

    private void onSuccessfulBayCheck(CheckBayJsonResult result)
    {
        // mapLoaded draws from the temp permit's bay details, so the new result is what it shows
        // when it next runs.
        User.getCurrentUser().getCurrentTempPermit().setBayDetails(result);
        this.loadMap();
    }

    private void onFailedBayCheck()
    {
        // loadMap is called before the dialog, so the map cleared in changeFrog is requested again
        // on failure.
        this.loadMap();
        ActivityHelper.displayCustomDialog(
            this, 
            "Oops", 
            "There was a problem retrieving this space's details please try again.", 
            "Ok", 
            R.drawable.fail_icon
        );
    }
    
    private void onFailedBayCheckDueToDisplayRestrictedBay() 
    { 
        // The map is reloaded first here as well, before the restricted-bay message.
        this.loadMap();
    	StringBuilder sb = new StringBuilder();
    	sb.append("Sorry, you cannot apply your permit to this space.\n\n");
    	sb.append("Please manually pay for your park.");
    	
        ActivityHelper.displayCustomDialog(
            this, 
            "Oops", 
            sb.toString(), 
            "Ok", 
            R.drawable.fail_icon
        );
    }
}
