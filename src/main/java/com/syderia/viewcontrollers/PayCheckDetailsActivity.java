/*
 * Checks a chosen parking space before payment, using the current user's temporary payment. The
 * screen draws the bay's region and marker on the map. The Next button then decides, from the
 * bay's parking time zone, whether to go on to cost selection or explain in a dialog why it can't.
 * When a bay name matches several nearby spaces, the user can show the alternatives as extra
 * markers. Tapping one's info window clears the map and sends a new CheckBay request for that
 * position. The async result is taken only if it comes from the task held in _worker, and each
 * outcome ends by redrawing through mapLoaded.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.elvaria.model.GetAdAccountUserProfileManagerListener;
import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.SyderiaTimeZone;
import com.syderia.model.SyderiaTimeZoneCharge;
import com.syderia.model.Payment;
import com.syderia.model.User;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.CheckBayQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class PayCheckDetailsActivity extends BaseFragmentActivity implements QueryServerAsyncTaskNotificationListener<CheckBayJsonResult>, GetAdAccountUserProfileManagerListener, IHeaderViewControl {

	/**
	 * Marker for the confirmed bay, set by mapLoaded; null when the bay details carry no bay
	 * location.
	 */
	private Marker _bayLocationMapMarker;
	/**
	 * Markers for alternative spaces, added by showNearbyFrogs; mapLoaded hides their info
	 * windows.
	 */
	private List<Marker> _frogMarkers = new ArrayList<Marker>();
	/**
	 * Stops showNearbyFrogs from adding a second set of markers; changeFrog resets it after
	 * clearing the map.
	 */
	private boolean _hasShownFrogs;
	private String _bayName;
	/**
	 * The CheckBay task in flight; onPostExecute drops any result whose task is not this one, and
	 * cancelling the waiting dialog nulls it so a late result is ignored.
	 */
	private CheckBayQueryServerAsyncTask _worker;
	
	@Override
	public void initializeHeaderView() {
		getHeaderView().showTitle(getHeaderTitle())
			.showProgressImageView(getProgressImageViewDrawableId())
			.showButton(getButtonTitle(), onButtonClicked());	
	}

	@Override
	public String getHeaderTitle() {
		try {
			// Any null along the chain (no user, no temp payment) is caught below and falls back
			// to the plain title.
			return "Confirm " + User.getCurrentUser().getCurrentTempPayment().getParkType(true);
		}
		catch (NullPointerException e) {
			return "Confirm";
		}
	}

	@Override
	public String getButtonTitle() {
		return "Next";
	}

	@Override
	public View.OnClickListener onButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextButtonClicked();
			}
		};
	}

	@Override
	public String getAccountBalanceText() {
		return null;
	}
	
	@Override
	public int getProgressImageViewDrawableId() {
		return R.drawable.progress_2;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _canContinue comes from the base class; when false, no layout or header is built.
        if (_canContinue) {
        	bindUI();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so whichever child screen returns these codes, this
		// screen passes the same code up and finishes, unwinding the whole payment flow.
		if (resultCode == Constants.CompletedTaskRequestCode) {
			setResult(Constants.CompletedTaskRequestCode);
			finish();
		}
		else if (resultCode == Constants.SignUpRequestCode) {
			setResult(Constants.SignUpRequestCode);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onCanProceed so the profile manager does not keep calling
		// back into a paused activity.
		GetAdAccountUserProfileManager.getCurrentInstance().removeGetAdAccountUserProfileManagerListener(this);
	}
	
	@Override
	protected void bindUI() {
		setContentView(R.layout.pay_check);
		// setContentView runs before super.bindUI so the base class can find its views in this
		// layout.
		super.bindUI();
		initializeHeaderView();
		if (User.getCurrentUser().getCurrentTempPayment() != null) {
			_bayName = User.getCurrentUser().getCurrentTempPayment().getBayName();
		}
		Button showAlternativeLocationsButton = bindButton(R.id.showAlternativeLocationsButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowAlternativeLocationsButtonClicked();
			}
		});
		// See shouldShowAlternativeLocationsButton for which bay names qualify.
		if (shouldShowAlternativeLocationsButton()) {
			showAlternativeLocationsButton.setVisibility(View.VISIBLE);
		}
		else {
			showAlternativeLocationsButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		_map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 19.0F));
		return super.onMarkerClick(marker);
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		super.onInfoWindowClick(marker);
		// Only markers made by showNearbyFrogs carry this title, so tapping the main bay marker's
		// info window does not start a new check.
		if (marker.getTitle().equalsIgnoreCase("Tap to change")) {
			changeFrog(marker);
		}
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<CheckBayJsonResult> task) {
		if (_worker != task) {
			return;
		}
		dismissWaitingDialog();
		if (_worker != null) {
			try {
				_worker = null;
				// get() returns at once here because onPostExecute runs after the task finished;
				// any exception lands in the catch and counts as a failed check.
				CheckBayJsonResult result = task.get();
				if (result != null) {
					if (Config.DISPLAY_DEBUG_MESSAGES) {
						Log.d("CheckBayJsonResult", result.getJsonString());
					}
					// Error 11020 is tested before error 100 and before the success flag, so a
					// restricted bay gets its own message even if other fields are set.
					if (result.getErrorByCode(11020) != null) {
						onFailedBayCheckDueToDisplayRestrictedBay();
					}
					else if (result.getErrorByCode(100) != null) {
						onFailedBayCheck();
					}
					else if (result.getSuccess()) {
						onSuccessfulBayCheck(result);
					}
					else {
						onFailedBayCheck();
					}
				}
				else {
					onFailedBayCheck();
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
				onFailedBayCheck();
			}
		}
		else {
			onFailedBayCheck();
		}		
	}
	
	@Override
	public void mapLoaded() {
		// Runs both on first map load and after every re-check, so earlier alternative markers may
		// still be on the list.
		if (_frogMarkers != null && !_frogMarkers.isEmpty()) {
			for (Marker marker : _frogMarkers) {
				marker.hideInfoWindow();
			}
		}	
		// Turns off following the user's position so the camera stays on the bay.
		_isTrackingUser = false;
		Payment tempPayment = User.getCurrentUser().getCurrentTempPayment();
		if (tempPayment != null && tempPayment.getBayDetails() != null) {
			CheckBayJsonResult bayDetails = tempPayment.getBayDetails();
			if (bayDetails.getRegion() != null) {
				createPolygon(bayDetails.getRegion().getLocations());
				zoomToRegion(bayDetails.getRegionLocations());
			}
			if (bayDetails.getBayLocation() != null) {
				_bayLocationMapMarker = createMarker(_bayName, bayDetails.getBayLocation(), R.drawable.frog_vacant);				
				_map.moveCamera(CameraUpdateFactory.newLatLngZoom(bayDetails.getBayLocation(), 19.0F));
			}
			TextView tv = (TextView) findViewById(R.id.confimSpaceTextView);
			tv.setText(String.format("Confirm your %s details", tempPayment.getParkType(false)));
			// Centres on the marker and opens its info window last, so the bay marker wins over
			// the region zoom above.
			if (_bayLocationMapMarker != null) {
				_map.moveCamera(CameraUpdateFactory.newLatLngZoom(_bayLocationMapMarker.getPosition(), 19.0F));
				_bayLocationMapMarker.showInfoWindow();
			}
		}
	}
	
	private void onNextButtonClicked() {
		// Clear previous payments
		User.getCurrentUser().clearLastSuccessfulPayment(false);
		User.getCurrentUser().clearLastSuccessfulPermit();
		if (User.getCurrentUser().getCurrentTempPayment() == null) {
			CustomDialog dialog = new CustomDialog(this, "Oops");
			dialog.showTextView("Something went wrong, try checking the space again");
			dialog.setPrimaryButton("Ok", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			dialog.show(false);
			return;
		}
		CheckBayJsonResult bayDetails = User.getCurrentUser().getCurrentTempPayment().getBayDetails();
		// A null fee charge is read as a currency mismatch and stops here, before the time zone
		// type is examined.
		if (bayDetails.getBayParkingTimeZone().getFeeCharge() == null) {
			ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, your current currency does not match the required currency for %s %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(false), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
		}
		else if (bayDetails.getBayParkingTimeZone().getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex()) {
			// Metered classic bays go on only if the app can accept payment and the current charge
			// is above zero; for example, a charge of 0 gives the "free at the moment" message
			// even when payment is accepted.
			if (bayDetails.getIsMetered()) {
				SyderiaTimeZoneCharge charge = bayDetails.getBayParkingTimeZone().getCharge();
				if (bayDetails.getCanAcceptPayment()) {	
					if (charge != null && charge.getCharge() > 0) {
						onCanProceed();
					}
					else {
						ActivityHelper.displayCustomDialog(this, "Oops", String.format("%s %s is free at the moment - have a nice day!", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
					}
				}
				else if (charge != null && charge.getCharge() > 0){
					ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, you cannot pay for %s %s using the smartphone app.\n\nPlease pay using another option.", User.getCurrentUser().getCurrentTempPayment().getParkType(false), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
				}
				else {
					ActivityHelper.displayCustomDialog(this, "Oops", String.format("%s %s is free at the moment - have a nice day!", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
				}				
			}
			else if (bayDetails.getBayParkingTimeZone().getParkingTimeZoneBayType() == SyderiaTimeZone.ParkingTimeZoneBayType.Regular) {
				ActivityHelper.displayCustomDialog(this, "Oops", String.format("%s %s is a time restricted parking %s, so you don't need to pay!", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName(), User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);
			}
			else if (bayDetails.getBayParkingTimeZone().getParkingTimeZoneBayType() == SyderiaTimeZone.ParkingTimeZoneBayType.Reserved) {
				ActivityHelper.displayCustomDialog(this, "Oops", String.format("%s %s is a reserved parking space, please park in a non-reserved parking %s.", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName(), User.getCurrentUser().getCurrentTempPayment().getParkType(false)), "Ok", R.drawable.fail_icon);				
			}
		}
		else if (bayDetails.getBayParkingTimeZone().getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.PaymentOptions.getIndex()) {
			// Payment-options zones go on whenever the app can accept payment; otherwise
			// getRequiresPayment chooses between "pay another way" and "free".
			if (bayDetails.getCanAcceptPayment()) {
				onCanProceed();
			}
			else if (bayDetails.getBayParkingTimeZone().getRequiresPayment()){
				ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, you cannot pay for %s %s using the smartphone app.\n\nPlease pay using another option.", User.getCurrentUser().getCurrentTempPayment().getParkType(false), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
			}
			else {
				ActivityHelper.displayCustomDialog(this, "Oops", String.format("%s %s is free at the moment - have a nice day!", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
			}
		}
		else if (bayDetails.getBayParkingTimeZone().getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.External.getIndex()) {
			if (bayDetails.getCanAcceptPayment()) {
				onCanProceed();
			}
			else {
				ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, you cannot pay for %s %s using the smartphone app.\n\nPlease pay using another option.", User.getCurrentUser().getCurrentTempPayment().getParkType(false), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
			}
		}
		else {
			ActivityHelper.displayCustomDialog(this, "Oops", String.format("Sorry, you cannot pay for %s %s using the smartphone app.\n\nPlease pay using another option.", User.getCurrentUser().getCurrentTempPayment().getParkType(false), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);
		}
	}
	
	private void onCanProceed() {
		// Prefers the exact bay location, then the region centre; it stays null if neither exists,
		// and that null is passed to the profile request.
		LatLng bayLocation = null;
		if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation() != null) {
			bayLocation = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation();
		}
		else if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion() != null) {
			bayLocation = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getCenter();
		}
		// The listener is registered before the request is made, so a fast reply is not missed;
		// the callbacks below do nothing.
		GetAdAccountUserProfileManager.getCurrentInstance().addGetAdAccountUserProfileManagerListener(this);
		GetAdAccountUserProfileManager.getCurrentInstance().getAdAccountUserProfile(bayLocation);		
		// PaySelectCostActivity may return CompletedTaskRequestCode, which onActivityResult passes
		// up.
		startActivityForResult(new Intent(this, PaySelectCostActivity.class), Constants.CompletedTaskRequestCode);		
	}
	
	/**
	 * A name qualifies when it has one or two characters, or exactly three digits: "AB" and "123"
	 * give true, "12A" and "1234" give false.
	 */
	private boolean shouldShowAlternativeLocationsButton() {
		if (User.getCurrentUser().getLastSuccessfulPayment() != null) {
			return false;
		}
		if (_bayName == null || _bayName.length() > 3) {
			return false;
		}
		if (_bayName.length() == 3) {
			try {
				Integer.parseInt(_bayName);
				return true;
			}
			catch (Exception e) {
				return false;
			}			
		}
		return true;
	}
	
	private void onShowAlternativeLocationsButtonClicked() {
		// Alternatives come from the current bay details, so this reflects the most recent
		// successful CheckBay result.
		if (User.getCurrentUser().getCurrentTempPayment().getBayDetails().getAlternativeLocations() == null || User.getCurrentUser().getCurrentTempPayment().getBayDetails().getAlternativeLocations().isEmpty()) {
			ActivityHelper.displayCustomDialog(this, "Oops", "There are no spaces nearby with the same name.", "Ok", R.drawable.fail_icon);
		}
		else {
			showNearbyFrogs();
		}	
	}
	
	private void showNearbyFrogs() {
		if (!_hasShownFrogs) {
			_hasShownFrogs = true;
			if (_bayLocationMapMarker != null) {
				_bayLocationMapMarker.hideInfoWindow();
			}
			List<LatLng> latLngs = new ArrayList<LatLng>();
			// The original bay location is part of the zoom set, so the camera frames it together
			// with all the alternatives.
			latLngs.add(User.getCurrentUser().getCurrentTempPayment().getBayDetails().getBayLocation());
			for (LatLng latLng : User.getCurrentUser().getCurrentTempPayment().getBayDetails().getAlternativeLocations()) {
				Marker marker = createMarker("Tap to change", latLng, R.drawable.frog_occupied);
				_frogMarkers.add(marker);
				latLngs.add(latLng);
			}
			zoomToRegion(latLngs);
		}		
	}
	
	private void changeFrog(Marker marker) {
		// Clears every marker and the region polygon; mapLoaded draws them again once the new
		// check finishes or the wait is cancelled.
		_map.clear();
		if (marker != null) {
			_hasShownFrogs = false;
			showWaitingDialog(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Nulling _worker makes onPostExecute ignore the request that is still
					// running, and the map is redrawn from the old bay details.
					_worker = null;
					mapLoaded();
				}
			});
			LatLng alternativeLatLng = marker.getPosition();
			// Locale.US keeps a dot as the decimal mark; %1.6f writes six decimals, for example
			// latitude -37.8136 becomes -37.813600. The fragment starts with a comma because it is
			// spliced after BayName.
			String locationFormatted = String.format(Locale.US, ", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}", alternativeLatLng.latitude, alternativeLatLng.longitude);
			// The body is built by string formatting, so the bay name and IDs go into the JSON
			// exactly as they are.
			JsonRequest searchRequest = new JsonRequest(String.format("%s/CheckBay", Config.getSyderiaDataServicesUrl()), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"BayName\":\"%s\"%s, \"ApplicationId\":\"%s\"}", User.getCurrentUser().getAuthorizationResult().getSID(), User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), _bayName, locationFormatted, getString(R.string.ApplicationId)));
			Log.d("searchRequest", searchRequest.getJsonBody());
			_worker = (CheckBayQueryServerAsyncTask) new CheckBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(searchRequest);
		}		
	}
	
	private void onSuccessfulBayCheck(CheckBayJsonResult result) {
		// The upper-cased bay name and the new result replace the temp payment's bay details;
		// mapLoaded then redraws from them.
		User.getCurrentUser().getCurrentTempPayment().setBayDetails(_bayName.toUpperCase(), result);
		// Sets the default purchase length to the zone's maximum occupation time.
		User.getCurrentUser().getCurrentTempPayment().setMinutesToPurchase(result.getBayParkingTimeZone().getMaximumOccupationTimeInMinutes());
		mapLoaded();
	}
	
	private void onFailedBayCheck() {
		// The map is redrawn before the dialog, so the previous bay details show behind the error.
		mapLoaded();
		ActivityHelper.displayCustomDialog(PayCheckDetailsActivity.this, "Oops", String.format("There was a problem retrieving this space's details please try again."), "Ok", R.drawable.fail_icon);
	}
	
	private void onFailedBayCheckDueToDisplayRestrictedBay() {
		mapLoaded();
		ActivityHelper.displayCustomDialog(PayCheckDetailsActivity.this, "Oops", String.format("Sorry, you cannot pay for %s %s using the smartphone app.\n\nPlease pay using another option.", User.getCurrentUser().getCurrentTempPayment().getParkType(true), User.getCurrentUser().getCurrentTempPayment().getBayName()), "Ok", R.drawable.fail_icon);	
	}

	@Override
	public void onSuccessfulResult(GetAdAccountUserProfileManager manager) {
		
	}

	@Override
	public void onFailedResult(GetAdAccountUserProfileManager manager) {
	
	}
}
