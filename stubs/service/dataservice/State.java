package dataservice;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's data service (not the real service): the state it works on, loaded from
 * seed.json. Seed keys are the field names without their leading underscore, first letter upper
 * case ("_licensePlate" is "LicensePlate").
 */
class State {

    static final FieldNamingStrategy SEED_NAMES = f -> Character.toUpperCase(f.getName().charAt(1)) + f.getName().substring(2);

    static final long MINUTE = 60_000L;

    static final long DAY = 24 * 60 * MINUTE;

    static class Location {
        double _latitude;
        double _longitude;

        Location() {
        }

        Location(double latitude, double longitude) {
            _latitude = latitude;
            _longitude = longitude;
        }
    }

    static class Currency {
        String _id;
        String _displayCode;
        double _usdRate;
    }

    static class Vehicle {
        String _id;
        String _licensePlate;
    }

    static class Account {
        String _id;
        String _email;
        String _password;
        /** Active, NotActivated or Locked. */
        String _status;
        boolean _temporary;
        String _currencyCode;
        double _balance;
        boolean _hasStoredCreditCard;
        boolean _adServiceEnabled;
        List<Vehicle> _vehicles = new ArrayList<>();
    }

    static class Charge {
        String _currencyCode;
        double _charge;
        /** 0 PerHour, 1 PerOccupation, 2 PerDay, 3 Fee. */
        int _chargeType;
    }

    static class TimeZone {
        String _name;
        String _description;
        boolean _requiresPayment;
        int _maximumOccupationTimeInMinutes;
        /** 0 ClassicTimeRestricted, 1 PaymentOptions, 2 DisplayRestricted, 3 External. */
        int _type;
        boolean _allowAutoPay = true;
        int _bayType;
        List<Charge> _charges = new ArrayList<>();

        /** The first charge that is not a fee, or null. */
        Charge charge() {
            for (Charge charge : _charges) {
                if (charge._chargeType != 3) {
                    return charge;
                }
            }
            return null;
        }

        double fee() {
            for (Charge charge : _charges) {
                if (charge._chargeType == 3) {
                    return charge._charge;
                }
            }
            return 0;
        }
    }

    /** A space (with a Location) or a zone (with a Region polygon). */
    static class Bay {
        String _name;
        String _uniqueName;
        String _timeZone;
        boolean _isMetered;
        boolean _canAcceptPayment;
        Boolean _canSelectPaymentMethod;
        Boolean _canSelectSyderiaAccount;
        Location _location;
        List<Location> _region;

        boolean isZone() {
            return _region != null && !_region.isEmpty();
        }

        /** The space itself, or the middle of the zone's points. */
        Location point() {
            if (!isZone()) {
                return _location;
            }
            double latitude = 0, longitude = 0;
            for (Location location : _region) {
                latitude += location._latitude;
                longitude += location._longitude;
            }
            return new Location(latitude / _region.size(), longitude / _region.size());
        }
    }

    static class Permit {
        int _prefix;
        String _number;
        String _owner;
        List<String> _licensePlates = new ArrayList<>();
        /** Unique names of the spaces and zones the permit may be used in. */
        List<String> _validFor = new ArrayList<>();
        Integer _startsInDays;
        int _expiresInDays;
        boolean _cancelled;
        long _startsOn;
        long _expiresOn;

        String key() {
            return _prefix + "-" + _number.toUpperCase();
        }
    }

    static class Purchase {
        long _minutesAgo;
        long _purchasedOn;
        double _amount;
        int _minutes;
    }

    /** A parking session: the first payment and its top-ups, or one pay-per-minute authorisation. */
    static class Session {
        String _id;
        String _account;
        String _bay;
        String _licensePlate;
        boolean _auto;
        double _authorised;
        List<Purchase> _purchases = new ArrayList<>();
        Long _closedMinutesAgo;
        long _expiresOn;
        long _closedOn;

        int minutes() {
            int minutes = 0;
            for (Purchase purchase : _purchases) {
                minutes += purchase._minutes;
            }
            return minutes;
        }
    }

    static class City {
        String _id;
        String _cityName;
        Location _location;
    }

    /** What GetQuotesForBay offered; PayForBay and TopUpAccount take it back by its token. */
    static class Quote {
        String _token;
        String _account;
        String _bay;
        double _amount;
        int _minutes;
        long _expiryTime;
        boolean _auto;
        /** Set once TopUpAccount has charged the card for it (PayForBay PaymentType 1). */
        boolean _toppedUp;
    }

    static class PermitSession {
        String _permit;
        String _account;
        String _bay;
        String _licensePlate;
        long _startedOn;
    }

    // Seed content.
    String _webRoot;
    String _callCenterPhoneNumber;
    double _merchantFeePercentage;
    double _creditCardServiceFeeAmount;
    List<Currency> _currencies;
    List<Account> _accounts;
    List<TimeZone> _timeZones;
    List<Bay> _bays;
    List<Permit> _permits;
    List<Session> _sessions;
    List<City> _cities;
    /** Kept as the seed has them, in the shape the app reads. */
    List<JsonObject> _publicParkingLocations;

    // Built while running.
    transient Map<String, String> _sidAccounts;
    transient Map<String, Long> _sidExpiries;
    transient Map<String, Quote> _quotes;
    transient List<PermitSession> _permitSessions;

    static State load(String seedJson) {
        Gson gson = new GsonBuilder().setFieldNamingStrategy(SEED_NAMES).create();
        State state = gson.fromJson(seedJson, State.class);
        state._sidAccounts = new HashMap<>();
        state._sidExpiries = new HashMap<>();
        state._quotes = new HashMap<>();
        state._permitSessions = new ArrayList<>();
        // Seed times are relative to now, so the seed stays valid whenever it is loaded.
        long now = System.currentTimeMillis();
        for (Permit permit : state._permits) {
            permit._startsOn = permit._startsInDays == null ? 0 : now + permit._startsInDays * DAY;
            permit._expiresOn = now + permit._expiresInDays * DAY;
        }
        for (Session session : state._sessions) {
            for (Purchase purchase : session._purchases) {
                purchase._purchasedOn = now - purchase._minutesAgo * MINUTE;
            }
            session._expiresOn = session._purchases.get(0)._purchasedOn + session.minutes() * MINUTE;
            if (session._closedMinutesAgo != null) {
                session._closedOn = now - session._closedMinutesAgo * MINUTE;
            }
        }
        return state;
    }

    Account account(String email) {
        for (Account account : _accounts) {
            if (account._email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    Currency currency(Account account) {
        for (Currency currency : _currencies) {
            if (currency._displayCode.equals(account._currencyCode)) {
                return currency;
            }
        }
        return _currencies.get(0);
    }

    TimeZone timeZone(Bay bay) {
        for (TimeZone timeZone : _timeZones) {
            if (timeZone._name.equals(bay._timeZone)) {
                return timeZone;
            }
        }
        return null;
    }

    Bay bay(String uniqueName) {
        for (Bay bay : _bays) {
            if (bay._uniqueName.equalsIgnoreCase(uniqueName)) {
                return bay;
            }
        }
        return null;
    }

    Permit permit(int prefix, String number) {
        for (Permit permit : _permits) {
            if (permit._prefix == prefix && permit._number.equalsIgnoreCase(number)) {
                return permit;
            }
        }
        return null;
    }

    /** The account's session with this id that is not closed, or null. */
    Session openSession(Account account, String id) {
        for (Session session : _sessions) {
            if (session._id.equals(id) && session._account.equals(account._email) && session._closedOn == 0) {
                return session;
            }
        }
        return null;
    }

    String newSid(Account account, long expiresOn) {
        String sid = UUID.randomUUID().toString();
        _sidAccounts.put(sid, account._email);
        _sidExpiries.put(sid, expiresOn);
        return sid;
    }

    /** The account a SID was given to, or null when it is unknown or has expired. */
    Account accountForSid(String sid) {
        Long expiresOn = sid == null ? null : _sidExpiries.get(sid);
        if (expiresOn == null || expiresOn < System.currentTimeMillis()) {
            return null;
        }
        return account(_sidAccounts.get(sid));
    }

    /** Metres between two points (haversine). */
    static double distance(Location a, Location b) {
        double dLat = Math.toRadians(b._latitude - a._latitude);
        double dLon = Math.toRadians(b._longitude - a._longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a._latitude)) * Math.cos(Math.toRadians(b._latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
