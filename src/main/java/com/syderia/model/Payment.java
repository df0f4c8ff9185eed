/*
 * Holds one parking payment: the vehicle, the bay with its parking time zone rules, the minutes
 * bought, when it was processed and an optional quote. Time left and expiry come from the quote's
 * expiry time when a quote is set, otherwise from _processedOn plus _minutesToPurchase. The
 * canTopUp methods read the bay's parking time zone type, charges and maximum occupation time to
 * decide whether more time may be bought. encodePayment flattens the payment into a map of string
 * keys, and decodePayment rebuilds one from such a map. Whenever decodePayment returns a payment,
 * that payment carries a quote, so its expiry methods take the quote path.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.model.web.CheckBayJsonResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Payment {
    private Vehicle _vehicle;
    private String _bayName;
    /**
     * Source of location, region and parking time zone; getParkType and both canTopUp methods
     * dereference it without a null check, so it must be set before they are called.
     */
    private CheckBayJsonResult _bayDetails;
    //the amount of time the user has paid for in minutes.
    private int _minutesToPurchase;
    //the time the payment was processed
    private Date _processedOn;
    /**
     * Running total for the session, compared with the zone's maximum occupation time in
     * canTopUp(int).
     */
    private int _totalMinutesPurchased;
    // the date this session's parking started
    private Date _startTime;
    /**
     * When non-null, its expiry time overrides _processedOn plus _minutesToPurchase in every
     * expiry calculation.
     */
    private Quote _quote;
    private double _costInLocalCurrency;
    //Identifies the parking session this payment belongs to.
    private String _sessionId;
    private boolean _hasExpired;
    private boolean _isStopped;
    private PaymentType _paymentType;

    /**
     * The index is the value encodePayment writes under "paymentType" and decodePayment matches
     * back.
     */
    public enum PaymentType {
        Auto (0),
        Manual (1);

        private final int _index;

        PaymentType(int index) {
            _index = index;
        }

        public int getIndex() {
            return _index;
        }
    }

    /**
     * Only a fresh random session id is set; _processedOn, _startTime and _bayDetails stay null
     * until set, and the expiry and encode methods need _processedOn or a quote.
     */
    public Payment() {
        this._sessionId = UUID.randomUUID().toString();
        this._hasExpired = false;
        this._isStopped = false;
    }

    /**
     * Used by decodePayment; _startTime, _costInLocalCurrency and _hasExpired keep their defaults
     * (null, 0, false).
     */
    public Payment(Vehicle vehicle, String bayName, CheckBayJsonResult bayDetails, int minutesToPurchase,
                   Date processedOn, int totalMinutesPurchased, Quote quote, String sessionId, boolean isStopped,
                   PaymentType paymentType) {
        this._vehicle = vehicle;
        this._bayName = bayName;
        this._bayDetails = bayDetails;
        this._minutesToPurchase = minutesToPurchase;
        this._processedOn = processedOn;
        this._totalMinutesPurchased = totalMinutesPurchased;
        this._quote = quote;
        this._sessionId = sessionId;
        this._isStopped = isStopped;
        this._paymentType = paymentType;
    }

    public Vehicle getVehicle() {
        return this._vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this._vehicle = vehicle;
    }

    public String getBayName() {
        return this._bayName;
    }

    public CheckBayJsonResult getBayDetails() {
        return this._bayDetails;
    }

    public Date getStartTime() {
        return this._startTime;
    }

    public void setStartTime(Date startTime) {
        this._startTime = startTime;
    }

    /**
     *
     * @return - how much time has passed since the start time.
     */
    public int getTotalMinutesInBay() {
        // Integer division truncates, e.g. start 10:00:00 and now 10:05:59 gives 5; a null
        // _startTime throws.
        Date now = new Date();
        return (int)(((now.getTime() - this._startTime.getTime()) / 1000) / 60);
    }

    public Date getProcessedOn() {
        return this._processedOn;
    }

    /**
     * A null bayDetails keeps the previous details while the name is still replaced.
     */
    public void setBayDetails(String bayName, CheckBayJsonResult bayDetails) {
        this._bayName = bayName;

        if (bayDetails != null) {
            this._bayDetails = bayDetails;
        }
    }

    public int getMinutesToPurchase() {
        return this._minutesToPurchase;
    }

    public void setMinutesToPurchase(int minutesToPurchase) {
        this._minutesToPurchase = minutesToPurchase;
    }

    /**
     * The previous expiry becomes the base time, so getExpiresOn returns it plus the new minutes;
     * e.g. previous expiry 11:00 and 30 minutes gives 11:30, and at 10:50 getMinutesUntilExpiry
     * returns the full 30 because the base is still in the future.
     */
    public void setPreviousPaymentTimes(Date previousExpiresOn, int previousMinutesToPurchase) {
        this._processedOn = previousExpiresOn;
        this._minutesToPurchase = previousMinutesToPurchase;
    }

    /**
     * Stamps the current time as the base for expiry when no quote is set.
     */
    public void processedSuccessfully() {
        this._processedOn = new Date();
    }

    /**
     * With a quote, partial minutes round up and the result is not clamped: 90 seconds left gives
     * ceil(1.5) = 2, and 90 seconds past expiry gives ceil(-1.5) = -1. Without a quote, whole
     * elapsed minutes are subtracted, e.g. 60 minutes bought, processed 10:00, now 10:20:30 gives
     * 60 - 20 = 40, never below 0. Throws when both the quote and _processedOn are null.
     */
    public int getMinutesUntilExpiry() {
        Date now = new Date();

        if (this._quote != null) {
            Date quoteExpiryTime = this._quote.getExpiryTime();

            double diff = quoteExpiryTime.getTime() - now.getTime();
            return (int)Math.ceil((diff / 1000) / 60);
        }

        // A negative difference means _processedOn is in the future, as after
        // setPreviousPaymentTimes, so the whole purchase is still unused.
        long diff = now.getTime() - this._processedOn.getTime();

        if (diff < 0)
            return this._minutesToPurchase;

        int minutesSincePreviousPaymentProcessed = (int)(((diff / 1000)/60));

        if (this._minutesToPurchase > minutesSincePreviousPaymentProcessed) {
            return this._minutesToPurchase - minutesSincePreviousPaymentProcessed;
        }
        else {
            return 0;
        }
    }

    /**
     * Same rules as getMinutesUntilExpiry in seconds; with a quote, 1500 ms left gives ceil(1.5) =
     * 2 seconds.
     */
    public int getSecondsUntilExpiry() {
        Date now = new Date();

        if (this._quote != null) {
            Date quoteExpiryTime = this._quote.getExpiryTime();

            double diff = quoteExpiryTime.getTime() - now.getTime();

            return (int)Math.ceil(diff / 1000);
        }

        long diff = now.getTime() - this._processedOn.getTime();

        // Future base time returns the full purchase converted to seconds.
        if (diff < 0)
            return this._minutesToPurchase * 60;

        int secondsSincePreviousPaymentProcessed = (int)((diff / 1000));

        if ((this._minutesToPurchase * 60) > secondsSincePreviousPaymentProcessed) {
            return (this._minutesToPurchase * 60) - secondsSincePreviousPaymentProcessed;
        }
        else {
            return 0;
        }
    }

    /**
     * If a quote-based payment, then return the quote expiry time.
     * If manual, calculated based on time since last payment processed.
     * @return
     */
    public Date getExpiresOn() {
        if (this._quote != null) {
            return this._quote.getExpiryTime();
        }

        // Without a processed time the expiry is counted from now, so repeated calls drift
        // forward.
        Date fromDate = this._processedOn != null ? this._processedOn  : new Date();

        // Calendar adds the minutes in the device's default time zone.
        Calendar currentExpiresOnCalendar = Calendar.getInstance();
        currentExpiresOnCalendar.setTime(fromDate);

        //It's a manually purchased payment.
        currentExpiresOnCalendar.add(Calendar.MINUTE, this._minutesToPurchase);
        return currentExpiresOnCalendar.getTime();
    }

    public String getSessionId() {
        return this._sessionId;
    }

    public void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    public boolean hasExpired() {
        return this._hasExpired;
    }

    public void setHasExpired(boolean hasExpired) {
        this._hasExpired = hasExpired;
    }

    public double getCostInLocalCurrency() {
        return this._costInLocalCurrency;
    }

    public void setCostInLocalCurrency(double costInLocalCurrency) {
        this._costInLocalCurrency = costInLocalCurrency;
    }

    public Quote getQuote() {
        return this._quote;
    }

    /**
     * The quote's minutes replace _minutesToPurchase; clearing the quote sets it to 0, after which
     * getExpiresOn equals _processedOn.
     */
    public void setQuote(Quote quote) {
       this._quote = quote;
       this._minutesToPurchase = quote != null ? quote.getMinutesToPurchase() : 0;
    }

    /**
     * A bay with a region is a zone, otherwise a single space.
     */
    public String getParkType(boolean uppercase) {
        if (this._bayDetails.getRegion() != null) {
            return uppercase ? "Zone" : "zone";
        }

        return uppercase ? "Space" : "space";
    }

    public int getTotalMinutesPurchased() {
        return this._totalMinutesPurchased;
    }

    public void setTotalMinutesPurchased(int totalMinutesPurchased) {
        this._totalMinutesPurchased = totalMinutesPurchased;
    }

    /**
     * Starts true only for ClassicTimeRestricted or PaymentOptions zones; each later line keeps
     * the previous value unless a ClassicTimeRestricted zone has no charges, has only one charge
     * and that is a Fee, or has a null or non-positive main charge, in which case it becomes
     * false. E.g. a ClassicTimeRestricted zone whose only charge is a Fee gives false, while a
     * PaymentOptions zone stays true. Requires _bayDetails and its parking time zone to be
     * non-null.
     */
    public boolean canTopUp() {
        SyderiaTimeZone ptz = this._bayDetails.getBayParkingTimeZone();

        boolean canTopUpPayment = ptz.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() ||
                ptz.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.PaymentOptions.getIndex();
        canTopUpPayment = ptz.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() && (ptz.getCharges() == null || ptz.getCharges().isEmpty()) ? false : canTopUpPayment;
        canTopUpPayment = ptz.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() && (ptz.getCharges() != null && ptz.getCharges().size() == 1 && ptz.getCharges().get(0).getChargeType() == SyderiaTimeZoneChargeType.Fee) ? false : canTopUpPayment;

        // May be null even when the list is non-empty, hence the separate check below.
        SyderiaTimeZoneCharge charge = ptz.getCharge();
        canTopUpPayment = ptz.getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex() && (charge == null || charge.getCharge() <= 0) ? false : canTopUpPayment;

        return canTopUpPayment;
    }

    /**
     * Adds checks for a specific top-up amount; every check here can only turn the result false,
     * never true.
     */
    public boolean canTopUp(int minutesToPurchase) {
        Log.d("Total Minutes Purchased", String.valueOf(this._totalMinutesPurchased));
        //Check if can top up at all.
        boolean canTopUpPayment = canTopUp();

        if (this._bayDetails.getBayParkingTimeZone().getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.DisplayRestricted.getIndex()) {
            //If it's a display restricted site, you can never top up.
            canTopUpPayment = false;
        }

        //If a classic time restricted site, then can top up if not reached the maximum occupation time.
        if (this._bayDetails.getBayParkingTimeZone().getParkingTimeZoneType() == SyderiaTimeZone.ParkingTimeZoneType.ClassicTimeRestricted.getIndex()) {
            int maximumOccupationTimeInMinutes = this._bayDetails.getBayParkingTimeZone().getMaximumOccupationTimeInMinutes();

            // E.g. maximum 120, already bought 90: asking for 45 gives 135 > 120 and is refused,
            // asking for 30 gives exactly 120 and is allowed.
            if (this._totalMinutesPurchased + minutesToPurchase > maximumOccupationTimeInMinutes) {
                canTopUpPayment = false;
            }

            // E.g. expired at 10:00, now 10:40: adding 30 minutes reaches only 10:30, still in the
            // past, so the top-up is refused.
            Calendar c = Calendar.getInstance();
            c.setTime(this.getExpiresOn());
            c.add(Calendar.MINUTE, minutesToPurchase);

            //Make sure the requested minutes to top up are sufficient to ensure the payment does not expire.
            if (c.getTime().before(new Date())) {
                canTopUpPayment = false;
            }
        }

        return canTopUpPayment;
    }

    public boolean getIsStopped() {
        return this._isStopped;
    }

    public void setStopped(boolean isStopped) {
        this._isStopped = isStopped;
    }

    public PaymentType getPaymentType() {
        return this._paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this._paymentType = paymentType;
    }

    /**
     * Optional sections are written only when their source objects exist; any exception, such as a
     * null vehicle or a null _processedOn, is printed and null returned instead of a partial map.
     */
    public Map<String, String> encodePayment() {
        try {
            Map<String, String> params = new HashMap<>();

            params.put("vehicle", this._vehicle.getLicensePlate());
            params.put("bayName", this._bayName);

            if (this._bayDetails != null) {
                if (this._bayDetails.getBayLocation() != null) {
                    params.put("bayDetails.bayLocation.latitude", String.valueOf(this._bayDetails.getBayLocation().latitude));
                    params.put("bayDetails.bayLocation.longitude", String.valueOf(this._bayDetails.getBayLocation().longitude));
                }

                if (this._bayDetails.getRegion() != null) {
                    params.put("region.points.count", String.valueOf(this._bayDetails.getRegion().getLocations().size()));

                    // Each point becomes rounded microdegrees followed by a pipe, e.g. (51.5,
                    // -0.12) becomes "51500000,-120000|", leaving a trailing pipe.
                    StringBuilder points = new StringBuilder("");
                    for (int i = 0; i < this._bayDetails.getRegion().getLocations().size(); i++) {
                        points.append(Math.round(this._bayDetails.getRegion().getLocations().get(i).latitude * 1000000) + "," + Math.round(this._bayDetails.getRegion().getLocations().get(i).longitude * 1000000) + "|");
                    }

                    params.put("region.points", points.toString());
                }

                if (this._bayDetails.getBayParkingTimeZone() != null) {
                    SyderiaTimeZone ptz = this._bayDetails.getBayParkingTimeZone();

                    params.put("ptz.name", ptz.getName());
                    params.put("ptz.description", ptz.getDescription());
                    params.put("ptz.requiresPayment", String.valueOf(ptz.getRequiresPayment()));
                    params.put("ptz.maxOccTime", String.valueOf(ptz.getMaximumOccupationTimeInMinutes()));
                    params.put("ptz.ptzType", String.valueOf(ptz.getParkingTimeZoneType()));
                    params.put("ptz.allowAutoPay", String.valueOf(ptz.getAllowAutoPay()));
                    params.put("ptz.bayType", String.valueOf(ptz.getParkingTimeZoneBayType().getIndex()));

                    // Charge keys appear only when the charge list is non-empty.
                    if (ptz.getCharges() != null && ptz.getCharges().size() > 0) {
                        SyderiaTimeZoneCharge charge = ptz.getCharge();
                        if (charge != null) {
                            // The main charge's currency code comes from the current user's
                            // account balance, while the fee charge below uses its own.
                            params.put("charge.currencyCode", User.getCurrentUser().getAccountBalance().getLocalCurrencyCode());
                            params.put("charge.chargeValue", String.valueOf(charge.getCharge()));
                            params.put("charge.chargeType", String.valueOf(charge.getChargeType().getId()));
                        }

                        SyderiaTimeZoneCharge feeCharge = ptz.getFeeCharge();
                        if (feeCharge != null) {
                            params.put("feeCharge.currencyCode", feeCharge.getCurrencyCode());
                            params.put("feeCharge.chargeValue", String.valueOf(feeCharge.getCharge()));
                            params.put("feeCharge.chargeType", String.valueOf(feeCharge.getChargeType().getId()));
                        }
                    }
                }

                params.put("bayDetails.canAcceptPayment", String.valueOf(this._bayDetails.getCanAcceptPayment()));
                params.put("bayDetails.isMetered", String.valueOf(this._bayDetails.getIsMetered()));
                params.put("bayDetails.uniqueName", String.valueOf(this._bayDetails.getUniqueName()));
            }

            params.put("minutesToPurchase", String.valueOf(this._minutesToPurchase));
            params.put("processedOn", String.valueOf(this._processedOn.getTime()));
            params.put("totalMinutesPurchased", String.valueOf(this._totalMinutesPurchased));

            // Without a quote, the computed expiry is written under "expiryTime" so that
            // decodePayment always has an expiry to build a quote from.
            if (this._quote != null) {
                params.put("quote.startTime", String.valueOf(this._quote.getStartTime().getTime()));
                params.put("quote.expiryTime", String.valueOf(this._quote.getExpiryTime().getTime()));
                params.put("quote.encryptedDetails", this._quote.getEncryptedDetails());
                params.put("quote.fee", String.valueOf(this._quote.getFeeAmountInLocalCurrency()));
                params.put("quote.smartphoneCreditCardServiceFee", String.valueOf(this._quote.getSmartphoneCreditCardServiceFee()));
            }
            else {
                params.put("expiryTime", String.valueOf(this.getExpiresOn().getTime()));
            }

            params.put("sessionId", this._sessionId);
            params.put("isStopped", String.valueOf(this._isStopped));

            if (this._paymentType != null) {
                params.put("paymentType", String.valueOf(this._paymentType.getIndex()));
            }

            // decodePayment treats these two keys as true when absent.
            if (this._bayDetails != null) {
                params.put("bayDetails.canSelectPaymentMethod", String.valueOf(this._bayDetails.getCanSelectPaymentMethod()));
                params.put("bayDetails.canSelectSyderiaAccount", String.valueOf(this._bayDetails.getCanSelectSyderiaAccount()));
            }

            return params;
        }
        catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Needs at least "vehicle", "ptz.maxOccTime", "ptz.ptzType", "minutesToPurchase",
     * "processedOn", "totalMinutesPurchased" and an expiry; a missing numeric key makes parsing
     * throw and the method returns null.
     */
    public static Payment decodePayment(Map<String, String> params) {
        try {
            Log.d("Encoded Payment", params.toString());

            // A missing vehicle is treated as no stored payment.
            if (params.get("vehicle") == null)
                return null;

            Vehicle vehicle = new Vehicle(params.get("vehicle"));
            String bayName = params.get("bayName");
            double latitude = 0;
            double longitude = 0;
            if ((params.get("bayDetails.bayLocation.latitude") != null) && (!params.get("bayDetails.bayLocation.latitude").isEmpty()))
            {
                // Longitude is read only when latitude is present and non-empty.
                latitude = Double.parseDouble(params.get("bayDetails.bayLocation.latitude"));
                longitude = Double.parseDouble(params.get("bayDetails.bayLocation.longitude"));
            }

            LatLng bayLocation = null;
            // A latitude of exactly 0 is treated as absent, leaving bayLocation null.
            if (latitude != 0) {
                bayLocation = new LatLng(latitude, longitude);
            }

            Region bayRegion = null;
            // Reverses the microdegree encoding, e.g. "51500000" becomes 51.5; the trailing empty
            // element after the last pipe is dropped by split, and only the stated count of points
            // is read.
            if (params.get("region.points.count") != null && Integer.parseInt(params.get("region.points.count")) > 0) {
                List<LatLng> points = new ArrayList<>();
                int pointsCount = Integer.parseInt(params.get("region.points.count"));

                String[] locations = params.get("region.points").split("\\|");
                for (int i = 0; i < pointsCount; i++) {
                    String[] xy = locations[i].split("\\,");

                    double microDegreesX = Integer.parseInt(xy[0]);
                    double lat = (microDegreesX/1000000);

                    double microDegreesY = Integer.parseInt(xy[1]);
                    double lng = (microDegreesY/1000000);

                    points.add(new LatLng(lat, lng));
                }

                // The region takes the bay name as its name.
                bayRegion = new Region(bayName, points);
            }

            String ptzName = params.get("ptz.name");
            String ptzDescription = params.get("ptz.description");
            boolean ptzRequiresPayment = Boolean.valueOf(params.get("ptz.requiresPayment"));
            int ptzMaxOccTime = Integer.parseInt(params.get("ptz.maxOccTime"));
            int ptzType = Integer.parseInt(params.get("ptz.ptzType"));
            boolean ptzAllowAutoPay = Boolean.valueOf(params.get("ptz.allowAutoPay"));
            // Missing bay type defaults to 0.
            int ptzBayType = params.get("ptz.bayType") != null ? Integer.parseInt(params.get("ptz.bayType")) : 0;

            SyderiaTimeZoneCharge charge = null;
            // Presence of the main charge is detected by its currency code key.
            if (params.get("charge.currencyCode") != null) {
                String chargeCurrencyCode = params.get("charge.currencyCode");
                double chargeValue = Double.parseDouble(params.get("charge.chargeValue"));
                int chargeType = Integer.parseInt(params.get("charge.chargeType"));

                charge = new SyderiaTimeZoneCharge(chargeCurrencyCode, chargeValue, chargeType);
            }

            // encodePayment writes the fee charge keys only when a fee charge exists.
            SyderiaTimeZoneCharge feeCharge = null;
            if (params.get("feeCharge.chargeValue") != null) {
                String feeChargeCurrencyCode = params.get("feeCharge.currencyCode");
                double feeChargeValue = Double.parseDouble(params.get("feeCharge.chargeValue"));
                int feeChargeType = Integer.parseInt(params.get("feeCharge.chargeType"));

                feeCharge = new SyderiaTimeZoneCharge(feeChargeCurrencyCode,  feeChargeValue, feeChargeType);
            }
            // A time zone object is always built, even if the ptz name and description keys are
            // absent.
            SyderiaTimeZone ptz = new SyderiaTimeZone(ptzName, ptzDescription, ptzRequiresPayment,
                    ptzMaxOccTime, charge, feeCharge, ptzType, ptzAllowAutoPay, ptzBayType);

            boolean canAcceptPayment = Boolean.parseBoolean(params.get("bayDetails.canAcceptPayment"));
            boolean isMetered = Boolean.parseBoolean(params.get("bayDetails.isMetered"));
            String uniqueName = params.get("bayDetails.uniqueName");
            // Absent flags default to true.
            boolean canSelectPaymentMethod = params.get("bayDetails.canSelectPaymentMethod") != null ?  Boolean.valueOf(params.get("bayDetails.canSelectPaymentMethod")) : true;
            boolean canSelectSyderiaAccount = params.get("bayDetails.canSelectSyderiaAccount") != null ?  Boolean.valueOf(params.get("bayDetails.canSelectSyderiaAccount")) : true;

            CheckBayJsonResult bayDetails = new CheckBayJsonResult(bayLocation, ptz, canAcceptPayment, bayRegion, isMetered, uniqueName, canSelectPaymentMethod, canSelectSyderiaAccount);

            int minutesToPurchase = Integer.parseInt(params.get("minutesToPurchase"));
            long processedOnTimestamp = Long.parseLong(params.get("processedOn"));
            Date processedOn = new Date(processedOnTimestamp);
            int totalMinutesPurchased = Integer.parseInt(params.get("totalMinutesPurchased"));


            // A quote is always built: from the quote keys when "quote.startTime" exists,
            // otherwise with null start time and details, zero fees and the plain "expiryTime"
            // value as its expiry.
            Quote quote;

            Date quoteStartTime = null;
            Date quoteExpiryTime = null;
            String quoteEncryptedDetails = null;
            double quoteFee = 0;
            double quoteSmartphoneCreditCardServiceFee = 0;

            if (params.get("quote.startTime") != null) {
                long quoteStartTimestamp = Long.parseLong(params.get("quote.startTime"));
                quoteStartTime = new Date(quoteStartTimestamp);

                long quoteExpiryTimestamp = Long.parseLong(params.get("quote.expiryTime"));
                quoteExpiryTime = new Date(quoteExpiryTimestamp);

                quoteEncryptedDetails = params.get("quote.encryptedDetails");
                quoteFee = Double.parseDouble(params.get("quote.fee"));
                quoteSmartphoneCreditCardServiceFee = Double.parseDouble(params.get("quote.smartphoneCreditCardServiceFee"));
            }

            if (quoteExpiryTime == null)
            {
                long expiryTimestamp = Long.parseLong(params.get("expiryTime"));
                quoteExpiryTime = new Date(expiryTimestamp);
            }

            quote = new Quote(quoteStartTime, quoteExpiryTime, quoteEncryptedDetails, quoteFee, quoteSmartphoneCreditCardServiceFee);

            String sessionId = params.get("sessionId");
            boolean isStopped = Boolean.parseBoolean(params.get("isStopped"));

            // An index matching neither enum value leaves the type null.
            PaymentType paymentType = null;
            if (params.get("paymentType") != null) {
                if (Integer.parseInt(params.get("paymentType")) == PaymentType.Auto.getIndex()){
                    paymentType = PaymentType.Auto;
                }
                else
                if (Integer.parseInt(params.get("paymentType")) == PaymentType.Manual.getIndex()){
                    paymentType = PaymentType.Manual;
                }
            }

            // _startTime and _costInLocalCurrency are not stored in the map and are not restored.
            return new Payment(vehicle, bayName, bayDetails, minutesToPurchase, processedOn, totalMinutesPurchased, quote, sessionId, isStopped, paymentType);
        }
        catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }
}
