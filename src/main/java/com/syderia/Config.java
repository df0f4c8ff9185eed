package com.syderia;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;

import java.util.Locale;

/// <summary>
/// Static configuration
/// </summary>
public class Config
{
    /// <summary>
    /// The skin we are using for the app
    /// </summary>
    public static Constants.Skin SKIN = Constants.Skin.Syderia;

    /// <summary>
    /// Sets the environment that the app is running in (Dev, Test or Release). <b>DO NOT HARDCODE THIS VALUE IN THE CODE</b>
    /// </summary>
    public static Environment Current_Environment = Environment.getCurrentEnvironment();

    /**
     * Environment.getCurrentEnvironment always returns Release, so the Dev and Test checks are
     * true only if Current_Environment is reassigned.
     */
    public static boolean isDev()
    {
        return Current_Environment == Environment.Dev;
    }

    public static boolean isTest()
    {
        return Current_Environment == Environment.Test;
    }

    public static boolean isRelease()
    {
        return Current_Environment == Environment.Release;
    }

    /// <summary>
    /// Whether debug text should appear on the list screens.
    /// </summary>
    public static boolean DISPLAY_DEBUG_MESSAGES = true;

    private static String _customIpAddress = null;
    public static String getIpAddress()
    {
        // The custom address overrides the environment address only in Dev and only when
        // non-empty. Every other environment gets "".
        if (isDev())
        {
            if (_customIpAddress != null && !_customIpAddress.isEmpty())
            {
                return _customIpAddress;
            }
            return Current_Environment.getIpAddress();
        }
        else
            return "";
    }

    public static void setIpAddress(String value)
    {
        _customIpAddress = value;
    }

    public static String getRootUrl()
    {
        if (isDev())
        {
            String url = "http://" + getIpAddress() + ":28001";
            Log.d("Root URL", url);
            return url;
        } 

        else
            return Current_Environment.getRootUrl();
    }

    public static String getWebRootUrl()
    {
        if (isDev())
            return "https://" + getIpAddress() + ":4443";
        else
            return Current_Environment.getWebRootUrl();
    }

    /// <summary>
    /// Root against which all WCF Web Service calls must go
    /// </summary>
    /// <value>
    /// The syderia data services URL.
    /// </value>
    public static String getSyderiaDataServicesUrl() {
        // Service paths are appended directly, so the root URL must not end with '/'.
        return getRootUrl() + "/SydeRiaService.svc";
    }

    /// <summary>
    /// URL to call for sign up
    /// </summary>
    /// <value>
    /// The syderia signup URL.
    /// </value>
    public static String getSyderiaSignupUrl()
    {
        // For this skin, signup passes an organization id that differs between Dev and the other
        // environments. Every other skin uses the mobile signup.
        if (isDev())
        {
            if (Config.SKIN == Constants.Skin.WilsonParking)
            {
                return getWebRootUrl() + "/Account/Signup?organizationid=44FBC9C0-DE11-4818-BABF-D3BBCEAF4E2A";
            }
        }
        else
        {
            if (Config.SKIN == Constants.Skin.WilsonParking)
            {
                return getWebRootUrl() + "/Account/Signup?organizationid=f47aaacc-dd70-4e95-bbf3-804537149e17";
            }
        }
        return getWebRootUrl() + "/Account/Signup?mobile=true";
    }

    public static String getFacebookSignUpUrl(String token, String providerName)
    {
        // The token and provider name go into the query verbatim, so callers supply them already
        // URL-encoded.
        return String.format("%s/Account/MobileSignup?externalAuthenticationToken=%s&externalProviderName=%s", getWebRootUrl(), token, providerName);
    }
    /// <summary>
    /// URL for the website one-off payment page to call 
    /// </summary>
    /// <value>
    /// The syderia login URL.
    /// </value>
    public static String getSyderiaLoginUrl(double quoteAmount) {

        if (isDev())
        {
            if (Config.SKIN == Constants.Skin.WilsonParking)
            {
                // The organization id is already the first query parameter, so the email fragment
                // must start with '&'. %1.2f renders the amount with two decimals, e.g. 12.5
                // becomes "12.50".
                return String.format(Locale.US, "%s/Payments/OneOffPayment?organizationid=44FBC9C0-DE11-4818-BABF-D3BBCEAF4E2A%s&amount=%1.2f", getWebRootUrl(),getFormattedEmail(false), quoteAmount);
            }
        }
        else
        {
            if (Config.SKIN == Constants.Skin.WilsonParking)
            {
                return String.format(Locale.US, "%s/Payments/OneOffPayment?organizationid=f47aaacc-dd70-4e95-bbf3-804537149e17%s&amount=%1.2f", getWebRootUrl(), getFormattedEmail(false), quoteAmount);
            }
        }
        String email = getFormattedEmail(true);
        Log.d("URL", String.format(Locale.US, "%s/Payments/OneOffPayment%s%samount=%1.2f", getWebRootUrl(), email, email.isEmpty() ? "?" : "&", quoteAmount));
        // Without an organization id the email is the first query parameter, so it is built with
        // '?'; without an email the amount is.
        return String.format(Locale.US, "%s/Payments/OneOffPayment%s%samount=%1.2f", getWebRootUrl(), email, email.isEmpty() ? "?" : "&", quoteAmount);
    }

    /// <summary>
    /// URL of the page for managing the user's credit card
    /// </summary>
    /// <value>
    /// The syderia credit card URL.
    /// </value>
    public static String getSyderiaMyCreditCardUrl()
    {
        Log.d("URL",String.format("%s/Payments/MyCreditCard%s", getWebRootUrl(),getFormattedEmail(true)));
        return String.format("%s/Payments/MyCreditCard%s", getWebRootUrl(), getFormattedEmail(true));
    }

    public static String getSyderiaPayForBayUrl(String quoteId, String licensePlate, String sessionId)
    {
        String payForBayUrl = String.format("%s/Payments/PayForBay?encryptedQuote=%s&licensePlate=%s&parkingSessionId=%s", getWebRootUrl(),quoteId,licensePlate,sessionId);
        Log.d("getSyderiaPayForBayUrl",payForBayUrl);
        return payForBayUrl;
    }

    /// <summary>
    /// Used to determine the initial value to be used for the username when logging in
    /// If the application settings don't contain a last successful logged in email address
    /// the default logged in email for the current environment is used.
    /// </summary>
    /// <value>
    /// The default login username.
    /// </value>
    public static String getDefaultLoginUsername() {
        // Outside Dev the last successful email is offered. The environment default is used
        // instead when no settings exist or the app is in unregistered-user mode.
        if (isDev())
        {
            return Current_Environment.getDefaultEmail();
        }
        else
        {

            String result = null;

            if (ApplicationSettings.getApplicationSettings() != null)
            {
                result = ApplicationSettings.getApplicationSettings().getIsUsingUnregisteredUserMode()
                        ? null
                        : ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail();
            }
            return result != null ? result :  Current_Environment.getDefaultEmail();
        }
    }
    /// <summary>
    /// Used to determine the initial value to be used for the password when logging in
    /// If the application settings don't contain a last successful logged in password
    /// an empty password is used.
    /// </summary>
    /// <value>
    /// The default login password.
    /// </value>
    public static String getDefaultLoginPassword() {
        // Follows the same rule as the username, but the fallback is an empty string rather than
        // an environment value.
        if (isDev())
        {
            return "password";
        }
        else
        {

            String result = null;

            if (ApplicationSettings.getApplicationSettings() != null)
            {
                result = ApplicationSettings.getApplicationSettings().getIsUsingUnregisteredUserMode()
                        ? null
                        : ApplicationSettings.getApplicationSettings().getLastSuccessfulPassword();
            }
            return result != null ? result : "";
        }
    }
    /// <summary>
    /// Used to determine the website address to return to the user as required
    /// </summary>
    public static String getWebsiteUrlString()
    {
        if (Config.SKIN == Constants.Skin.WilsonParking)
        {
            return "www.parking-operator.example";
        }
        else
        {
            return "www.parking-service.example";
        }
    }
    /**
     * This is held only in memory and is null until setApplicationDetails is called.
     */
    private static String _applicationDetails;

    public static String getApplicationDetails() {
        return _applicationDetails;
    }

    public static void setApplicationDetails(String value) {
        _applicationDetails = value;
    }

    private static String getFormattedEmail(boolean firstParameter) {
        if (User.getCurrentUser() != null && User.getCurrentUser().getEmail() != null && !User.getCurrentUser().getEmail().isEmpty()) {
            String email = Uri.encode(User.getCurrentUser().getEmail());
            return firstParameter ? "?email=" + email : "&email=" + email;
        }
        return "";
    }

    /**
     * Avoids repeating the maker when the model already starts with it; the check is
     * case-sensitive. For example, "abc" and "abc 9" give "Abc 9", while "abc" and "Z1" give "Abc
     * Z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty gives "". Only the first character is upper-cased; the rest is kept as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
