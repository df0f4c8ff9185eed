package com.syderia.viewcontrollers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.syderia.Constants;
import com.syderia.LocationManager;
import com.syderia.LocationUpdatedListener;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;
import com.syderia.model.web.GetVacantFrogsJsonResult;
import com.syderia.viewmodel.HeaderView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

/**
The BaseFragmentActivity class is a class that provides many basic activities for managing the user's location and parking spaces. Whenever 
an activity should implement the google maps then it should extend this class.
* 
*/
public class BaseFragmentActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
                                                                        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {
	
	/*
	* VARIABLES
	*/
	
	protected final String TAG = this.getClass().getSimpleName();	
	protected GoogleMap _map;
	protected boolean _isTrackingUser;
	protected boolean _canContinue;
	protected LocationUpdatedListener _locationUpdateListener;
	private ProgressDialog _waitingDialog;
	public LocationManager locationManager;	
	
	private static Context _context;
	
	/**
	 * Gets the context resources.
	 *
	 * @return the context resources
	 */
	public static Resources getContextResources() {
		return _context.getResources();
	}
	
	/**
	 * Convert dp to pixels.
	 *
	 * @param dp the dp
	 * @return the float
	 */
	public static float convertDpToPixels(float dp){
		Resources resources = _context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies by density, so with density 3.0 an input of 2 returns 6.0.
		float pixels = dp * (metrics.density);
	    return pixels;
	}
	
	/**
	 * Convert dp to pixels.
	 *
	 * @param dp the dp
	 * @return the float
	 */
	public static float convertDpToPixels(int dp){
		return convertDpToPixels((float)dp);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so _context is set before anything can reach the static helpers;
		// getContextResources and convertDpToPixels require at least one onCreate to have run.
		super.onCreate(savedInstanceState);
		_context = getApplicationContext();
		
		locationManager = new LocationManager(this);
		// Result code 1 tells the calling activity there is no user; its onActivityResult then
		// finishes too, so the whole stack unwinds.
		if (this.getShouldFinishIfNoUser() && User.getCurrentUser() == null) {
			_canContinue = false;
			ActivityHelper.onLogout();
			setResult(Constants.ReloginUserRequestCode);
			finish();
		} else if (this.getShouldFinishIfNoInternetOrGPS()
				&& (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this))) {
			this.finish();
		} else {
			_canContinue = true;
		}
		// The orientation is not fixed on API level 26
		if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Started on every resume because onPause always stops the updates.
		locationManager.startLocationUpdates();
		
		// The user may have logged out while another activity was in front, so the check is
		// repeated here.
		if (this.getShouldFinishIfNoUser() && User.getCurrentUser() == null) {
			_canContinue = false;
			ActivityHelper.onLogout();
			finish();
		} else {
			_canContinue = true;
			if (this.getShouldFinishIfNoInternetOrGPS()){
				if (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this)) {
					this.finish();
				}
			}
			else {		
				// Only warns here; whether the screen closes is decided by
				// getShouldFinishIfNoInternetOrGPS, which returns true unless a subclass overrides
				// it.
				if (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this))
					ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
				else if (!ActivityHelper.hasInternet(this))
					ActivityHelper.notifyIfHaveNoInternet(this);
				else
					ActivityHelper.notifyIfHaveNoGPS(this);
			}
		} 
				
		// On the first resume the listener is usually still null; onMapReady creates it and adds
		// it itself.
		if (this._locationUpdateListener != null)
			locationManager.addOnLocationUpdatedListener(this._locationUpdateListener);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		locationManager.stopLocationUpdates();
		
		// Paired with the add in onResume so the listener is never registered twice across resume
		// cycles.
		if (this._locationUpdateListener != null)
			locationManager.removeOnLocationUpdateListener(this._locationUpdateListener);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes result code 1 on to this activity's own caller.
		if (resultCode == Constants.ReloginUserRequestCode && this.getShouldFinishIfNoUser()) {
			setResult(resultCode);
			finish();
		}
	}	
	
	/**
	 * Binds the user interface.
	 */
	protected void bindUI() {
		loadMap();
	}
	
	/**
	 * Loads the map.
	 */
	public void loadMap(){
		((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}
	
	
	/**
	 * Called when the mapView is ready to use
	 * @param googleMap mapView handler
	 */	
	@Override
	@SuppressLint("MissingPermission")
	public void onMapReady(GoogleMap googleMap) {
		// Stored before any other step; setMapCenter, createPolygon, createMarker and
		// convertMetresToPixels all use _map and need this callback to have run.
		this._map = googleMap;
		
		this._map.getUiSettings().setZoomControlsEnabled(false);
		this._map.setOnInfoWindowClickListener(this);
		this._map.setOnMarkerClickListener(this);
		this._map.setMyLocationEnabled(true);
		this._map.setOnMyLocationButtonClickListener(this);

		//redirect user to last location that was catch by the LocationManager
		if (locationManager.lastLocation != null){
			// Starts at zoom 16; setMapCenter uses 18.
			CameraPosition cameraPosition = new CameraPosition.Builder()
				    .target(new LatLng(locationManager.lastLocation.getLatitude(), locationManager.lastLocation.getLongitude()))
				    .zoom(16)
				    .build();		
			this._map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		//start observing changes in the user's location
		if (this._locationUpdateListener == null) {
			this._locationUpdateListener = new LocationUpdatedListener() {				
				@Override
				public void onLocationUpdate(Location location) {
					// Updates move the camera only after trackUserLocation has set
					// _isTrackingUser.
					if (location != null && _isTrackingUser) {
						CameraPosition cameraPosition = new CameraPosition.Builder()
						    .target(new LatLng(location.getLatitude(), location.getLongitude()))
						    .zoom(16)
						    .build();		
						_map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			};
			locationManager.addOnLocationUpdatedListener(_locationUpdateListener);
		}
		mapLoaded();
	}
	
	public void mapLoaded() {
	}	
	
	/**
	 * Binds a button at a given id and will call the given event handler
	 *
	 * @param buttonId id of the button that needs to be found
	 * @param onClickListener the event handler for the button's onClick
	 */
	protected Button bindButton(int buttonId, View.OnClickListener onClickListener) {
		Button button = (Button)findViewById(buttonId);
		ActivityHelper.styleButton(button);
		button.setOnClickListener(onClickListener);
		return button;
	}

	/**
	 * Tracks the user location.
	 */
	protected void trackUserLocation() {
		this._isTrackingUser = true;
		centerMapOnUserLocation(false);
	}
	
	/**
	 * Center map on user location.
	 *
	 * @param shouldAnimateZoom the should animate zoom
	 */
	protected void centerMapOnUserLocation(boolean shouldAnimateZoom) {
		// A screen that runs without a user (getShouldFinishIfNoUser false) has no location to
		// centre on.
		if (this._isTrackingUser && User.getCurrentUser() != null && User.getCurrentUser().hasCurrentLocation()) {
			setMapCenter(User.getCurrentUser().getCurrentLatLng(), shouldAnimateZoom);
		}
	}
	
	/**
	 * Sets the map center.
	 *
	 * @param latLng the lat lng
	 * @param shouldAnimateZoom the should animate zoom
	 */
	protected void setMapCenter(LatLng latLng, boolean shouldAnimateZoom) {
		 CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, Constants.DefaultMapZoomLevel);
		 if (shouldAnimateZoom)
			 this._map.animateCamera(update);
		 else 
			 this._map.moveCamera(update);
	}
	
	/**
	 * Creates the polygon.
	 *
	 * @param vertices the vertices
	 * @return the polygon
	 */
	protected Polygon createPolygon(List<LatLng> vertices) {
		// Both colours use the same blue; alpha 51 is 20% opacity for the fill and 153 is 60% for
		// the outline. The 2 is scaled by display density.
		PolygonOptions polygonOptions = new PolygonOptions()
			.fillColor(Color.argb(51, 0, 0, 204))
			.strokeWidth(convertDpToPixels(2))
			.strokeColor(Color.argb(153, 0, 0, 204));
		
		for (LatLng vertex : vertices) {
			 polygonOptions.add(vertex);	
		}

		 return 	this._map.addPolygon(polygonOptions);
	}
	
	/**
	 * Creates the marker.
	 *
	 * @param title the title
	 * @param latLng the lat lng
	 * @param iconId the icon id
	 * @return the marker
	 */
	protected Marker createMarker(String title, LatLng latLng, int iconId) {
		MarkerOptions markerOptions = new MarkerOptions()
				.title(title)
				.position(new LatLng(latLng.latitude, latLng.longitude))
				.icon(BitmapDescriptorFactory.fromResource(iconId));
		return this._map.addMarker(markerOptions);
	}
	
	
	/**
	 * Convert metres to pixels.
	 *
	 * @param locationCentre the location centre
	 * @param metresRadius the metres radius
	 * @return the int
	 */
	private int convertMetresToPixels(LatLng locationCentre, double metresRadius) {
		  // The offset is in radians: 100 m gives 100 / 6378100 ≈ 1.57e-5 rad.
		  double radiusEarth = 6378100.0;// Earth's radius
		  double offset = metresRadius / radiusEarth;

		  // The latitude step is converted to degrees (100 m ≈ 0.000898°). The longitude step is
		  // divided by cos(latitude) because meridians converge; at 60° it doubles to ≈ 0.0018°.
		  LatLng workingLatLng = new LatLng(locationCentre.latitude + (metresRadius / radiusEarth) * (180 / Math.PI), locationCentre.longitude + (offset / Math.cos(locationCentre.latitude * Math.PI / 180)) * (180 / Math.PI));
		  
		  LatLng locationCentreLatLng = new LatLng(locationCentre.latitude, locationCentre.longitude);
		  
		  Point centerPoint = _map.getProjection().toScreenLocation(locationCentreLatLng);
		  Point northPoint = _map.getProjection().toScreenLocation(workingLatLng);
		  
		  // Only the x distance is returned, which comes from the longitude shift alone.
		  return Math.abs(centerPoint.x - northPoint.x);
	}
	
	/**
	 * Zoom to region.
	 *
	 * @param coordinates the coordinates
	 */
	protected void zoomToRegion(List<LatLng> coordinates){
		Log.d("Locations", String.valueOf(coordinates.size()));
		// LatLngBounds.Builder.build() throws IllegalStateException if no coordinate was included,
		// so coordinates must not be empty.
		LatLngBounds.Builder  builder = new LatLngBounds.Builder ();
		for (LatLng coordinate : coordinates) {
			builder.include(coordinate);
		}
		LatLngBounds latLngBounds  = builder.build();

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// 12% of the screen width is used as padding on every side; a 1080 px wide screen gives
		// 129 px after the int cast.
		double padding = width * 0.12;
		// Uses the full display size, not the size of the map view.
		this._map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height,(int)padding));
	}	
	
	/**
	 * Gets the bitmap.
	 *
	 * @param locationCentre the location centre
	 * @param metresRadius the metres radius
	 * @param searchResult the search result
	 * @return the bitmap
	 */
	private Bitmap getBitmap(LatLng locationCentre, double metresRadius, GetVacantFrogsJsonResult searchResult) {
		  
		// A null frog list counts as zero and draws dark grey.
		int frogCount = 0;
		
		if (searchResult.getFrogs() != null)
			frogCount = searchResult.getFrogs().size();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getInnerRadiusColor(frogCount));
		// setAlpha must follow setColor, since setColor replaces the alpha with the colour's own.
		paint.setAlpha(100);
		paint.setStyle(Paint.Style.FILL);

		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setColor(getOuterRadiusColor(frogCount));
		paint2.setAlpha(150);
		paint2.setStrokeWidth(2);
		paint2.setStyle(Paint.Style.STROKE);

		Bitmap frogMiniIcon = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
				  
		int finalRadiusM = convertMetresToPixels(locationCentre, metresRadius) ;
		// Bitmap.createBitmap throws IllegalArgumentException for a size of 0, so the radius must
		// come out at one pixel or more.
		int finalDiameterM =  finalRadiusM * 2 ;

		Bitmap circleBitmap = Bitmap.createBitmap(finalDiameterM, finalDiameterM, Bitmap.Config.ARGB_8888) ;
		Canvas c = new Canvas(circleBitmap) ;

		c.drawCircle(finalRadiusM,finalRadiusM, finalRadiusM, paint);
		c.drawCircle(finalRadiusM,finalRadiusM, finalRadiusM, paint2);
		// Subtracting half the icon's size centres it in the circle.
		c.drawBitmap(frogMiniIcon, finalRadiusM - frogMiniIcon.getWidth() / 2, finalRadiusM - frogMiniIcon.getHeight() / 2, new Paint());

		  return circleBitmap;
	}
	
	/**
	 * Gets the note for search result.
	 *
	 * @param searchResult the search result
	 * @return the note for search result
	 */
	private String getNoteForSearchResult(GetVacantFrogsJsonResult searchResult) {
		int count = 0;
		
		if (searchResult.getFrogs() != null)
			count = searchResult.getFrogs().size();
		
		String result = "";
		
		// An unmonitored area gets this text whatever the count.
		if (!searchResult.getIsMonitoredArea()) {
			result = "There are no monitored spaces available here";
		}
		else if (count > 20) {
			result = "There are plenty of spaces available here";
		}
		else if (count > 5) {
			result = "There are some spaces available here";
		}
		else if (count > 0) {
			result = "There are a few spaces available here";
		}
		else if (count == 0){
			result = "There are no vacant Syderia parks in this area";
		} else {
			result = "There are no monitored spaces available here";
		}

		return result;
	}
	
	/**
	 * Gets the inner radius color.
	 *
	 * @param parkingCount the parking count
	 * @return the inner radius color
	 */
	private int getInnerRadiusColor(int parkingCount) {
		int colour = Color.RED;
	
		if (parkingCount > 20) {
			colour = Color.GREEN;
		}
		else if (parkingCount > 5) {
			// Fill for 6 to 20 spaces.
			colour = Color.rgb(255, 215, 0);
		}
		else if (parkingCount > 0) {
			colour = Color.RED;
		}
		else {
			// Zero spaces.
			colour = Color.DKGRAY;
		}
		
		return colour;
	}
	
	/**
	 * Gets the outer radius color.
	 *
	 * @param parkingCount the parking count
	 * @return the outer radius color
	 */
	private int getOuterRadiusColor(int parkingCount) {
		int colour = Color.RED;
	
		if (parkingCount > 20) {
			colour = Color.rgb(0, 100, 0);//Green
		}
		else if (parkingCount > 5) {
			// Outline for 6 to 20 spaces.
			colour = Color.rgb(250, 115, 20);	
		}
		else if (parkingCount > 0) {
			colour = Color.rgb(100, 0, 0);
		}
		else {
			colour = Color.DKGRAY;
		}
		
		return colour;
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map run its default marker click behaviour.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener#onInfoWindowClick(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener#onMyLocationButtonClick()
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		trackUserLocation();	
		// Returning true consumes the click, so the map skips its own camera move and
		// trackUserLocation does the centring.
		return true;
	}
	
	/**
	 * Show footer button1.
	 *
	 * @param text the text
	 * @param clickListener the click listener
	 */
	protected void showFooterButton1(String text, View.OnClickListener clickListener) {
		showButton(R.id.button1, text, clickListener);
	}
	
	/**
	 * Show footer button2.
	 *
	 * @param text the text
	 * @param clickListener the click listener
	 */
	protected void showFooterButton2(String text, View.OnClickListener clickListener) {
		showButton(R.id.button2, text, clickListener);
	}

	/**
	 * Sets the footer button2 enabled.
	 *
	 * @param enabled the new footer button2 enabled
	 */
	protected void setFooterButton2Enabled(boolean enabled) {
		setButtonEnabled(R.id.button2, enabled);
	}
	
	/**
	 * Show footer button3.
	 *
	 * @param text the text
	 * @param clickListener the click listener
	 */
	protected void showFooterButton3(String text, View.OnClickListener clickListener) {
		showButton(R.id.button3, text, clickListener);
	}
	
	/**
	 * Sets the footer button3 enabled.
	 *
	 * @param enabled the new footer button3 enabled
	 */
	protected void setFooterButton3Enabled(boolean enabled) {
		setButtonEnabled(R.id.button3, enabled);
	}	
	
	/**
	 * Show button.
	 *
	 * @param resourceId the resource id
	 * @param text the text
	 * @param clickListener the click listener
	 */
	private void showButton(int resourceId, String text, View.OnClickListener clickListener) {
		Button button = (Button)findViewById(resourceId);
		button.setText(text);
		button.setOnClickListener(clickListener);
		button.setVisibility(View.VISIBLE);
		// Any shown button also makes the whole footer panel visible.
		showFooterButtonPanel();
	}
	
	/**
	 * Sets the button enabled.
	 *
	 * @param resourceId the resource id
	 * @param enabled the enabled
	 */
	private void setButtonEnabled(int resourceId, boolean enabled) {
		Button button = (Button)findViewById(resourceId);
		button.setEnabled(enabled);
	}
	
	/**
	 * Show footer button panel.
	 */
	private void showFooterButtonPanel() {
		LinearLayout buttonPanel = (LinearLayout)findViewById(R.id.footerButtonPanel);
		buttonPanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Gets the header view.
	 *
	 * @return the header view
	 */
	protected HeaderView getHeaderView() {
		return (HeaderView)findViewById(R.id.headerView);
	}

	/**
	 * Show waiting dialog.
	 *
	 * @param onCancelListener the on cancel listener
	 */
	protected void showWaitingDialog(DialogInterface.OnCancelListener onCancelListener) {
		// Indeterminate and cancelable: Back cancels and calls onCancelListener.
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, onCancelListener);
		// Touching outside does not close the dialog.
		_waitingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Dismiss waiting dialog.
	 */
	protected void dismissWaitingDialog() {
		if (_waitingDialog != null) {
			// dismiss closes without calling the cancel listener; cancelWaitingDialog does call
			// it.
			_waitingDialog.dismiss();
		}
	}
	
	/**
	 * Cancel waiting dialog.
	 */
	protected void cancelWaitingDialog() {
		if (_waitingDialog != null) {
			_waitingDialog.cancel();
		}
	}
	
	/**
	 * Gets the application settings.
	 *
	 * @return the application settings
	 */
	protected ApplicationSettings getApplicationSettings() {
		// Loads the settings on first use only; later calls reuse them.
		if (ApplicationSettings.getApplicationSettings() == null) {
			ApplicationSettings.load(this);
		}
		
		return ApplicationSettings.getApplicationSettings();
	}

	/**
	 * Gets the shouldFinishIfNoInternetOr GPS flag, default is true
	 *
	 * @return the finishIfNoInternetOrGPS 
	 */
	protected boolean getShouldFinishIfNoInternetOrGPS() {
		// Subclasses override this to stay open without internet or GPS and only warn instead.
		return true;
	}
	
	/**
	 * Gets the shouldFinishIfNo user flag, default is true
	 *
	 * @return the shouldFinishIfNoUser 
	 */	
	protected boolean getShouldFinishIfNoUser() {
		// Subclasses override this to allow use with no logged-in user.
		return true;
	}	
	
	/**
	 * Logs a message with the logger.
	 *
	 * @param message the message
	 */
	protected void Log(String message) {
		Log(TAG, message);
    }
	
	/**
	 * Logs a message with the logger.
	 *
	 * @param tag the tag
	 * @param message the message
	 */
	protected void Log(String tag, String message) {
		android.util.Log.d(tag, message);
    }
	
	/**
	 * Logs an int with the logger.
	 *
	 * @param value the value
	 */
	protected void Log(int value) {
		Log(TAG, value);
	}	
	
	/**
	 * Logs an int with the logger.
	 *
	 * @param tag the tag
	 * @param value the value
	 */
	protected void Log(String tag, int value) {
		Log(tag, String.valueOf(value));
	}
	
	/**
	 * Logs a double with the logger.
	 *
	 * @param value the value
	 */
	protected void Log(double value) {
		Log(TAG, value);
	}	
	
	/**
	 * Logs a double with the logger.
	 *
	 * @param tag the tag
	 * @param value the value
	 */
	protected void Log(String tag, double value) {
		Log(tag, String.valueOf(value));
	}

}
