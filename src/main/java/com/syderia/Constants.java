package com.syderia;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Constants
 */
public class Constants
{
    /**
     * Display text at the top of the license plate lookup screen
     */
    public static final String LicensePlateTextHeader = "My Vehicles";

    /**
     * The maximum number of characters a license plate can contain
     */
    public static final int MaximumLicensePlateCharacters = 12;

    /**
     * The default zoom level used for maps
     */
    public static final int DefaultMapZoomLevel = 18;

    /**
     * Request code for re logging in user(after app has been killed)
     */
    public static final int ReloginUserRequestCode = 1;

    /**
     * Request code for receiving completed tasks(parking session, payment receipt and payment error)
     */
    public static final int CompletedTaskRequestCode = 2;

    /**
     * Request code for receiving logged out event
     */
    public static final int LoggedOutRequestCode = 3;

    /**
     * Id of the parking expired notification
     */
    public static final int ParkingExpiredNotification = 1;

    /**
     * Request code for sign up
     */
    public static final int SignUpRequestCode = 5;

    /**
     * Default international call center phone number
     */
    public static final String DefaultInternationalCallCenterPhoneNumber = "+64800000000";

    /**
     * Default page size of collection of payment receipts
     */
    public static final int DefaultPaymentReceiptsPageSize = 25;

    /**
     * The maximum SDK for which to use the classic dialog style
     */
    public static final int MaximumSDKForClassicDialog = 15;


    /**
     * Quotes in minutes
     */
    public static final long QuotesTimeOutInMinutes = 5;

    /**
     * Default number of quotes to be shown
     */
    public static final int DefaultNumberOfQuotes = 5;

    /**
     * Formats a date as a day and time string in the default timezone
     * @param date The date value
     * @param defaultValue The default value to be used if the date value is null
     * @return The formatted date, or the default value
     */
    public static String getDayTimeFormatOrDefault(Date date, String defaultValue)
    {
        if (date == null)
        {
            return defaultValue;
        }

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the default locale and time zone. HH is 24-hour, so the marker follows a 24-hour value,
        // e.g. "May 15, 15:00PM".
        SimpleDateFormat dayTimeFormat = new SimpleDateFormat("MMM dd, HH:mma");
        return dayTimeFormat.format(date);
    }

    /**
     * Gets  a date with timezone in the format dd MMM yy, HH:mma z e.g 15 May 15, 15:00PM NZST
     * @param utcDate
     * @return
     */
    public static String getLongDateTimeFormat(Date utcDate){
        if (utcDate == null){
            // Returns null for null input, unlike the other formatters, which return a default or
            // "N/A".
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy, HH:mma z");
        return format.format(utcDate);
    }

    /**
     * Gets  a date with timezone in the format dd mmm yyyy e.g 15 May 2015
     * @param utcDate
     * @return
     */
    public static String getDateFormat(Date utcDate){
        if (utcDate == null){
            return "N/A";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");

        return format.format(utcDate);
    }

    /**
     * Null, blank, decimal or out-of-range input makes parseInt throw NumberFormatException, so
     * the result is false.
     */
    public static boolean isInteger(String input)
    {
        try
        {
            Integer.parseInt(input);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Gets a long date time from the given data
     * @param date The date value
     * @param defaultValue The default value to be used if the date value is null
     * @return A long date time from the give date
     */
    public static String getLongTimeWithSecsFormatOrDefault(Date date, String defaultValue)
    {
        if (date == null)
        {
            return defaultValue;
        }

        // Assumes the text splits on spaces as "May 15, 2015 15:00:00PM NZST". That makes parts[3]
        // the time, and its last two characters the AM/PM marker, giving "15:00:00pm". The loop
        // puts a space before every part, so the result starts with a space.
        SimpleDateFormat dayTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ssa z");
        String result = dayTimeFormat.format(date);

        // Lowercase the AM/PM marker at the end of the time part
        String[] parts = result.split(" ");
        parts[3] = parts[3].substring(0, parts[3].length() - 2) + (parts[3].substring(parts[3].length() - 2).toLowerCase());

        String dateTimeString = "";
        for (int i = 0; i < parts.length; i++) {
            dateTimeString = dateTimeString + " " + parts[i];
        }

        return dateTimeString;
    }

    /**
     * Gets a long date time from the given date
     * @param date The date value
     * @param defaultValue The default value to be used if the date value is null
     * @return A long date time from the given date
     */
    public static String getLongTimeTwelveHourFormatOrDefault(Date date, String defaultValue)
    {
        if (date == null)
        {
            return defaultValue;
        }

        // Uses the same split as the long format: "May 15, 2015 3:00PM NZST" becomes " May 15,
        // 2015 3:00pm NZST", with a leading space.
        SimpleDateFormat dayTimeFormat = new SimpleDateFormat("MMM dd, yyyy h:mma z");
        String result = dayTimeFormat.format(date);

        // Lowercase the AM/PM marker at the end of the time part
        String[] parts = result.split(" ");
        parts[3] = parts[3].substring(0, parts[3].length() - 2) + (parts[3].substring(parts[3].length() - 2).toLowerCase());

        String dateTimeString = "";
        for (int i = 0; i < parts.length; i++) {
            dateTimeString = dateTimeString + " " + parts[i];
        }

        return dateTimeString;
    }

    /**
     * Gets a short date time from the given data
     * @param date The date value
     * @param defaultValue The default value to be used if the date value is null
     * @return A short date time from the give date
     */
    public static String getShortTimeTwelveHourFormatOrDefault(Date date, String defaultValue)
    {
        if (date == null)
        {
            return defaultValue;
        }

        // The marker is the last two characters, e.g. "May 15, 3:00PM" becomes "May 15, 3:00pm".
        SimpleDateFormat dayTimeFormat = new SimpleDateFormat("MMM dd, h:mma");
        String result = dayTimeFormat.format(date);

        // Lowercase the trailing AM/PM marker
        result = result.substring(0, result.length() - 2) + (result.substring(result.length() - 2).toLowerCase());

        return result;
    }

    /**
     * Gets a short time value in 12h format from the given date
     * @param date The date value for get the time from
     * @param defaultValue The default value to be used if the date value is null
     * @return A short time value in 12h format from the given date
     */
    public static String getShortTimeTwelveHourTimeOnlyFormatOrDefault(Date date, String defaultValue)
    {
        if (date == null)
        {
            return defaultValue;
        }

        // For example, "3:00PM" becomes "3:00pm".
        SimpleDateFormat dayTimeFormat = new SimpleDateFormat("h:mma");
        String result = dayTimeFormat.format(date);
        result = result.substring(0, result.length() - 2) + (result.substring(result.length() - 2).toLowerCase());

        return result;
    }

    public static double getRoundedDouble(double value)
    {
        // CEILING rounds toward positive infinity to at most two decimals, e.g. 1.231 gives 1.24
        // and -1.239 gives -1.23.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.CEILING);

        double parsed = Double.valueOf(df.format(value));
        Log.d("Before " + value,String.format("%.2f", parsed));
        return Double.valueOf(df.format(value));
    }

    /**
     * Gets a short formatted time string from the given minutes
     * @param minutes The minutes to be formatted
     * @param showRemaining Whether " remaining" is appended to the result
     * @param zeroAsExpired Whether zero minutes should be treated as expired
     * @return A short formatted time string from the given minutes
     */
    public static String getShortTimeFormatFromMinutes(int minutes, boolean showRemaining, boolean zeroAsExpired)
    {
        // Zero and negative minutes return early. Otherwise 125 gives "2h 5m", 120 gives "2h" and
        // 45 gives "45m". A true showRemaining flag appends " remaining".
        if (minutes < 1)
        {
            return zeroAsExpired ? "Expired" : "0m";
        }

        int hours = minutes / 60;
        String hoursFormat = hours > 0 ? String.format("%dh", hours) : "";

        int leftOverMinutes = minutes % 60;
        String minutesFormat = "";
        if (leftOverMinutes > 0)
        {
            minutesFormat = hours > 0
                    ? String.format(" %dm", leftOverMinutes)
                    : String.format("%dm", leftOverMinutes );
        }

        return showRemaining ? hoursFormat + minutesFormat + " remaining" : hoursFormat + minutesFormat;
    }

    public static String formatHTMLString(String stringToFormat) {
        if (stringToFormat !=null && !stringToFormat.isEmpty()) {
            // Replaces the literal four-character text \r\n, not real line breaks, with two <br\/>
            // tags. Null or empty input gives null.
            return stringToFormat.replace("\\r\\n", "<br\\/><br\\/>");
        } else {
            return null;
        }
    }

    public static String getOrganizationId()
    {
        // Only two skins carry an organization id here. Every other skin, including the default,
        // gets "".
        if (Config.SKIN == Skin.WilsonParking){
            return Skin.WilsonParking.getOrganizationId();
        }
        else if (Config.SKIN == Skin.TournamentParking){
            return Skin.TournamentParking.getOrganizationId();
        }
        else
        {
            return "";
        }
    }

    public static String getPublicParkingOperatorId()
    {
        // This follows the same pattern: skins not listed get "" even when their enum value holds
        // an operator id.
        if (Config.SKIN == Skin.WilsonParking)
        {
            return Skin.WilsonParking.getPublicParkingOperatorId();
        }
        else if (Config.SKIN == Skin.TournamentParking)
        {
            return Skin.TournamentParking.getPublicParkingOperatorId();
        }
        else
        {
            return "";
        }
    }

    /**
     * Gets a short formatted time string from the given seconds
     * @param seconds The seconds to be formatted
     * @param showRemaining Whether " remaining" is appended to the result
     * @param zeroAsExpired Whether zero seconds should be treated as expired
     * @return A short formatted time string from the given seconds
     */
    public static String getShortTimeFormatFromSeconds(int seconds, boolean showRemaining, boolean zeroAsExpired)
    {
        // Below one second the result is "0m" or "Expired", not the clock form. Otherwise 3725
        // gives "01:02:05". Hours are not wrapped, so 360000 gives "100:00:00".
        if (seconds < 1)
        {
            return zeroAsExpired ? "Expired" : "0m";
        }
        int minutes = seconds / 60;
        int hours = minutes / 60;
        String hoursFormat = hours > 0 ? String.format("%02d:", hours) : "00:";
        String minutesFormat = minutes > 0 ? String.format("%02d:", minutes % 60) : "00:";
        String secondsFormat = seconds % 60 > 0 ? String.format("%02d", seconds % 60) : "00";
        return showRemaining ? hoursFormat + minutesFormat + secondsFormat + " remaining" : hoursFormat + minutesFormat + secondsFormat;
    }

    /**
     * Enum to hold the skin constants
     */
    public enum Skin {

        /**
         * Order matters to getItemByPublicParkingOperatorId, because the first skin whose operator
         * id matches wins. The default skin, with its empty id, therefore takes empty input.
         */
        Syderia("Syderia", "", "", R.drawable.default_marker,R.drawable.logo),
        WilsonParking("Wilson Parking", "44FBC9C0-DE11-4818-BABF-D3BBCEAF4E2A", "654ECF2B-BFBB-4C18-B242-A4245C7A2D5B", R.drawable.wilson_marker, R.drawable.wilson_parking_logo),
        TournamentParking("Tournament Parking","33DEB4B8-0849-42B6-B63E-28837E483F7A", "2B0167E7-79CC-4530-A18C-DC03A350D59A", R.drawable.tournament_marker, R.drawable.tournament_parking_logo),
        CareParkParking("Care Park Parking","", "CF8384B2-6077-4EC1-8D4D-8116B757BEDC", R.drawable.carepark_marker,-1);


        private final String _name;
        private final String _organizationId;
        private final String _publicParkingOperatorId;
        private final int _markerDrawableId;
        private final int _bannerDrawableId;

        private Skin (String name, String organizationId, String publicParkingOperatorId, int markerDrawableId, int bannerDrawableId)
        {
            _name = name;
            _organizationId = organizationId;
            _publicParkingOperatorId = publicParkingOperatorId;
            _markerDrawableId = markerDrawableId;
            _bannerDrawableId = bannerDrawableId;
        }

        public String getName() {
            return _name;
        }

        public String getOrganizationId() {
            return _organizationId;
        }

        public String getPublicParkingOperatorId() {
            return _publicParkingOperatorId;
        }

        public int getMarkerDrawableId() {
            return _markerDrawableId;
        }

        public int getBannerDrawableId(){return _bannerDrawableId;}

        /**
         * Matching ignores case. Null or an unknown id falls back to the default skin.
         */
        public static Skin getItemByPublicParkingOperatorId(String publicParkingOperatorId)
        {
            if (publicParkingOperatorId == null){
                return Skin.Syderia;
            }
            for (Skin skin: Skin.values())
            {
                if (skin.getPublicParkingOperatorId().equalsIgnoreCase(publicParkingOperatorId)){
                    return skin;
                }
            }
            return Skin.Syderia;

        }

    }
}
