/*
 * Holds the signed-in user's state: credentials, authorization, balance, vehicles, permits,
 * payments, location and server-provided settings, shared through a static current user. Server
 * data arrives through setDetails, setExtendedUserDetails, setAccountBalance and
 * setPaymentHistory, and changes to balance, vehicles and permits raise onExtendedDetailsUpdated
 * on each UserNotificationListener. Payments and permits move from a temporary item to a last
 * successful one: the processedSuccessfully methods promote the temp item, derive a vehicle
 * location from its bay and persist both through ApplicationSettings, loading the settings first
 * if none are loaded. It also serves as a Google Maps LocationSource, forwarding each location
 * given to setCurrentLocation to the active map listener.
 */
package com.syderia.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.model.web.GetPaymentHistoryJsonResult;
import com.syderia.model.web.GetUserDetailsJsonResult;
import com.syderia.model.web.entities.JsonAccountBalance;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements LocationSource {
	
	private static final String TAG = "User";
	
	private static final float ACCURACY_THRESHOLD = 50f;

    private static User _currentUser;
    public static User getCurrentUser() {
        return _currentUser;
    }
    public static void setCurrentUser(User value) {
        _currentUser = value;
    }

    private Context _context;

    private List<UserNotificationListener> _userNotificationListeners;
    private AuthorizeJsonResult _authorizationResult;
    private JsonAccountBalance _accountBalance;
    /**
     * getVehicles returns this list itself, so changes made through that reference alter this
     * user's vehicles without raising any notification.
     */
    List<Vehicle> _vehicles = new ArrayList<Vehicle>();
    private VehicleLocation _vehicleLocation;
    /**
     * The payment being prepared; it becomes _lastSuccessfulPayment once processed and is then set
     * back to null.
     */
    private Payment _currentTempPayment;
    private Payment _lastSuccessfulPayment;
    /**
     * Permit counterpart of _currentTempPayment, promoted by
     * currentTempPermitProcessedSuccessfully.
     */
    private Permit _currentTempPermit;
    private Permit _lastSuccessfulPermit;
    private List<PaymentReceipt> _paymentHistory = new ArrayList<PaymentReceipt>();
    private List<Permit> _permits = new ArrayList<Permit>();

    private String _email;
    private String _password;
    
	private String _externalAuthenticationToken;
	private String _externalProviderName;
    
    private Location _currentLocation;
    private LocationListener _locationListener;
    private LocationSource.OnLocationChangedListener _onLocationChangedListener;

    private PublicParkingLocation _publicParkingLocation;
    private String _topUpMessage;
    private boolean _hasStoredCreditCard;
    private double _syderiaMerchantFee;
    private double _syderiaCreditCardServiceFee;
    private boolean _adServiceEnabled;
    private String _callCenterPhoneNumber;

    private PayPalPaymentInfo _paypalPaymentInfo;

    /**
     * Set to true after a successful payment or permit so callers know the server details should
     * be fetched again; only the setter clears it.
     */
    private boolean _needToRefreshExtendedDetails;
    
    public User(Context context) {
    	_context = context;
        _userNotificationListeners = new ArrayList<UserNotificationListener>();
    }
    
    /**
     * Resets login, balance, vehicles, payments, vehicle location and parking location, and also
     * removes every notification listener. Permits, payment history, permit state, PayPal info,
     * current location and the server settings fields keep their values.
     */
    public void clear() {
    	_email = null;
    	_password = null;
    	_externalProviderName = null;
		_externalAuthenticationToken = null;
    	_authorizationResult = null;
    	_accountBalance = null;
    	_vehicles.clear();
    	_userNotificationListeners.clear();
    	_vehicleLocation = null;
    	_currentTempPayment = null;
    	_lastSuccessfulPayment = null;
        _publicParkingLocation = null;
    }
    
    public String getEmail() {
    	return _email;
    }
    
    public String getPassword() {
    	return _password;
    }

    public AuthorizeJsonResult getAuthorizationResult() {
        return _authorizationResult;
    }
    
    public JsonAccountBalance getAccountBalance() {
    	return _accountBalance;
    }
    
    public boolean hasCurrentLocation() {
        return _currentLocation != null;
    }
    
    public Location getCurrentLocation() {
        return _currentLocation;
    }

    public List<Vehicle> getVehicles() {
        return _vehicles;
    }
    
    /**
     * Returns null unless both the stored object and its inner location are present, so callers
     * need only one null check.
     */
    public VehicleLocation getVehicleLocation() {
    	if (_vehicleLocation != null && _vehicleLocation.getLocation() != null)
    		return _vehicleLocation;
    	else
    		return null;
    }
    
    public void setVehicleLocation(VehicleLocation value) {
    	_vehicleLocation = value;
    }
    
    public Payment getCurrentTempPayment() {
        return _currentTempPayment;
    }
    
    public void setCurrentTempPayment(Payment value) {
        _currentTempPayment = value;
    }
    
    /**
     * Also clears the quotes held by the shared QuoteManager when one exists.
     */
    public void clearCurrentTempPayment() {
    	_currentTempPayment = null;
    	if (QuoteManager.getCurrentInstance() != null)
    		QuoteManager.getCurrentInstance().clearQuotes();
    }
    
    public Payment getLastSuccessfulPayment() {
        return _lastSuccessfulPayment;
    }
    
    public void setLastSuccessfulPayment(Payment value) {
        _lastSuccessfulPayment = value;
    }
    
    /**
     * With getStoppedVersion true the in-memory payment is kept but marked stopped; otherwise it
     * is dropped. The persisted copy is erased in both cases, even when no payment was held in
     * memory.
     */
    public void clearLastSuccessfulPayment(boolean getStoppedVersion) {
    	if (_lastSuccessfulPayment != null) {
    		if (getStoppedVersion == true)
    			_lastSuccessfulPayment.setStopped(true);
    		else
    			_lastSuccessfulPayment = null;
    	}
    	// Settings are loaded on demand because this may run before anything else has loaded them.
    	if (ApplicationSettings.getApplicationSettings() == null)
    		ApplicationSettings.load(_context);
    	ApplicationSettings.getApplicationSettings().setLastSuccessfulPayment(null);
    	ApplicationSettings.getApplicationSettings().save(_context);
    }
    
    public PayPalPaymentInfo getPayPalPaymentInfo() {
    	return _paypalPaymentInfo;
    }
    
    public void clearPayPalPaymentInfo() {
    	_paypalPaymentInfo = null;
    }
    
    /**
     * Replaces every login field at once, so a null argument overwrites the earlier value.
     */
    public void setDetails(String email,
    		String password,
			String externalProviderName,
			String externalAuthenticationToken,
    		AuthorizeJsonResult authorizeJsonResult) {
        _email = email;
        _password = password;
		_externalProviderName = externalProviderName;
		_externalAuthenticationToken = externalAuthenticationToken;
        _authorizationResult = authorizeJsonResult;
    }

    public void setAuthorizationResult(AuthorizeJsonResult value) {
        _authorizationResult = value;
    }
    
    public void setAccountBalance(JsonAccountBalance value) {
    	// A null balance is ignored and raises no event.
    	if (value != null) {
    		_accountBalance = value;
    		raiseOnExtendedDetailsUpdated();
    	}
    }
    
    /**
     * Null or empty plates are ignored, and a plate equal to an existing one ignoring case, for
     * example "abc123" against "ABC123", adds nothing and raises no event.
     */
    public void addVehicle(String licensePlate) {
    	
    	if (licensePlate == null || licensePlate.isEmpty())
    		return;
    	
    	boolean exists = false;
    	for (Vehicle vehicle : _vehicles) {
    		if (licensePlate.equalsIgnoreCase(vehicle.getLicensePlate())) {
    			exists = true;
    			break;
    		}
    	}
    	
    	if (! exists) {
    		_vehicles.add(new Vehicle(licensePlate));
    		raiseOnExtendedDetailsUpdated();
    	}
    }
    
    /**
     * Raises the event even when the vehicle was not in the list.
     */
    public void removeVehicle(Vehicle vehicle) {
    	_vehicles.remove(vehicle);
    	raiseOnExtendedDetailsUpdated();
    }
    
    public void setExtendedUserDetails(GetUserDetailsJsonResult result) {
    	// A null result leaves all fields unchanged and raises no event.
    	if (result != null) {
	    	_accountBalance = result.getAccountBalance();
	    	
	    	// Vehicles are replaced wholesale; server entries whose plates match ignoring case
	    	// keep only the first.
	    	_vehicles.clear();
	    	for (Vehicle vehicle : result.getVehicles()) {
	    		
	    		boolean exists = false;
	    		for (Vehicle v : _vehicles) {
	    			if (vehicle.getLicensePlate().equalsIgnoreCase(v.getLicensePlate())) {
	    				exists = true;
	    				break;
	    			}
	    		}
	    		
	    		if (! exists)
	    			_vehicles.add(vehicle);
	    	}

            _paypalPaymentInfo = result.getPayPalPaymentInfo();

	    	// Unlike vehicles, permits are merged into the existing list: a server permit whose
	    	// toString matches one already held ignoring case is skipped, and locally added
	    	// permits stay.
	    	for (Permit permit : result.getPermits()) {
	    		boolean exists = false;
	    		for (Permit p : _permits) {
	    			if (permit.toString().equalsIgnoreCase(p.toString())) {
	    				exists = true;
	    				break;
	    			}
	    		}
	    		
	    		if (! exists)
	    			_permits.add(permit);
	    	}
            _topUpMessage = result.getTopUpMessage();
            _hasStoredCreditCard = result.getHasStoredCreditCard();

            // Merchant Fees
            _syderiaMerchantFee = result.getSydeRiaMerchantFeePercentage();
            _syderiaCreditCardServiceFee = result.getSydeRiaCreditCardServiceFeeAmount();
            _adServiceEnabled = result.getAdServiceEnabled();
            _callCenterPhoneNumber = result.getCallCenterPhoneNumber();
            // One notification covers the whole update rather than one per field.
            raiseOnExtendedDetailsUpdated();
    	}
    }

    /**
     * Precondition: _currentTempPayment must be non-null, or the first line throws
     * NullPointerException.
     */
    public void currentTempPaymentProcessedSuccessfully() {

        _currentTempPayment.processedSuccessfully();

        // Adjust parking time
        if (_lastSuccessfulPayment != null) {
            _currentTempPayment.setStartTime(_lastSuccessfulPayment.getStartTime());
            _currentTempPayment.setSessionId(_lastSuccessfulPayment.getSessionId());
            _currentTempPayment.setTotalMinutesPurchased(
                _lastSuccessfulPayment.getTotalMinutesPurchased()
                    + _currentTempPayment.getMinutesToPurchase());
        } else {
            _currentTempPayment.setStartTime(new Date());
            _currentTempPayment.setTotalMinutesPurchased(_currentTempPayment.getMinutesToPurchase());
        }

        _lastSuccessfulPayment = _currentTempPayment;
        _currentTempPayment = null;

        _needToRefreshExtendedDetails = true;

        LatLng vehicleLocation = null;
        // The bay's own location is preferred, then the centre of its region. Without bay details
        // the earlier vehicle location is kept unchanged.
        if (_lastSuccessfulPayment.getBayDetails() != null) {
            if (_lastSuccessfulPayment.getBayDetails().getBayLocation() != null)
                vehicleLocation = _lastSuccessfulPayment.getBayDetails().getBayLocation();
            else if (_lastSuccessfulPayment.getBayDetails().getRegion() != null)
                vehicleLocation = _lastSuccessfulPayment.getBayDetails().getRegion().getCenter();

            _vehicleLocation = new VehicleLocation(vehicleLocation, _lastSuccessfulPayment.getBayName());
        }

        // Save the last successfully processed payment and parking location
        if (ApplicationSettings.getApplicationSettings() == null)
            ApplicationSettings.load(_context);
        // The vehicle location is persisted only when one is known, set either here or earlier.
        ApplicationSettings.getApplicationSettings().setLastSuccessfulPayment(_lastSuccessfulPayment.encodePayment());
        if (_vehicleLocation != null)
            ApplicationSettings.getApplicationSettings().setLastSavedVehicleLocation(_vehicleLocation.encodeVehicleLocation());
        // Records the bay name in the settings' recently used bay names before the single save
        // below.
        ApplicationSettings.getApplicationSettings().addRecentlyUsedBayName(_lastSuccessfulPayment.getBayName());
        ApplicationSettings.getApplicationSettings().save(_context);

    }

    public List<PaymentReceipt> getPaymentHistory() {
    	return _paymentHistory;
    }
    
    /**
     * A null result is ignored; otherwise the list is replaced by the one the result returns.
     */
    public void setPaymentHistory(GetPaymentHistoryJsonResult result) {
    	if (result != null) {
    		_paymentHistory = result.getPaymentHistory();
    	}
    }
    
    public List<Permit> getPermits() {
    	return _permits;
    }
    
    /**
     * The duplicate key is the prefix followed by the number, for example "123" and "A1" give
     * "123A1". It is matched case-insensitively against Permit.toString(). permitPrefix must parse
     * as an integer, or Integer.valueOf throws NumberFormatException.
     */
    public void addPermit(String permitPrefix, String permitNumber) {
    	
    	if (permitPrefix == null || permitPrefix.isEmpty())
    		return;
    	if (permitNumber == null || permitNumber.isEmpty())
    		return;
    	
    	String permit = permitPrefix + permitNumber;
    	boolean exists = false;
    	for (Permit p : _permits) {
    		if (permit.equalsIgnoreCase(p.toString())) {
    			exists = true;
    			break;
    		}
    	}
    	
    	if (! exists) {
    		// The prefix is parsed only after the duplicate check, so a duplicate with a
    		// non-numeric prefix returns without throwing.
    		_permits.add(new Permit(Integer.valueOf(permitPrefix), permitNumber));
    		raiseOnExtendedDetailsUpdated();
    	}
    }
    
    public void addUserNotificationListener(UserNotificationListener listener) {
        if (! _userNotificationListeners.contains(listener))
            _userNotificationListeners.add(listener);
    }
    
    public void removeUserNotificationListener(UserNotificationListener listener)
    {
        _userNotificationListeners.remove(listener);
    }

    /**
     * Prepares a temp payment that continues the last session: vehicle, bay, session id, start
     * time and payment type are copied, but minutes are not, so the caller sets how many to add.
     * Without a last payment the current temp payment is left as it was.
     */
    public void setupCurrentTempPaymentFromLastSuccessfulPayment() {
        if (_lastSuccessfulPayment != null) {
            Payment topUpPayment = new Payment();
            topUpPayment.setVehicle(_lastSuccessfulPayment.getVehicle());
            topUpPayment.setBayDetails(_lastSuccessfulPayment.getBayName(), _lastSuccessfulPayment.getBayDetails());
            topUpPayment.setSessionId(_lastSuccessfulPayment.getSessionId());
            topUpPayment.setStartTime(_lastSuccessfulPayment.getStartTime());
            topUpPayment.setPaymentType(_lastSuccessfulPayment.getPaymentType());
            _currentTempPayment = topUpPayment;
        }
    }

    public Permit getCurrentTempPermit() {
        return _currentTempPermit;
    }

    public void setCurrentTempPermit(Permit permit) {
        _currentTempPermit = permit;
    }

    /**
     * Precondition: _currentTempPermit must be non-null, or reading its bay details throws
     * NullPointerException. Unlike payments, no session or minutes are carried over from the
     * previous permit.
     */
    public void currentTempPermitProcessedSuccessfully() {

        _lastSuccessfulPermit = _currentTempPermit;
        _currentTempPermit = null;

        _needToRefreshExtendedDetails = true;

        LatLng vehicleLocation = null;
        if (_lastSuccessfulPermit.getBayDetails() != null) {
            if (_lastSuccessfulPermit.getBayDetails().getBayLocation() != null)
                vehicleLocation = _lastSuccessfulPermit.getBayDetails().getBayLocation();
            else if (_lastSuccessfulPermit.getBayDetails().getRegion() != null)
                vehicleLocation = _lastSuccessfulPermit.getBayDetails().getRegion().getCenter();

            _vehicleLocation = new VehicleLocation(vehicleLocation, _lastSuccessfulPermit.getBayName());
        }

        // Save the last successfully processed permit and parking location
        if (ApplicationSettings.getApplicationSettings() == null)
            ApplicationSettings.load(_context);
        ApplicationSettings.getApplicationSettings().setLastSuccessfulPermit(_lastSuccessfulPermit.encodePermit());
        if (_vehicleLocation != null)
            ApplicationSettings.getApplicationSettings().setLastSavedVehicleLocation(_vehicleLocation.encodeVehicleLocation());
        ApplicationSettings.getApplicationSettings().addRecentlyUsedBayName(_lastSuccessfulPermit.getBayName());
        ApplicationSettings.getApplicationSettings().save(_context);
    }

    public Permit getLastSuccessfulPermit() {
        return _lastSuccessfulPermit;
    }

    public void setLastSuccessfulPermit(Permit permit) {
        _lastSuccessfulPermit = permit;
    }

    /**
     * Removes both the in-memory permit and its persisted copy.
     */
    public void clearLastSuccessfulPermit() {
        _lastSuccessfulPermit = null;
        if (ApplicationSettings.getApplicationSettings() == null)
            ApplicationSettings.load(_context);
        ApplicationSettings.getApplicationSettings().setLastSuccessfulPermit(null);
        ApplicationSettings.getApplicationSettings().save(_context);
    }

    public void setCurrentLocation(Location location) {
    	// Null locations are ignored, so the last known location stays. User listeners are told
    	// before the map listener.
    	if (location != null) {
    		_currentLocation = location;
    		for (UserNotificationListener listener : _userNotificationListeners) {
    			listener.onLocationUpdated(this);
    		}
            if (_onLocationChangedListener != null)
                _onLocationChangedListener.onLocationChanged(_currentLocation);
    	}
    }
    
    private void registerForLocationUpdates() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and distance ask both the network and GPS providers to deliver every
        // fix they produce to _locationListener.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
    }
    
    private void unregisterForLocationUpdates() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(_locationListener);
    }
    
    private void raiseOnExtendedDetailsUpdated() {
    	// Listeners are called in registration order, synchronously on the calling thread.
    	for (UserNotificationListener listener : _userNotificationListeners) {
    		listener.onExtendedDetailsUpdated(this);
    	}
    }

    public PublicParkingLocation getPublicParkingLocation() {
        return _publicParkingLocation;
    }
    public void setCurrentPublicParkingLocation(PublicParkingLocation publicParkingLocation) {
        _publicParkingLocation = publicParkingLocation;
    }
    public String getTopUpMessage() {
        return _topUpMessage;
    }

    public boolean getHasStoredCreditCard() {
        return _hasStoredCreditCard;
    }

    public double getMerchantFeePercentage() {
        return _syderiaMerchantFee;
    }

    public double getCreditCardServiceFee() {
        return _syderiaCreditCardServiceFee;
    }

    public boolean getAdServiceEnabled() {
        return _adServiceEnabled;
    }

    public String getCallCenterPhoneNumber() {
        return _callCenterPhoneNumber;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // The current location is pushed at once so the map can show a position without waiting
        // for the next fix.
        _onLocationChangedListener = onLocationChangedListener;
        if (hasCurrentLocation() && _onLocationChangedListener != null)
            _onLocationChangedListener.onLocationChanged(_currentLocation);
    }

    @Override
    public void deactivate() {
        _onLocationChangedListener = null;
    }

    public LatLng getCurrentLatLng() {
        // Builds a new LatLng on each call and returns null when no location has been set.
        if (hasCurrentLocation())
            return new LatLng(_currentLocation.getLatitude(), _currentLocation.getLongitude());
        else
            return null;
    }

	public String getExternalAuthenticationToken() {
		return _externalAuthenticationToken;
	}

	public void setExternalAuthenticationToken(String value) {
		_externalAuthenticationToken = value;
	}

	public String getExternalProviderName() {
		return _externalProviderName;
	}

	public void setExternalProviderName(String value) {
		_externalProviderName = value;
	}

    public void setNeedToRefreshExtendedDetails(boolean value) {
        _needToRefreshExtendedDetails = value;
    }

    public Context getContext() { return _context; }

	public boolean getNeedToRefreshExtendedDetails() {
		return _needToRefreshExtendedDetails;
	}


}
