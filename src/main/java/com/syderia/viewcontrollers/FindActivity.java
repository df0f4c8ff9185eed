package com.syderia.viewcontrollers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.BlockFacePublicParkingLocation;
import com.syderia.model.ClosePaymentManager;
import com.syderia.model.ClosePaymentManagerListener;
import com.syderia.model.MapObject;
import com.syderia.model.ParkingAlertManager;
import com.syderia.model.Payment;
import com.syderia.model.PublicParkingCityManager;
import com.syderia.model.PublicParkingCityManagerListener;
import com.syderia.model.PublicParkingLocation;
import com.syderia.model.PublicParkingLocationManagerListener;
import com.syderia.model.PublicParkingLocationsManager;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.web.entities.JsonAccountBalance;
import com.syderia.viewmodel.BlockFaceParkingLocationInfoWindow;
import com.syderia.viewmodel.BlockFaceParkingLocationInfoWindowListener;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.CustomListViewDialog;
import com.syderia.viewmodel.IFooterControl;
import com.syderia.viewmodel.maps.PublicParkingTileManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity for finding parking locations on a map.
 */
public class FindActivity extends BaseFragmentActivity
		implements UserNotificationListener, View.OnTouchListener,
        PublicParkingLocationManagerListener, PublicParkingCityManagerListener,
        ClosePaymentManagerListener, GoogleMap.OnCameraChangeListener,
        BlockFaceParkingLocationInfoWindowListener, IFooterControl {

    private Geocoder _geocoder;
	private PublicParkingTileManager _tileManager;
	private BlockFaceParkingLocationInfoWindow _blockFaceInfoWindow;
	private LatLng _searchLocation;
	
	// Map objects that this activity has added to the map.
	protected final List<MapObject> _otherMarkers = new ArrayList<MapObject>();

	@Override
	public void initializeFooter() {
		showFooterButton1("Search", new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				onSearchClicked();
			}
		});
		showFooterButton3("Pay", new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				onPayClicked();
			}
		});
	}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(_canContinue) {
            bindUI();
        }
    }


    @Override
	protected void onResume() {
		super.onResume();
        if(_canContinue) {
            // Added only when setup could continue, but onPause removes it whenever a current user
            // exists.
            User.getCurrentUser().addUserNotificationListener(this);
        }
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Cancel the dialog if it is showing
		cancelWaitingDialog();
		
		if(User.getCurrentUser() != null) {
            User.getCurrentUser().removeUserNotificationListener(this);
        }

        // Listeners are removed so that manager callbacks do not reach a paused activity. They are
        // added again only by getPublicParkingLocations and onStopSession.
        ClosePaymentManager.getCurrentInstance().removeClosePaymentManagerListener(this);
        PublicParkingCityManager.getCurrentInstance().removePublicParkingCityManagerListener(this);
        PublicParkingLocationsManager.getCurrentInstance().removePublicParkingLocationManagerListener(this);

        // Reset all parking location objects' visibility flags if this activity is finishing; a
        // paused one keeps its markers on the map.
        if(isFinishing()) {
            for(PublicParkingLocation parkingLocation : PublicParkingLocationsManager.getCurrentInstance().getPublicParkingLocations()) {
                parkingLocation.setIsVisible(false);
            }
        }

        // Clear other map markers if this activity is finishing.
        if(isFinishing() && _otherMarkers != null && !_otherMarkers.isEmpty()) {
            for(MapObject otherMarker : _otherMarkers) {
                otherMarker.removeFromMap();
            }
        }
	}


	/**
	 * Finishes this activity with the same result code when a started activity
	 * returns result code 2 or 5.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 2 and 5 are passed up the activity chain, so a flow started from here can
		// close this screen as well.
		if(resultCode == Constants.CompletedTaskRequestCode) {
			setResult(Constants.CompletedTaskRequestCode); // Pass the same result code back to the caller.
			finish();
		}
		else if(resultCode == Constants.SignUpRequestCode) {
			setResult(Constants.SignUpRequestCode);
			finish();
		}
	}
	
	
	/**
	 * Used to disable location tracking if a non-map touch occurred.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN stops tracking. Every event is still passed on to the activity's own
		// touch handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			_isTrackingUser = false;
		 }
		return super.onTouchEvent(event);
	}

    /**
     * Used to keep the block face info window view anchored to the map properly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before any child view handles the touch, so the window follows the map on every
        // touch event, including drags.
        if(_blockFaceInfoWindow.isShown()) {
            updateBlockFaceInfoWindowPosition();
        }
        return super.dispatchTouchEvent(event);
    }

    private void updateBlockFaceInfoWindowPosition() {
        if(_blockFaceInfoWindow.isShown()) {
            _blockFaceInfoWindow.updatePosition(_map.getProjection());
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        _tileManager.onCameraChange(cameraPosition);

        // Update the block face info window if visible.
        if(_blockFaceInfoWindow.isShown()) {
            updateBlockFaceInfoWindowPosition();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "Marker clicked. " + _otherMarkers.size() + " markers.");

        for(MapObject mapObject : _otherMarkers) {
            if(mapObject.getMarker().equals(marker)) {
                if(mapObject instanceof PublicParkingLocation) {
                    PublicParkingLocation publicParkingLocation = (PublicParkingLocation)mapObject;
                    if(publicParkingLocation.hasMaps()) {
                        initializeTileManager();
                        _tileManager.addTileOverlay(publicParkingLocation);
                    }
                }

                // If a block face spot is clicked, then show the block face information window.
                if(mapObject instanceof BlockFacePublicParkingLocation) {
                    // Hide the map controls
                    _map.getUiSettings().setZoomControlsEnabled(false);
                    _map.getUiSettings().setMyLocationButtonEnabled(false);

                    // Hides the window before it is given the new location, so the old spot's
                    // details are not redrawn at the new position.
                    _blockFaceInfoWindow.hide();
                    _blockFaceInfoWindow.setBlockFaceParkingLocation((BlockFacePublicParkingLocation) mapObject);

                    // Animate the camera to a point just north of the spot.
                    final LatLng location = ((BlockFacePublicParkingLocation) mapObject).getLocation();
                    // Moves the camera target 0.0006 degrees of latitude north of the spot, about
                    // 67 m (0.0006 × ~111 km per degree), so at zoom 18 the spot sits below the
                    // centre of the screen.
                    LatLng targetLocation = new LatLng(location.latitude + 0.0006, location.longitude);
                    // The window is refreshed in both onFinish and onCancel, so it still gets
                    // placed when another gesture or camera move cuts the animation short.
                    _map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, Constants.DefaultMapZoomLevel), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            _blockFaceInfoWindow.update();
                        }
                        @Override
                        public void onCancel() {
                            _blockFaceInfoWindow.update();
                        }
                    });

                    // Returning true consumes the click, so the default marker handling in the
                    // base class is skipped for block face spots only.
                    return true;
                }
            }
        }

        return super.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        super.onInfoWindowClick(marker);

        MapObject mapObject = getMapObjectByMarker(marker);
        if(mapObject != null && mapObject instanceof PublicParkingLocation) {
            PublicParkingLocation parkingLocation = (PublicParkingLocation)mapObject;

            // Set the current public parking location selected.
            User.getCurrentUser().setCurrentPublicParkingLocation(parkingLocation);
            startActivity(new Intent(this, PublicParkingLocationDetailsActivity.class));
        }
    }

    @Override
    public void onDirectionsButtonClicked(BlockFaceParkingLocationInfoWindow window) {
        final LatLng location = window.getBlockFaceParkingLocation().getLocation();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr="
                        + User.getCurrentUser().getCurrentLocation().getLatitude() + ","
                        + User.getCurrentUser().getCurrentLocation().getLongitude()
                        + "&daddr="
                        + location.latitude + "," + location.longitude
                        + "&dirflg=d"));
        startActivity(intent);
    }

    @Override
    public void onExtendedDetailsUpdated(User user) {

    }

    @Override
    public void onCloseButtonClicked(BlockFaceParkingLocationInfoWindow window) {
        _map.getUiSettings().setZoomControlsEnabled(true);
        _map.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Gets the MapObject whose marker is the provided Marker or sits at the same position.
     */
    private MapObject getMapObjectByMarker(Marker marker) {
        if(_otherMarkers != null && !_otherMarkers.isEmpty()) {
            for(MapObject otherMarker : _otherMarkers) {
                // Matches by identity, or by exactly equal latitude and longitude. If several
                // objects share a position, the first one in the list wins.
                if(otherMarker.getMarker() == marker ||
                        (otherMarker.getMarker().getPosition().latitude == marker.getPosition().latitude &&
                        otherMarker.getMarker().getPosition().longitude == marker.getPosition().longitude)) {
                    return otherMarker;
                }
            }
        }
        return null;
    }

    /**
     * Gets the MapObject with a PublicParkingLocation equal to the provided PublicParkingLocation (by id).
     */
    private MapObject getMapObjectByParkingLocation(PublicParkingLocation parkingLocation) {
        if(_otherMarkers != null && !_otherMarkers.isEmpty()) {
            for(MapObject mapObject : _otherMarkers) {
                if(mapObject instanceof PublicParkingLocation)  {
                    PublicParkingLocation publicParkingLocation = (PublicParkingLocation)mapObject;
                    // Ids are compared ignoring case. Only PublicParkingLocation entries are
                    // checked, and the first match is returned.
                    if(parkingLocation.getId().equalsIgnoreCase(publicParkingLocation.getId())) {
                        return publicParkingLocation;
                    }
                }
            }
        }
        return null;
    }

	
	// #region Delegate handlers
	
	/**
	 * Called when the parking locations were retrieved.
	 */
	@Override
	public void onGetParkingLocationsFinished(PublicParkingLocationsManager sender) {
		dismissWaitingDialog();

        for(PublicParkingLocation parkingLocation : sender.getPublicParkingLocations()) {
            // The visibility flag means each location is added to the map at most once per pass.
            // A finishing onPause and loadPublicParkingLocationMarkers clear the flags so the
            // locations are added again.
            if(!parkingLocation.getIsVisible()) {
                parkingLocation.setIsVisible(true);
                MapObject mapObject = parkingLocation.addToMap(_map);
                _otherMarkers.add(mapObject);
            }
        }

        // View the parking location closest to the search location
        viewClosestParkingLocation();
    }


    private void viewClosestParkingLocation() {
        if(_searchLocation != null) {
            PublicParkingLocation parkingLocation = PublicParkingLocationsManager.getCurrentInstance().findClosestLocation(_searchLocation);
            // A null result means no location was found near the search point, so the user is told
            // instead.
            if(parkingLocation != null) {
                // Pick the object and display its info window
                MapObject mapObject = getMapObjectByParkingLocation(parkingLocation);
                if(mapObject != null) {
                    setMapCenter(mapObject.getMarker().getPosition(), true);
                    mapObject.getMarker().showInfoWindow();
                }

                // Load the parking zone map
                if(parkingLocation.hasMaps()) {
                    initializeTileManager();
                    _tileManager.addTileOverlay(parkingLocation);
                }
            }
            else {
                // No parking locations found.
                ActivityHelper.displayCustomDialog(this,
                        "Oops", "No available parking locations found." , "Ok", R.drawable.warn_icon);
            }
        }
    }



    /**
	 * Called when the city has been retrieved.
	 */
	@Override
	public void onGetCityFinished(PublicParkingCityManager sender) {
		dismissWaitingDialog();
        // Both the city and the location callbacks call this method, so the closest location may
        // be shown twice for one search.
        viewClosestParkingLocation();
	}
	
	/**
	 * Called when the user's current location has been updated. Used to center the map on user.
	 */
	@Override
	public void onLocationUpdated(User user) {
		if(_isTrackingUser) {
			centerMapOnUserLocation(true);
		}
	}


	
	// #endregion
	
	
	// #region Private UI Helpers

	/**
	 * Initializes any UI elements and event handlers.
	 */
	@Override
	protected void bindUI() {
        // The layout must be set before the footer and super.bindUI look up their views.
        setContentView(R.layout.find);
        initializeFooter();
        super.bindUI();

		// Bind the activities map object events so we can listen for touches on the map.
		((LinearLayout)findViewById(R.id.MapViewContainer)).setOnTouchListener(this);

        // Bind the block face info window
        _blockFaceInfoWindow = (BlockFaceParkingLocationInfoWindow)findViewById(R.id.blockFaceInfoWindow);
	}


	@Override
	public void mapLoaded() {
        _map.setOnCameraChangeListener(this);

        // Add the parking location markers to the map if we have any.
        loadPublicParkingLocationMarkers();

		// Turn on the user location
		trackUserLocation();
		
		// Initialize the location tile manager
        initializeTileManager();
		// The map is handed to the tile manager only here, once the map has loaded.
		_tileManager.setMap(_map);
		
		// Instantiate the geocoder
		_geocoder = new Geocoder(this);
	}


    private void initializeTileManager() {
        // Created lazily, so marker clicks, search results and mapLoaded all share one tile
        // manager whichever runs first.
        if(_tileManager == null) {
            _tileManager = new PublicParkingTileManager(this, (ViewGroup) findViewById(R.id.tile_radio_group_frame));
        }
    }


    private void loadPublicParkingLocationMarkers() {
        // Reset the visibility flags so every location is added to the map again.
        for(PublicParkingLocation parkingLocation : PublicParkingLocationsManager.getCurrentInstance().getPublicParkingLocations()) {
            parkingLocation.setIsVisible(false);
        }

        // The window is hidden only after it has measured itself.
        if(_blockFaceInfoWindow.hasSetInitialDimensions()) {
            _blockFaceInfoWindow.hide();
        }
        _map.getUiSettings().setZoomControlsEnabled(true);
        _map.getUiSettings().setMyLocationButtonEnabled(true);

        // Reuses the fetch callback to add markers for locations already held by the manager. It
        // shows the closest location only if a search location has been set.
        onGetParkingLocationsFinished(PublicParkingLocationsManager.getCurrentInstance());
    }
	
	// #endregion



    // #region - Search support

    private void onSearchClicked() {
        final CustomDialog dialog = new CustomDialog(this, "Select an option");
        dialog.showEditText("Address/City", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dialog.setPrimaryButton("Search", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = dialog.getEditTextValue();
                // Only null or empty text is rejected. A string of spaces still goes to the
                // geocoder.
                if (searchText == null || searchText.isEmpty()) {
                    ActivityHelper.displayCustomDialog(FindActivity.this, "Oops", "Please enter an address/city.", "Ok", R.drawable.fail_icon);
                } else {
                    dialog.dismiss();
                    searchForAddress(searchText);
                }
            }
        });
        dialog.showTertiaryButton("Use map center", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Get the parking locations at the map center
                getPublicParkingLocations(_map.getCameraPosition().target);
            }
        });

        dialog.show(true);

        // Show a drop-down button that opens the search history
        dialog.getEditText().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.drop_down_triangle), null);
        dialog.getEditText().setPadding((int)convertDpToPixels(15), 0, (int)convertDpToPixels(15), 0);
        dialog.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch that ends within the drawable's width of the field's right edge
                    // opens the history instead of reaching the text field. Both are in the
                    // field's own coordinates.
                    if(event.getX() >= (dialog.getEditText().getWidth() - dialog.getEditText().getCompoundDrawables()[2].getBounds().width())) {
                        showSearchHistory(dialog);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void showSearchHistory(final CustomDialog searchDialog) {
        // If we don't have addresses, then display an error message.
        if(!getApplicationSettings().hasAddresses()) {
            ActivityHelper.displayCustomDialog(this, "Oops", "No previous searches found.", "Ok", R.drawable.fail_icon);
            return;
        }

        final CustomListViewDialog dialog = new CustomListViewDialog(
                this,
                "Previous Searches",
                getApplicationSettings().getAddresses());
        dialog.showButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                // Get the item selected and set it as the edit text's value
                String selectedAddress = parent.getItemAtPosition(position).toString();
                searchDialog.getEditText().setText(selectedAddress);
            }
        });
        dialog.show();
    }




    private void searchForAddress(String addressName) {
        try {
            // Asks for up to 10 matches but uses only the first. Geocoder errors, such as having
            // no network, are caught and lead to the "not found" dialog below.
            List<Address> addresses = _geocoder.getFromLocationName(addressName, 10);
            if(addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0); // Get first one returned
                if(address != null) {
                    // Save the address to the application settings.
                    getApplicationSettings().addAddress(addressName);
                    getApplicationSettings().save(this);

                    // Get the public parking locations
                    getPublicParkingLocations(new LatLng(address.getLatitude(), address.getLongitude()));
                    return;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
		ActivityHelper.displayCustomDialog(this, "Oops", "Address/city not found.", "Ok", R.drawable.fail_icon);
    }


    private void getPublicParkingLocations(LatLng coordinate) {
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the waiting dialog stops only the city request.
                PublicParkingCityManager.getCurrentInstance().stop();
            }
        });
        // Tracking is turned off so that location updates do not pull the map away from the
        // searched point.
        _isTrackingUser = false;
        _searchLocation = coordinate;
        setMapCenter(coordinate, false);
        // Listeners are registered before the request starts, so that its callbacks reach this
        // activity.
        PublicParkingCityManager.getCurrentInstance().addPublicParkingCityManagerListener(this);
        PublicParkingLocationsManager.getCurrentInstance().addPublicParkingLocationManagerListener(this);
        PublicParkingCityManager.getCurrentInstance().getCity(coordinate);
    }

    // #endregion





    // #region - Pay support

    /**
	 * Called when the 'Pay' button is clicked.
	 */
    private void onPayClicked() {
		// See if there is an existing payment.
		Payment lastSuccessfulPayment = User.getCurrentUser().getLastSuccessfulPayment();
		// A new session starts straight away only when there is no payment, or the last one has
		// expired or been stopped. Otherwise the user is asked first.
		if (lastSuccessfulPayment == null || lastSuccessfulPayment.hasExpired() || lastSuccessfulPayment.getIsStopped()) {
			goToSelectDetailsActivity();
		} else {
			showStartNewSessionDialog(lastSuccessfulPayment);
		}
    }

	/**
	 * Navigates to the buy details activity.
	 */
	private void goToSelectDetailsActivity() {
		cancelNotifications();

		// Clear the existing payment.
		User.getCurrentUser().clearLastSuccessfulPayment(true);

		// Start the buy details screen.
		Intent intent = new Intent(this, PaySelectDetailsActivity.class);
		// Request code 2 is used, and onActivityResult checks only the result code.
		startActivityForResult(intent, Constants.CompletedTaskRequestCode);
	}

    /**
     * Prompts the user to apply payment for a new ticket as they
     * still have time remaining on a current one.
     */
    private void showStartNewSessionDialog(Payment existingPayment) {
        final CustomDialog dialog = new CustomDialog(this, "Start New Session?");
        // Auto (pay per minute) payments get an extra line warning that the current session will
        // be stopped.
        String warningText = existingPayment.getPaymentType() == Payment.PaymentType.Auto ?
                "\n\n(This will also stop your current pay per minute session)" : "";
        dialog.showIcon(R.drawable.warn_icon);
        dialog.showTextView(String.format("You still have minutes remaining on a current session.\n\nAre you sure you want to start a new session?%s", warningText));
        dialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reads the user's last payment again when the button is tapped, rather than using
                // existingPayment.
                if (User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
                    onStopSession();
                } else {
                    goToSelectDetailsActivity();
                }
            }
        });
        dialog.showSecondaryButton("No", null);
        dialog.show();
    }

    /**
     * Cancels all alerts and notifications.
     */
    private void cancelNotifications() {
        // Stop any parking alerts.
        ParkingAlertManager.getCurrentInstance().stop();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
    }


    /**
     * Called when the payment has been successfully stopped.
     *
     * @param accountBalance The new account balance, if available.
     */
    private void showSuccessfullyClosedPaymentDialog(final JsonAccountBalance accountBalance) {
        cancelNotifications();

        final CustomDialog dialog = new CustomDialog(this, "Success");
        dialog.showIcon(R.drawable.success_icon);
        dialog.showTextView(String.format("Your session %s %s has been successfully stopped.",
                User.getCurrentUser().getLastSuccessfulPayment().getBayDetails().getRegion() == null ? "on space" : "in zone",
                User.getCurrentUser().getLastSuccessfulPayment().getBayName()));
        dialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Clear the last successful payment on the user.
                User.getCurrentUser().clearLastSuccessfulPayment(true);

                // Update the account balance in the user object if available
                if (accountBalance != null) {
                    User.getCurrentUser().setAccountBalance(accountBalance);
                }

                // Move to the select details activity.
                Intent intent = new Intent(FindActivity.this, PaySelectDetailsActivity.class);
                startActivityForResult(intent, Constants.CompletedTaskRequestCode);
            }
        });
        dialog.show();
    }



    /**
     * Called after the user confirms that they would like to stop their current pay session.
     */
	private void onStopSession() {
        // Dismisses any open waiting dialog first, so only one is shown.
        dismissWaitingDialog();
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ClosePaymentManager.getCurrentInstance().stop();
            }
        });
		// The listener is registered before the close request, so that its result is delivered
		// here.
		ClosePaymentManager.getCurrentInstance().addClosePaymentManagerListener(this);
		ClosePaymentManager.getCurrentInstance().closePayment();
    }

	/**
	 * Called when the payment has been successfully closed.
	 */
	@Override
	public void onSuccessfulClosePayment(ClosePaymentManager sender) {
		dismissWaitingDialog();
        // When there is no sender, the balance is null and the stored account balance is left
        // unchanged.
        showSuccessfullyClosedPaymentDialog(sender != null ? sender.getAccountBalance() : null);
	}


	/**
	 * Called when the payment has failed to close.
	 */
	@Override
	public void onFailedClosePayment(ClosePaymentManager sender) {
		dismissWaitingDialog();

		// Only display an error if it was an auto pay; otherwise show the stopped dialog.
		if(User.getCurrentUser().getLastSuccessfulPayment().getPaymentType() == Payment.PaymentType.Auto) {
            ActivityHelper.displayCustomDialog(this,"Oops",
                    "Sorry, we could not process this request at this moment. Please try again or phone 0800 000 000.",
                    "Ok", R.drawable.fail_icon);
		} else {
            showSuccessfullyClosedPaymentDialog(null);
		}
	}

    // #endregion


}
