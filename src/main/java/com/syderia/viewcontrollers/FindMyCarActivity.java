/*
 * Lets the user pin the map's center as their parked car's position, jump back to it, clear it, or
 * open directions to it. onCreate calls bindUI, which loads the layout and builds the footer.
 * mapLoaded then either places the stored car marker and centers on it, or starts following the
 * user. initializeFooter is re-run after every save and clear because its buttons depend on
 * whether a car location exists and on _hasClearedVehicleLocation. Touching the map turns off
 * _isTrackingUser, so later location updates no longer move the camera.
 */
package com.syderia.viewcontrollers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syderia.R;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.VehicleLocation;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IFooterControl;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Displays the locate my car map.
 */
public class FindMyCarActivity extends BaseFragmentActivity implements UserNotificationListener, View.OnTouchListener, IFooterControl
{
	// instance variables.
	private Marker _fixedVehicleLocationMapMarker;
	/**
	 * Centered target icon marking the point a save will record; it is hidden while a car marker
	 * exists and shown again after a clear.
	 */
	private ImageView _targetOverlay;
	
	/**
	 * Initializes the footer.
	 */
	public void initializeFooter()
	{
		// Button 1 re-centers on the car only when a location exists and has not been cleared
		// here; if either condition fails it offers Save instead.
		if(User.getCurrentUser().getVehicleLocation() != null && !_hasClearedVehicleLocation)
		{
			showFooterButton1("My Car", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					centerMapOnVehicleLocation(true);
				}
			});
		}
		else
		{
			showFooterButton1("Save", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSaveVehicleLocationClicked();
				}
			});
		}
		
		showFooterButton2("Directions", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDirectionsToVehicle();
			}
		});
		
		showFooterButton3("Clear", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearVehicleLocation();
			}
		});
		
		// Directions and Clear both read the saved car location, so they are enabled under the
		// same condition that makes button 1 show "My Car".
		boolean enabled = User.getCurrentUser().getVehicleLocation() != null && !_hasClearedVehicleLocation;
		setFooterButton2Enabled(enabled);
		setFooterButton3Enabled(enabled);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(_canContinue)
		{
			bindUI();
			
			_hasClearedVehicleLocation = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(_canContinue)
		{
			// Passing null is fine because the argument is not read; this recenters at once if
			// tracking is still on.
			onLocationUpdated(null);
			
			// The listener is added here and removed in onPause, so location callbacks arrive only
			// while the screen is in the foreground.
			User.getCurrentUser().addUserNotificationListener(this);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(User.getCurrentUser() != null)
		{
			User.getCurrentUser().removeUserNotificationListener(this);
		}
	}
	
	/**
	 * Tapping the car marker's info window reopens the save dialog, which lets the user replace
	 * the location or edit its note.
	 */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		super.onInfoWindowClick(marker);
		
		marker.hideInfoWindow();
		
		onSaveVehicleLocationClicked();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any gesture that starts on the map stops auto-recentering; the event is still passed on
		// to the activity's own touch handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			_isTrackingUser = false;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onLocationUpdated(User user)
	{
		if(_isTrackingUser)
		{
			centerMapOnUserLocation(true);
		}
	}
	
	@Override
	public void onExtendedDetailsUpdated(User user)
	{
		// do nothing.
	}
	
	@Override
	protected void bindUI()
	{
		// The layout must be set before super.bindUI() and the findViewById calls below, which
		// look up views inside car_map.
		setContentView(R.layout.car_map);
		super.bindUI();
		
		initializeFooter();
		
		// bind touch event to clear the IsTrackingUser flag.
		((LinearLayout)findViewById(R.id.MapViewContainer)).setOnTouchListener(this);
		
		_targetOverlay = (ImageView)findViewById(R.id.CenterIcon);
	}
	
	@Override
	public void mapLoaded()
	{
		// With a stored location, the marker replaces the target icon, tracking stops, and the
		// camera jumps without animation.
		if(User.getCurrentUser().getVehicleLocation() != null)
		{
			_targetOverlay.setVisibility(View.GONE);
			
			_fixedVehicleLocationMapMarker = User.getCurrentUser().getVehicleLocation().getMarker(_map);
			
			_isTrackingUser = false;
			
			centerMapOnVehicleLocation(false);
		}
		else
		{
			trackUserLocation();
		}
	}
	
	@Override
	protected void centerMapOnUserLocation(boolean animateCamera)
	{
		// The car's info window is closed while the camera follows the user.
		super.centerMapOnUserLocation(animateCamera);
		
		if(_fixedVehicleLocationMapMarker != null)
		{
			_fixedVehicleLocationMapMarker.hideInfoWindow();
		}
	}
	
	private void onSaveVehicleLocationClicked()
	{
		// Tracking stops so the camera, and therefore the point to be saved, stays put while the
		// dialog is open.
		_isTrackingUser = false;
		
		// get the last vehicle location note, or an empty note if there is none.
		String vehicleLocationNote = (User.getCurrentUser().getVehicleLocation() != null) ? User.getCurrentUser()
				.getVehicleLocation().getNote() : "";
		
		// create custom dialog to let user enter car location.
		final CustomDialog addVehicleDialog = new CustomDialog(this, "Car Location");
		addVehicleDialog.showEditText("Note", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// The field is pre-filled with the existing note, so re-saving keeps it unless it is
		// edited.
		addVehicleDialog.getEditText().setText(vehicleLocationNote);
		addVehicleDialog.setPrimaryButton("Save", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addVehicleDialog.dismiss();
				
				saveVehicleLocation(addVehicleDialog.getEditText().getText().toString());
			}
		});
		
		addVehicleDialog.showSecondaryButton("Cancel", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addVehicleDialog.dismiss();
			}
		});
		
		// Focus and the soft keyboard are set up before show() so typing can start at once.
		ActivityHelper.focusAndShowSoftKeyboard(addVehicleDialog.getWindow(), addVehicleDialog.getEditText());
		addVehicleDialog.show();
	}
	
	private void saveVehicleLocation(String note)
	{
		// clear existing vehicle location marker.
		if(_fixedVehicleLocationMapMarker != null)
		{
			// The old marker is removed first so only one car marker is ever on the map.
			_fixedVehicleLocationMapMarker.remove();
		}
		
		// hide target overlay.
		_targetOverlay.setVisibility(View.GONE);
		
		// save user's vehicle location.
		LatLng location = _map.getCameraPosition().target;
		
		// The saved position is the camera target, the point under the centered target icon.
		VehicleLocation vehicleLocation = new VehicleLocation(location, note);
		
		User.getCurrentUser().setVehicleLocation(vehicleLocation);
		
		// add new car location marker.
		_fixedVehicleLocationMapMarker = vehicleLocation.getMarker(_map);
		
		// save changes to application settings.
		getApplicationSettings().setLastSavedVehicleLocation(User.getCurrentUser().getVehicleLocation()
				.encodeVehicleLocation());
		// The encoded location is written to application settings so it outlives this activity.
		getApplicationSettings().save(this);
		
		_hasClearedVehicleLocation = false;
		
		// Rebuilds the footer: button 1 becomes "My Car", and Directions and Clear become enabled.
		initializeFooter();
	}
	
	private void centerMapOnVehicleLocation(boolean animateCamera)
	{
		_isTrackingUser = false;
		
		if(_fixedVehicleLocationMapMarker != null)
		{
			// Centers on the marker at a fixed zoom of 19. The move is animated for button presses
			// and instant when the map loads.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(_fixedVehicleLocationMapMarker.getPosition(),
					19.0f);
			
			if(animateCamera)
			{
				_map.animateCamera(cameraUpdate);
			}
			else
			{
				_map.moveCamera(cameraUpdate);
			}
			
			_fixedVehicleLocationMapMarker.showInfoWindow();
		}
	}
	
	/**
	 * Set to true after a clear on this screen; reset in onCreate and after each save.
	 */
	private boolean _hasClearedVehicleLocation;
	
	private void clearVehicleLocation()
	{
		// prompt user with warning.
		final CustomDialog clearVehicleDialog = new CustomDialog(this, "Clear Car Location");
		clearVehicleDialog.showIcon(R.drawable.warn_icon);
		clearVehicleDialog.showTextView("Are you sure you want to clear this car location?");
		clearVehicleDialog.setPrimaryButton("Yes", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Confirming clears the in-memory and stored location, removes the marker, shows
				// the target again, resumes following the user and resets the footer to Save.
				User.getCurrentUser().setVehicleLocation(null);
				
				// clean up map.
				if(_fixedVehicleLocationMapMarker != null)
				{
					_fixedVehicleLocationMapMarker.remove();
				}
				
				_targetOverlay.setVisibility(View.VISIBLE);
				
				_fixedVehicleLocationMapMarker = null;
				
				_hasClearedVehicleLocation = true;
				
				getApplicationSettings().setLastSavedVehicleLocation(null);
				getApplicationSettings().save(FindMyCarActivity.this);
				
				trackUserLocation();
				
				clearVehicleDialog.dismiss();
				
				initializeFooter();
			}
		});
		// A null listener is passed for "No", so that button gets no handler of this class's own.
		clearVehicleDialog.showSecondaryButton("No", null);
		clearVehicleDialog.show();
	}
	
	private void getDirectionsToVehicle()
	{
		// Builds a maps URL with saddr set to the user's current coordinates and daddr set to the
		// car, e.g. saddr=45.5,-73.6&daddr=45.51,-73.59, then appends dirflg=w.
		Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?saddr="
						+ User.getCurrentUser().getCurrentLocation().getLatitude() + ","
						+ User.getCurrentUser().getCurrentLocation().getLongitude() + "&daddr="
						+ User.getCurrentUser().getVehicleLocation().getLocation().latitude + ","
						+ User.getCurrentUser().getVehicleLocation().getLocation().longitude + "&dirflg=w"));
		startActivity(navigationIntent);
	}
}
