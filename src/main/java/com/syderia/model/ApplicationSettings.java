/*
 * Keeps the app's remembered user choices in one process-wide instance, which is read from and
 * written to a private app file with Java serialization. load must run before
 * getApplicationSettings returns anything. It reads the file only once and falls back to a fresh
 * default object when the file is missing or unreadable. Callers change fields through setters and
 * then call save, which writes the whole shared instance. Payments, permits and vehicle locations
 * are held as string maps and turned into objects only when read, while email and password are
 * kept in two pairs chosen by the unregistered-user flag.
 */
package com.syderia.model;

import android.content.Context;
import android.util.Log;

import com.syderia.viewcontrollers.PaySelectMethodActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every instance field, including the credentials, the two temporary ones and the external
 * provider token, goes into the serialized file; only the static instance is left out.
 */
@SuppressWarnings("serial")
public class ApplicationSettings implements Serializable {
    private static final String TAG = "ApplicationSettings";
    /**
     * Changing this value stops files written with the old value from being read, and load then
     * falls back to defaults.
     */
    private static final long serialVersionUID = 1L;
    private static final String ApplicationSettingsFileName = "Syderia.Email";

    // Data
    private Map<String, String> _encodedLastSuccessfulPayment = new HashMap<String, String>();
    private String _lastSelectedVehicle;
    private Map<String, String> _encodedLastSavedVehicleLocation = new HashMap<String, String>();
    private List<String> _recentlyUsedBayNames = new ArrayList<String>();
    private boolean _isUsingUnregisteredUserMode;
    private String _lastSelectedPermit;
    private Map<String, String> _encodedLastSuccessfulPermit = new HashMap<String, String>();
    private List<String> _addresses = new ArrayList<String>();
    private String _userEmail;
    private String _userPassword;
    private PaymentMethod _paymentMethod = PaymentMethod.None;
    private double _lastSelectedTopUpAmount;
    /**
     * Starts as null on a fresh object, but clear sets it to None, so callers may see either.
     */
    private PaySelectMethodActivity.PaySelectMethodActivityPaymentMethod _selectMethodPaymentMethod;
    /**
     * clear resets this to 5, and the getter also turns any value below 1 into 5.
     */
    private int _minutesBeforeWarningAlertIsShown = 5;

    private String _lastExternalProviderName;
    private String _lastExternalProviderKey;
    private String _lastExternalAuthenticationToken;

    /**
     * Shared instance, static so it is not serialized with the object; only load assigns it.
     */
    private static ApplicationSettings _instance;

    /**
     * Resets stored payment, permit, vehicle, bay name, address and payment-choice data, but
     * leaves email, password, the unregistered-user flag and the external provider fields
     * untouched. It does not save, so the file keeps the old values until save is called.
     */
    public void clear() {
        _encodedLastSuccessfulPayment = new HashMap<String, String>();
        _paymentMethod = PaymentMethod.None;
        _lastSelectedVehicle = null;
        _encodedLastSavedVehicleLocation = new HashMap<String, String>();
        _recentlyUsedBayNames = new ArrayList<String>();
        _lastSelectedPermit = null;
        _selectMethodPaymentMethod = PaySelectMethodActivity.PaySelectMethodActivityPaymentMethod.None;
        _lastSelectedTopUpAmount = 0;
        _encodedLastSuccessfulPermit = new HashMap<String, String>();
        _minutesBeforeWarningAlertIsShown = 5;
        _addresses = new ArrayList<>();

        Log.d(TAG, "clear() : last successful payment data cleared");
    }

    /**
     * Which pair is read depends on the flag at call time, so switching the flag hides the other
     * pair's email without erasing it.
     */
    public String getLastSuccessfulEmail() {
        if (_isUsingUnregisteredUserMode) {
            return _tempEmail;
        }
        else {
            return _userEmail;
        }
    }

    public void setLastSuccessfulEmail(String email) {
        if (_isUsingUnregisteredUserMode) {
            _tempEmail = email;
        }
        else {
            _userEmail = email;
        }
    }

    public String getLastSuccessfulPassword() {
        if (_isUsingUnregisteredUserMode) {
            return _tempPassword;
        }
        else {
            return _userPassword;
        }
    }

    public void setLastSuccessfulPassword(String password) {
        // In unregistered mode only a non-empty password goes to the temporary field; a null or
        // empty one is written to the registered-user password instead.
        if (_isUsingUnregisteredUserMode && password != null && !password.isEmpty()) {
            _tempPassword = password;
        } else {
            _userPassword = password;
        }
    }

    /**
     * Temporary credentials for unregistered mode; they are serialized like the rest, and clear
     * does not reset them.
     */
    private String _tempEmail;
    private String _tempPassword;

    public Payment getLastSuccessfulPayment() {
        // A null map and an empty map both mean nothing is stored, so null is returned instead of
        // decoding.
        if (_encodedLastSuccessfulPayment != null && !_encodedLastSuccessfulPayment.isEmpty()) {
            return Payment.decodePayment(_encodedLastSuccessfulPayment);
        }
        return null;
    }

    public void setLastSuccessfulPayment(Map<String, String> encodedLastSuccessfulPayment) {
        // The map is kept as given, not copied, so later changes the caller makes to it show up
        // here.
        _encodedLastSuccessfulPayment = encodedLastSuccessfulPayment;
    }

    public Permit getLastSuccessfulPermit() {
        if (_encodedLastSuccessfulPermit != null && !_encodedLastSuccessfulPermit.isEmpty()) {
            return Permit.decodePermit(_encodedLastSuccessfulPermit);
        }
        return null;
    }

    public void setLastSuccessfulPermit(Map<String, String> encodedLastSuccessfulPermit) {
        _encodedLastSuccessfulPermit = encodedLastSuccessfulPermit;
    }

    public PaymentMethod getPaymentMethod() {
        return _paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        _paymentMethod = paymentMethod;
    }

    public String getLastSelectedVehicle() {
        return _lastSelectedVehicle;
    }

    public void setLastSelectedVehicle(String lastSelectedVehicle) {
        _lastSelectedVehicle = lastSelectedVehicle;
    }

    public VehicleLocation getLastSavedVehicleLocation() {
        if (_encodedLastSavedVehicleLocation != null && !_encodedLastSavedVehicleLocation.isEmpty()) {
            return VehicleLocation.decodeVehicleLocation(_encodedLastSavedVehicleLocation);
        }
        return null;
    }

    public void setLastSavedVehicleLocation(Map<String, String> encodedLastSavedVehicleLocation) {
        _encodedLastSavedVehicleLocation = encodedLastSavedVehicleLocation;
    }

    /**
     * Replaces a null list, whether set through setRecentlyUsedBayNames(null) or read from the
     * file, with an empty one, so callers never get null.
     */
    public List<String> getRecentlyUsedBayNames() {
        if (_recentlyUsedBayNames == null) {
            _recentlyUsedBayNames = new ArrayList<String>();
        }
        return _recentlyUsedBayNames;
    }

    public void setRecentlyUsedBayNames(List<String> recentlyUsedBayNames) {
        _recentlyUsedBayNames = recentlyUsedBayNames;
    }

    /**
     * Moves the name to the front, removing its first earlier occurrence, then trims a list that
     * grew past 10 by one entry. Example: with [A..J] full, adding K gives [K, A..I] as J at index
     * 10 is dropped; adding C instead gives [C, A, B, D..J] with size unchanged.
     */
    public void addRecentlyUsedBayName(String bayName) {
        if (getRecentlyUsedBayNames().contains(bayName)) {
            _recentlyUsedBayNames.remove(bayName);
        }

        _recentlyUsedBayNames.add(0, bayName);

        if (_recentlyUsedBayNames.size() > 10) {
            _recentlyUsedBayNames.remove(10);
        }
    }

    public String getLastSelectedPermit() {
        return _lastSelectedPermit;
    }

    public void setLastSelectedPermit(String lastSelectedPermit) {
        _lastSelectedPermit = lastSelectedPermit;
    }

    public boolean getIsUsingUnregisteredUserMode() {
        return _isUsingUnregisteredUserMode;
    }

    public void setIsUsingUnregisteredUserMode(boolean isUsingUnregisteredUserMode) {
        _isUsingUnregisteredUserMode = isUsingUnregisteredUserMode;
    }

    public PaySelectMethodActivity.PaySelectMethodActivityPaymentMethod getSelectMethodPaymentMethod() {
        return _selectMethodPaymentMethod;
    }

    public void setSelectMethodPaymentMethod(PaySelectMethodActivity.PaySelectMethodActivityPaymentMethod paymentMethod) {
        _selectMethodPaymentMethod = paymentMethod;
    }

    public double getLastSelectedTopUpAmount() {return _lastSelectedTopUpAmount; }

    public void setLastSelectedTopUpAmount(double topUpAmount) {_lastSelectedTopUpAmount = topUpAmount; }

    public int getMinutesBeforeWarningAlertIsShown() {
        // Zero or negative values read as 5, so after setting 0 the getter returns 5 while the
        // stored field stays 0.
        if (_minutesBeforeWarningAlertIsShown < 1) {
            return 5;
        }
        return _minutesBeforeWarningAlertIsShown;
    }

    public void setMinutesBeforeWarningAlertIsShown(int minutesBeforeWarningAlertIsShown) {_minutesBeforeWarningAlertIsShown = minutesBeforeWarningAlertIsShown; }

    public String getLastExternalProviderName() {
        return _lastExternalProviderName;
    }

    public void setLastExternalProviderName(String externalProviderName) {_lastExternalProviderName = externalProviderName;}

    public String getLastExternalProviderKey() {
        return _lastExternalProviderKey;
    }

    public void setLastExternalProviderKey(String externalProviderKey) {_lastExternalProviderKey = externalProviderKey;}

    public String getLastExternalAuthenticationToken() {
        return _lastExternalAuthenticationToken;
    }

    public void setLastExternalAuthenticationToken(String externalAuthenticationToken) {_lastExternalAuthenticationToken = externalAuthenticationToken;}

    /**
     * Same lazy replacement of null as for bay names.
     */
    public List<String> getAddresses() {
        if (_addresses == null) {
            _addresses = new ArrayList<>();
        }
        return _addresses;
    }

    public boolean hasAddresses() {
        return !this.getAddresses().isEmpty();
    }

    public void setAddresses(List<String> addresses) {
        _addresses = addresses;
    }

    /**
     * Same most-recent-first rule as addRecentlyUsedBayName, with a limit of 10 addresses.
     */
    public void addAddress(String address) {
        if (getAddresses().contains(address)) {
            _addresses.remove(address);
        }

        _addresses.add(0, address);

        if (_addresses.size() > 10) {
            _addresses.remove(10);
        }
    }

    public enum PaymentMethod {
        None,
        Auto,
        Manual;
    }

    /**
     * Returns null until load has run once in the process.
     */
    public static ApplicationSettings getApplicationSettings() {
        return _instance;
    }

    public static ApplicationSettings load(Context context) {
        // The file is read only when no instance exists yet, so later calls return the in-memory
        // object even if the file has changed.
        if (_instance == null) {
            InputStream inputStream = null;

            try {
                // A missing file, as on first run, lands in the FileNotFoundException catch and
                // ends with defaults.
                inputStream = context.openFileInput(ApplicationSettingsFileName);
                ObjectInputStream objectIn = new ObjectInputStream(inputStream);
                Object objectFromDisk = objectIn.readObject();

                _instance = (ApplicationSettings)objectFromDisk;
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (StreamCorruptedException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Reached with null after any caught read failure, so a corrupt or missing file yields a
        // new object with field defaults instead of an error.
        if (_instance == null) {
            _instance = new ApplicationSettings();
        }

        return _instance;
    }

    /**
     * Writes the shared instance, not necessarily this object, and returns true when there is no
     * instance to write.
     */
    public boolean save(Context context) {
        boolean successfullySaved = true;

        if (_instance != null) {
            FileOutputStream outputStream = null;
            ObjectOutputStream objectOutputStream;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                // Serializing into memory first means a serialization failure happens before
                // openFileOutput replaces the old file, which then stays intact.
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(_instance);

                outputStream = context.openFileOutput(ApplicationSettingsFileName, Context.MODE_PRIVATE);
                outputStream.write(byteArrayOutputStream.toByteArray());
            }
            catch (IOException ex) {
                // A failure to open or write the file also lands here and is reported only through
                // the false result and a stack trace.
                successfullySaved = false;
                ex.printStackTrace();
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return successfullySaved;
    }
}
