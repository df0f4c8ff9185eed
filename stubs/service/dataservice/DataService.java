package dataservice;

import static dataservice.State.MINUTE;
import static dataservice.State.round2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dataservice.State.Account;
import dataservice.State.Bay;
import dataservice.State.Charge;
import dataservice.State.City;
import dataservice.State.Location;
import dataservice.State.Permit;
import dataservice.State.PermitSession;
import dataservice.State.Purchase;
import dataservice.State.Quote;
import dataservice.State.Session;
import dataservice.State.TimeZone;
import dataservice.State.Vehicle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in replacement for the app's data service, which can't be had here (not the real service):
 * POST http://127.0.0.1:28001/SydeRiaService.svc/&lt;Operation&gt; with JSON in and out, as the
 * app's Dev setting reaches it. Every answer is computed from the request and the state loaded
 * from seed.json; every reply is HTTP 200 with "Success" and "Errors". The same server serves
 * FileHost, the floor-level map files.
 */
public class DataService {

    public static final int PORT = 28001;

    private static final String PATH = "/SydeRiaService.svc/";

    private static final long SID_LIFETIME = 60 * MINUTE;

    private final State _state;

    private final HttpServer _server;

    private final List<String> _operations = Collections.synchronizedList(new ArrayList<>());

    /** Ends an operation with Success false and this error. */
    private static class Fault extends RuntimeException {
        final int _code;

        Fault(int code, String message) {
            super(message);
            _code = code;
        }
    }

    /**
     * Listens on 127.0.0.1:28001 with fresh state from the seed, and sets Billing back to
     * declining. Throws when the port is taken.
     */
    public static DataService start() {
        try {
            return new DataService(State.load(readSeed()));
        } catch (IOException e) {
            throw new UncheckedIOException("DataService cannot listen on 127.0.0.1:" + PORT, e);
        }
    }

    public void stop() {
        _server.stop(0);
    }

    /** The operations answered so far, in order, for tests to see what the app sent. */
    public List<String> operations() {
        return new ArrayList<>(_operations);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("DataService listening on http://127.0.0.1:" + PORT + PATH);
        Thread.currentThread().join();
    }

    private DataService(State state) throws IOException {
        _state = state;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        _server.createContext("/", this::handle);
        _server.createContext(FileHost.ROOT, new FileHost(state, _operations));
        _server.start();
        Billing.setAccepting(false);
    }

    /** seed.json beside this class, or in the source tree when run by hand. */
    private static String readSeed() {
        try (InputStream in = DataService.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return Files.readString(Path.of("stubs/service/dataservice/seed.json"));
        } catch (IOException e) {
            throw new UncheckedIOException("DataService cannot read seed.json", e);
        }
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        int code = 0;
        try {
            reply = dispatch(operation, parse(body));
        } catch (RuntimeException e) {
            if (!(e instanceof Fault)) {
                e.printStackTrace();
            }
            Fault fault = e instanceof Fault ? (Fault) e : new Fault(10001, "The request could not be read: " + e.getMessage());
            code = fault._code;
            JsonObject error = new JsonObject();
            error.addProperty("Code", fault._code);
            error.addProperty("Message", fault.getMessage());
            reply = new JsonObject();
            reply.addProperty("Success", false);
            reply.add("Errors", new JsonArray());
            reply.getAsJsonArray("Errors").add(error);
        }
        System.out.println("DataService " + operation + " -> " + code);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        _operations.add(operation);
    }

    /** The app builds bodies by hand, with unescaped values: Gson reads them leniently. */
    private static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private JsonObject dispatch(String operation, JsonObject request) {
        switch (operation) {
            case "Authorize": return authorize(request);
            case "CreateTemporaryAccount": return createTemporaryAccount(request);
            case "ResetPassword": return resetPassword(request);
            case "Log": signedIn(request); return success();
            case "GetPublicUserAccountDetails": return getPublicUserAccountDetails(request);
            case "DeleteVehicle": return deleteVehicle(request);
            case "CheckBay": return checkBay(request);
            case "GetBays": return getBays(request);
            case "GetQuotesForBay": return getQuotesForBay(request);
            case "PayForBay": return payForBay(request);
            case "TopUpAccount": return topUpAccount(request);
            case "ClosePaymentOnBay": return closePaymentOnBay(request);
            case "GetPaymentHistory": return getPaymentHistory(request);
            case "GetPermit": return getPermit(request);
            case "ApplyPermitToBay": return applyPermitToBay(request);
            case "ClosePermitSessionOnBay": return closePermitSessionOnBay(request);
            case "GetCityForPublicParkingLocation": return getCityForPublicParkingLocation(request);
            case "GetPublicParkingLocations": return getPublicParkingLocations(request);
            case "GetAdAccountUserProfile": return getAdAccountUserProfile(request);
            default: throw new Fault(10000, "Unknown operation " + operation);
        }
    }

    // ---------- sign in ----------

    private JsonObject authorize(JsonObject request) {
        String uid = str(request, "UID");
        if (uid == null) {
            throw new Fault(11084, "No account is linked to this " + str(request, "ExternalProviderName") + " login; sign up first");
        }
        Account account = _state.account(uid);
        if (account == null || !account._password.equals(str(request, "Password"))) {
            throw new Fault(11001, "The user name or password is incorrect");
        }
        checkStatus(account);
        long expiresOn = System.currentTimeMillis() + SID_LIFETIME;
        JsonObject reply = success();
        reply.addProperty("SID", _state.newSid(account, expiresOn));
        reply.addProperty("ExpiresOn", date(expiresOn));
        JsonArray roles = new JsonArray();
        roles.add("public-user");
        reply.add("UserRoles", roles);
        return reply;
    }

    private JsonObject createTemporaryAccount(JsonObject request) {
        Account account = new Account();
        account._id = UUID.randomUUID().toString();
        account._email = account._id;
        account._password = UUID.randomUUID().toString().replace("-", "");
        account._status = "Active";
        account._temporary = true;
        account._currencyCode = _state._currencies.get(0)._displayCode;
        _state._accounts.add(account);
        JsonObject temporaryAccount = new JsonObject();
        temporaryAccount.addProperty("UID", account._email);
        temporaryAccount.addProperty("Password", account._password);
        JsonObject reply = success();
        reply.add("TemporaryAccount", temporaryAccount);
        return reply;
    }

    private JsonObject resetPassword(JsonObject request) {
        Account account = _state.account(str(request, "Email"));
        if (account == null) {
            throw new Fault(11097, "User not found");
        }
        if (account._temporary) {
            throw new Fault(10004, "The account is not set up for app login");
        }
        checkStatus(account);
        return success();
    }

    private static void checkStatus(Account account) {
        if ("NotActivated".equals(account._status)) {
            throw new Fault(11030, "The account is not yet activated");
        }
        if ("Locked".equals(account._status)) {
            throw new Fault(11031, "The account is locked");
        }
    }

    private Account signedIn(JsonObject request) {
        Account account = _state.accountForSid(str(request, "SID"));
        if (account == null) {
            throw new Fault(10002, "The SID is unknown or has expired; authorize again");
        }
        return account;
    }

    // ---------- account ----------

    private JsonObject getPublicUserAccountDetails(JsonObject request) {
        Account account = signedIn(request);
        JsonObject reply = withBalance(success(), account);
        JsonArray vehicles = new JsonArray();
        for (Vehicle vehicle : account._vehicles) {
            JsonObject json = new JsonObject();
            json.addProperty("Id", vehicle._id);
            json.addProperty("LicensePlate", vehicle._licensePlate);
            vehicles.add(json);
        }
        reply.add("Vehicles", vehicles);
        reply.add("PayPalPaymentInfo", new JsonObject());
        JsonArray permits = new JsonArray();
        for (Permit permit : _state._permits) {
            if (permit._owner.equals(account._email)) {
                JsonObject json = new JsonObject();
                json.addProperty("PermitPrefix", permit._prefix);
                json.addProperty("PermitNumber", permit._number);
                permits.add(json);
            }
        }
        reply.add("Permits", permits);
        reply.addProperty("HasStoredCreditCard", account._hasStoredCreditCard);
        reply.addProperty("SydeRiaMerchantFeePercentage", _state._merchantFeePercentage);
        reply.addProperty("SydeRiaCreditCardServiceFeeAmount", _state._creditCardServiceFeeAmount);
        reply.addProperty("AdServiceEnabled", account._adServiceEnabled);
        reply.addProperty("CallCenterPhoneNumber", _state._callCenterPhoneNumber);
        return reply;
    }

    private JsonObject deleteVehicle(JsonObject request) {
        Account account = signedIn(request);
        String id = str(request, "VehicleId");
        if (!account._vehicles.removeIf(vehicle -> vehicle._id.equals(id))) {
            throw new Fault(11099, "Vehicle not found");
        }
        return success();
    }

    // ---------- spaces and zones ----------

    private JsonObject checkBay(JsonObject request) {
        Account account = signedIn(request);
        String name = str(request, "BayName");
        List<Bay> named = new ArrayList<>();
        for (Bay bay : _state._bays) {
            if (bay._name.equalsIgnoreCase(name) || bay._uniqueName.equalsIgnoreCase(name)) {
                named.add(bay);
            }
        }
        if (named.isEmpty()) {
            throw new Fault(100, "Unknown space or zone " + name);
        }
        // Short space numbers repeat across the city: the one nearest the phone is meant.
        Location near = location(request);
        if (near != null) {
            named.sort(Comparator.comparingDouble(bay -> State.distance(near, bay.point())));
        }
        Bay bay = named.get(0);
        TimeZone timeZone = _state.timeZone(bay);
        if (timeZone._type == 2) {
            throw new Fault(11020, bay._name + " is pay and display: it can't be paid for or used with a permit in the app");
        }
        JsonObject reply = success();
        if (!bay.isZone()) {
            reply.add("BayLocation", json(bay._location));
        }
        reply.add("BayParkingTimeZone", json(timeZone));
        long now = System.currentTimeMillis();
        int remaining = 0;
        for (Session session : _state._sessions) {
            if (session._account.equals(account._email) && session._bay.equals(bay._uniqueName) && session._closedOn == 0 && session._expiresOn > now) {
                remaining = (int) Math.ceil((session._expiresOn - now) / (double) MINUTE);
            }
        }
        reply.addProperty("BayTimeRemainingInMinutes", remaining);
        reply.addProperty("CanAcceptPayment", bay._canAcceptPayment);
        if (bay.isZone()) {
            JsonArray region = new JsonArray();
            for (Location location : bay._region) {
                region.add(json(location));
            }
            reply.add("RegionLocations", region);
        }
        JsonArray alternatives = new JsonArray();
        for (Bay other : named.subList(1, named.size())) {
            alternatives.add(json(other.point()));
        }
        reply.add("AlternativeLocations", alternatives);
        reply.addProperty("IsMetered", bay._isMetered);
        reply.addProperty("UniqueName", bay._uniqueName);
        if (bay._canSelectPaymentMethod != null) {
            reply.addProperty("CanSelectPaymentMethod", bay._canSelectPaymentMethod);
        }
        if (bay._canSelectSyderiaAccount != null) {
            reply.addProperty("CanSelectSyderiaAccount", bay._canSelectSyderiaAccount);
        }
        return reply;
    }

    private JsonObject getBays(JsonObject request) {
        signedIn(request);
        Location near = location(request);
        double within = num(request, "DistanceInMetres");
        List<Bay> bays = new ArrayList<>();
        for (Bay bay : _state._bays) {
            if (near != null && State.distance(near, bay.point()) <= within) {
                bays.add(bay);
            }
        }
        bays.sort(Comparator.comparingDouble(bay -> State.distance(near, bay.point())));
        List<String> names = new ArrayList<>();
        for (Bay bay : bays) {
            if (!names.contains(bay._name)) {
                names.add(bay._name);
            }
        }
        JsonArray page = new JsonArray();
        for (String name : page(names, request)) {
            page.add(name);
        }
        JsonObject reply = success();
        reply.add("Bays", page);
        return reply;
    }

    // ---------- paying ----------

    /**
     * Quote i is for AmountInLocalCurrency + i * IncrementAmountInLocalCurrency: the minutes that
     * amount buys after the fee, from now, or from the current expiry of the running fixed-amount
     * session named by SessionId (a top-up). Amount 0 with increment 0 also asks the pay-per-minute
     * authorisation (AutoPayQuote) up to the zone's maximum.
     */
    private JsonObject getQuotesForBay(JsonObject request) {
        Account account = signedIn(request);
        Bay bay = _state.bay(str(request, "BayName"));
        if (bay == null) {
            throw new Fault(100, "Unknown space or zone " + str(request, "BayName"));
        }
        TimeZone timeZone = _state.timeZone(bay);
        double fee = timeZone.fee();
        int maximum = timeZone._maximumOccupationTimeInMinutes;
        double amount = num(request, "AmountInLocalCurrency");
        double increment = num(request, "IncrementAmountInLocalCurrency");
        String sessionId = str(request, "SessionId");
        Session running = sessionId == null ? null : _state.openSession(account, sessionId);
        long now = System.currentTimeMillis();
        long start = running == null ? now : Math.max(now, running._expiresOn);
        int bought = running == null ? 0 : running.minutes();
        JsonObject reply = success();
        Charge charge = timeZone.charge();
        if (amount == 0 && increment == 0 && running == null && timeZone._allowAutoPay && maximum > 0 && charge != null && charge._charge > 0) {
            double authorised = round2(fee + cost(charge, maximum));
            reply.add("AutoPayQuote", quote(account, bay, authorised, fee, maximum, now, true));
        }
        JsonArray quotes = new JsonArray();
        int count = (int) num(request, "NumberOfQuotes");
        for (int i = 0; i < count; i++) {
            double quoted = round2(amount + i * increment);
            int minutes = minutesFor(timeZone, quoted - fee);
            if (quoted > fee && minutes >= 1 && (maximum == 0 || bought + minutes <= maximum)) {
                quotes.add(quote(account, bay, quoted, fee, minutes, start, false));
            }
        }
        reply.add("Quotes", quotes);
        return reply;
    }

    /** The minutes an amount (after the fee) buys, at most the zone's maximum for a flat charge. */
    private static int minutesFor(TimeZone timeZone, double paid) {
        Charge charge = timeZone.charge();
        if (charge == null || charge._charge <= 0) {
            return 0;
        }
        if (charge._chargeType == 0) {
            return (int) Math.min(Integer.MAX_VALUE, Math.floor(paid * 60 / charge._charge + 1e-9));
        }
        return paid + 1e-9 >= charge._charge ? timeZone._maximumOccupationTimeInMinutes : 0;
    }

    private static double cost(Charge charge, int minutes) {
        return charge._chargeType == 0 ? charge._charge * minutes / 60 : charge._charge;
    }

    private JsonObject quote(Account account, Bay bay, double amount, double fee, int minutes, long start, boolean auto) {
        Quote quote = new Quote();
        quote._token = UUID.randomUUID().toString().replace("-", "");
        quote._account = account._email;
        quote._bay = bay._uniqueName;
        quote._amount = amount;
        quote._minutes = minutes;
        quote._expiryTime = start + minutes * MINUTE;
        quote._auto = auto;
        _state._quotes.put(quote._token, quote);
        JsonObject currency = new JsonObject();
        currency.addProperty("Id", _state.currency(account)._id);
        currency.addProperty("DisplayCode", _state.currency(account)._displayCode);
        JsonObject json = new JsonObject();
        json.addProperty("AmountInLocalCurrency", amount);
        json.addProperty("StartTime", date(start));
        json.addProperty("ExpiryTime", date(quote._expiryTime));
        json.addProperty("EncryptedDetails", quote._token);
        json.addProperty("FeeAmountInLocalCurrency", fee);
        json.add("Currency", currency);
        json.addProperty("SmartphoneCreditCardServiceFeeAmount", _state._creditCardServiceFeeAmount);
        return json;
    }

    /** The quote whose token the request sends back, or the given error. */
    private Quote quoted(Account account, JsonObject request, int code) {
        Quote quote = _state._quotes.get(str(request, "EncryptedQuoteDetails"));
        if (quote == null || !quote._account.equals(account._email)) {
            throw new Fault(code, "Unknown quote");
        }
        return quote;
    }

    /**
     * Pays a quote from the account balance (PaymentType 0, or 1 after TopUpAccount credited the
     * card charge). A fixed amount is deducted now, and a quote for a running session tops it up;
     * pay-per-minute needs the authorised amount in the balance and is charged when closed.
     */
    private JsonObject payForBay(JsonObject request) {
        Account account = signedIn(request);
        Quote quote = quoted(account, request, 1150);
        if (num(request, "PaymentType") == 1 && !quote._toppedUp) {
            throw new Fault(1154, "The card has not been charged for this quote");
        }
        return pay(account, quote, str(request, "LicensePlate"), str(request, "SessionId"));
    }

    /** Pays the quote from the balance for the plate, in the session with this id (a new one when null). */
    private JsonObject pay(Account account, Quote quote, String plate, String sessionId) {
        if (plate == null || plate.isBlank()) {
            throw new Fault(1151, "A licence plate is needed");
        }
        plate = plate.toUpperCase();
        sessionId = sessionId != null ? sessionId : UUID.randomUUID().toString();
        Session session = _state.openSession(account, sessionId);
        if (session != null && (session._auto || quote._auto)) {
            throw new Fault(1152, "A pay-per-minute session can't be topped up");
        }
        if (account._balance + 0.001 < quote._amount) {
            throw new Fault(1157, "Insufficient credit");
        }
        Purchase purchase = new Purchase();
        purchase._purchasedOn = System.currentTimeMillis();
        if (!quote._auto) {
            account._balance = round2(account._balance - quote._amount);
            purchase._amount = quote._amount;
            purchase._minutes = quote._minutes;
        }
        if (session == null) {
            session = new Session();
            session._id = sessionId;
            session._account = account._email;
            session._bay = quote._bay;
            session._licensePlate = plate;
            session._auto = quote._auto;
            session._authorised = quote._amount;
            _state._sessions.add(session);
        }
        session._purchases.add(purchase);
        session._expiresOn = quote._expiryTime;
        // The account's other quotes were for the time before this payment.
        _state._quotes.values().removeIf(other -> other._account.equals(account._email));
        final String licensePlate = plate;
        if (account._vehicles.stream().noneMatch(vehicle -> vehicle._licensePlate.equalsIgnoreCase(licensePlate))) {
            Vehicle vehicle = new Vehicle();
            vehicle._id = UUID.randomUUID().toString();
            vehicle._licensePlate = plate;
            account._vehicles.add(vehicle);
        }
        JsonObject reply = success();
        reply.addProperty("HasAccountBalanceDetails", true);
        return withBalance(reply, account);
    }

    /** Charges the stored card the quote amount plus the card service fee, and credits the account. */
    private JsonObject topUpAccount(JsonObject request) {
        Account account = signedIn(request);
        if (!account._hasStoredCreditCard) {
            throw new Fault(113064, "No credit card is stored on the account");
        }
        if (str(request, "CCV") == null || str(request, "CCV").isBlank()) {
            throw new Fault(113065, "The card's CCV is needed");
        }
        Quote quote = quoted(account, request, 113051);
        if (quote._amount <= 0) {
            throw new Fault(113051, "Not a valid amount");
        }
        boolean accepted = chargeCard(account, quote);
        JsonObject reply = withBalance(success(), account);
        reply.addProperty("Accepted", accepted);
        return reply;
    }

    /** Charges the card the quote amount plus the card service fee and credits the account; false when Billing declines. */
    private boolean chargeCard(Account account, Quote quote) {
        boolean accepted = Billing.charge(account._email, round2(quote._amount + _state._creditCardServiceFeeAmount));
        if (accepted) {
            account._balance = round2(account._balance + quote._amount);
            quote._toppedUp = true;
        }
        return accepted;
    }

    /**
     * The operator's card payment page, GET {web}/Payments/PayForBay?encryptedQuote=…&amp;licensePlate=…&amp;parkingSessionId=…,
     * which the app shows in a WebView (not loaded under Robolectric: a test hands over the URL the
     * WebView was given). The card is charged for the quote as by TopUpAccount and the quote paid
     * with it; gives the URL the page ends on, with success=True or success=False.
     */
    public String payForBayPage(String url) {
        Map<String, String> query = new HashMap<>();
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        Quote quote = _state._quotes.get(query.get("encryptedQuote"));
        boolean paid = false;
        if (quote != null && chargeCard(_state.account(quote._account), quote)) {
            pay(_state.account(quote._account), quote, query.get("licensePlate"), query.get("parkingSessionId"));
            paid = true;
        }
        return _state._webRoot + "/Payments/PayForBay?success=" + (paid ? "True" : "False");
    }

    /** Stops a session; a pay-per-minute one is charged the fee and the minutes used. */
    private JsonObject closePaymentOnBay(JsonObject request) {
        Account account = signedIn(request);
        long now = System.currentTimeMillis();
        String sessionId = str(request, "SessionId");
        Session session = null;
        if (sessionId != null) {
            session = _state.openSession(account, sessionId);
        } else {
            for (Session candidate : _state._sessions) {
                if (candidate._account.equals(account._email) && candidate._closedOn == 0 && (candidate._auto || candidate._expiresOn > now)) {
                    session = candidate;
                }
            }
        }
        if (session == null) {
            throw new Fault(1153, "No open session to stop");
        }
        session._closedOn = now;
        if (session._auto) {
            TimeZone timeZone = _state.timeZone(_state.bay(session._bay));
            Purchase purchase = session._purchases.get(0);
            int minutes = (int) Math.min(timeZone._maximumOccupationTimeInMinutes, Math.max(1, Math.ceil((now - purchase._purchasedOn) / (double) MINUTE)));
            purchase._minutes = minutes;
            purchase._amount = Math.min(session._authorised, round2(timeZone.fee() + cost(timeZone.charge(), minutes)));
            account._balance = round2(account._balance - purchase._amount);
            session._expiresOn = now;
        }
        return withBalance(success(), account);
    }

    private JsonObject getPaymentHistory(JsonObject request) {
        Account account = signedIn(request);
        List<Session> sessions = new ArrayList<>();
        for (Session session : _state._sessions) {
            if (session._account.equals(account._email)) {
                sessions.add(session);
            }
        }
        sessions.sort(Comparator.comparingLong((Session session) -> session._purchases.get(0)._purchasedOn).reversed());
        JsonArray receipts = new JsonArray();
        for (Session session : page(sessions, request)) {
            String bayName = _state.bay(session._bay)._name;
            double value = 0;
            JsonArray nested = new JsonArray();
            for (Purchase purchase : session._purchases) {
                value += purchase._amount;
                nested.add(receipt(bayName, session._licensePlate, purchase._purchasedOn, purchase._amount, purchase._minutes));
            }
            JsonObject receipt = receipt(bayName, session._licensePlate, session._purchases.get(0)._purchasedOn, round2(value), session.minutes());
            receipt.addProperty("HasNestedPaymentReceipts", session._purchases.size() > 1);
            if (session._purchases.size() > 1) {
                receipt.add("NestedPaymentReceipts", nested);
            }
            if (session._closedOn != 0) {
                receipt.addProperty("ClosedOn", date(session._closedOn));
            }
            receipts.add(receipt);
        }
        JsonObject reply = success();
        reply.add("PaymentReceipts", receipts);
        return reply;
    }

    private static JsonObject receipt(String bayName, String licensePlate, long purchasedOn, double value, int minutes) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("BayName", bayName);
        receipt.addProperty("PurchasedOn", date(purchasedOn));
        receipt.addProperty("ValueInLocalCurrency", value);
        receipt.addProperty("MinutesPurchased", minutes);
        receipt.addProperty("HasNestedPaymentReceipts", false);
        receipt.addProperty("LicensePlate", licensePlate);
        return receipt;
    }

    // ---------- permits ----------

    private Permit permit(JsonObject request) {
        Permit permit = _state.permit((int) num(request, "PermitPrefix"), str(request, "PermitNumber"));
        if (permit == null) {
            throw new Fault(11010, "The permit does not exist");
        }
        return permit;
    }

    private Bay permitBay(JsonObject request, String key, Permit permit) {
        Bay bay = _state.bay(str(request, key));
        if (bay == null) {
            throw new Fault(100, "Unknown space or zone " + str(request, key));
        }
        if (permit._validFor.stream().noneMatch(bay._uniqueName::equalsIgnoreCase)) {
            throw bay.isZone() ? new Fault(11042, "The permit is not valid in this zone") : new Fault(11014, "The permit is not valid for this space");
        }
        return bay;
    }

    private static boolean covers(Permit permit, String plate) {
        return plate != null && permit._licensePlates.stream().anyMatch(plate::equalsIgnoreCase);
    }

    private JsonObject getPermit(JsonObject request) {
        signedIn(request);
        Permit permit = permit(request);
        permitBay(request, "UniqueName", permit);
        if (permit._startsOn > System.currentTimeMillis()) {
            throw new Fault(11043, "The permit can't be used at this time");
        }
        if (!covers(permit, str(request, "VehicleRegistrationNumber"))) {
            throw new Fault(11044, "The vehicle is not registered to the permit");
        }
        JsonObject details = new JsonObject();
        details.addProperty("PermitPrefix", permit._prefix);
        details.addProperty("PermitNumber", permit._number);
        details.addProperty("ExpiresOn", date(permit._expiresOn));
        details.addProperty("Cancelled", permit._cancelled);
        JsonObject reply = success();
        reply.add("PermitDetails", details);
        return reply;
    }

    private JsonObject applyPermitToBay(JsonObject request) {
        Account account = signedIn(request);
        Permit permit = permit(request);
        if (permit._cancelled) {
            throw new Fault(11011, "The permit has been cancelled");
        }
        if (permit._expiresOn < System.currentTimeMillis()) {
            throw new Fault(11012, "The permit has expired");
        }
        Bay bay = permitBay(request, "BayName", permit);
        String plate = str(request, "VehicleRegistrationNumber");
        if (permit._startsOn > System.currentTimeMillis() || !covers(permit, plate)) {
            throw new Fault(11013, "The permit can't be applied now or to this vehicle");
        }
        for (PermitSession session : _state._permitSessions) {
            if (session._permit.equals(permit.key())) {
                if (!session._bay.equals(bay._uniqueName) || !session._licensePlate.equalsIgnoreCase(plate)) {
                    throw new Fault(11013, "The permit is in use on another space or vehicle");
                }
                return success();
            }
        }
        PermitSession session = new PermitSession();
        session._permit = permit.key();
        session._account = account._email;
        session._bay = bay._uniqueName;
        session._licensePlate = plate.toUpperCase();
        _state._permitSessions.add(session);
        return success();
    }

    private JsonObject closePermitSessionOnBay(JsonObject request) {
        Account account = signedIn(request);
        Permit permit = permit(request);
        if (!_state._permitSessions.removeIf(session -> session._permit.equals(permit.key()) && session._account.equals(account._email))) {
            throw new Fault(11015, "The permit has no session to close");
        }
        return success();
    }

    // ---------- public parking ----------

    private City nearestCity(Location near) {
        if (near == null) {
            throw new Fault(10001, "A Location is needed");
        }
        City nearest = null;
        for (City city : _state._cities) {
            if (nearest == null || State.distance(near, city._location) < State.distance(near, nearest._location)) {
                nearest = city;
            }
        }
        return nearest;
    }

    private static JsonObject json(City city) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", city._id);
        json.addProperty("CityName", city._cityName);
        return json;
    }

    private JsonObject getCityForPublicParkingLocation(JsonObject request) {
        signedIn(request);
        JsonObject reply = success();
        reply.add("City", json(nearestCity(location(request))));
        return reply;
    }

    private JsonObject getPublicParkingLocations(JsonObject request) {
        signedIn(request);
        String cityId = str(request, "CityId");
        City city = null;
        for (City candidate : _state._cities) {
            if (candidate._id.equalsIgnoreCase(cityId)) {
                city = candidate;
            }
        }
        if (city == null) {
            city = nearestCity(location(request));
        }
        List<JsonObject> locations = new ArrayList<>();
        for (JsonObject location : _state._publicParkingLocations) {
            if (location.get("CityId").getAsString().equals(city._id)) {
                locations.add(location);
            }
        }
        boolean includeLevels = "true".equalsIgnoreCase(str(request, "IncludeLevels"));
        JsonArray page = new JsonArray();
        for (JsonObject location : page(locations, request)) {
            JsonObject copy = location.deepCopy();
            if (!includeLevels) {
                copy.remove("LocationLevels");
            }
            copy.remove("TileManifest");
            page.add(copy);
        }
        int pageNumber = (int) num(request, "Page");
        int pageSize = pageSize(request, locations.size());
        JsonObject pagingInfo = new JsonObject();
        pagingInfo.addProperty("Page", pageNumber);
        pagingInfo.addProperty("PageSize", pageSize);
        pagingInfo.addProperty("HasNextPage", (long) (pageNumber + 1) * pageSize < locations.size());
        JsonObject reply = success();
        reply.add("City", json(city));
        reply.add("PublicParkingLocations", page);
        reply.add("PagingInfo", pagingInfo);
        return reply;
    }

    private JsonObject getAdAccountUserProfile(JsonObject request) {
        Account account = signedIn(request);
        if (account._temporary) {
            throw new Fault(11041, "The account has no ad profile");
        }
        String root = _state._webRoot + "/UserProfile/";
        Location near = location(request);
        String where = near == null ? "" : String.format(Locale.US, "?latitude=%.6f&longitude=%.6f", near._latitude, near._longitude);
        JsonObject profile = new JsonObject();
        profile.addProperty("Id", account._id);
        profile.addProperty("IsEnabled", account._adServiceEnabled);
        profile.addProperty("UserProfileImpressionUrl", root + "Impression/" + account._id + where);
        profile.addProperty("UserProfileSettingsUrl", root + "Settings/" + account._id);
        profile.addProperty("UserProfileUrl", root + "Index/" + account._id);
        profile.addProperty("UserProfileWalletUrl", root + "Wallet/" + account._id);
        JsonObject reply = success();
        reply.add("UserProfile", profile);
        return reply;
    }

    // ---------- JSON ----------

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", true);
        reply.add("Errors", new JsonArray());
        return reply;
    }

    private JsonObject withBalance(JsonObject reply, Account account) {
        reply.addProperty("AccountBalanceInUSD", round2(account._balance * _state.currency(account)._usdRate));
        reply.addProperty("LocalCurrencyCode", account._currencyCode);
        reply.addProperty("AccountBalanceInLocalCurrency", round2(account._balance));
        return reply;
    }

    private static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    private static JsonObject json(Location location) {
        JsonObject json = new JsonObject();
        json.addProperty("Latitude", location._latitude);
        json.addProperty("Longitude", location._longitude);
        return json;
    }

    private static JsonObject json(TimeZone timeZone) {
        JsonObject json = new JsonObject();
        json.addProperty("Name", timeZone._name);
        if (timeZone._description != null) {
            json.addProperty("Description", timeZone._description);
        }
        json.addProperty("RequiresPayment", timeZone._requiresPayment);
        json.addProperty("MaximumOccupationTimeInMinutes", timeZone._maximumOccupationTimeInMinutes);
        json.addProperty("SydeRiaTimeZoneType", timeZone._type);
        JsonArray charges = new JsonArray();
        for (Charge charge : timeZone._charges) {
            JsonObject chargeJson = new JsonObject();
            chargeJson.addProperty("CurrencyCode", charge._currencyCode);
            chargeJson.addProperty("Charge", charge._charge);
            chargeJson.addProperty("ChargeType", charge._chargeType);
            charges.add(chargeJson);
        }
        json.add("Charges", charges);
        json.addProperty("AllowAutoPay", timeZone._allowAutoPay);
        json.addProperty("SydeRiaTimeZoneBayType", timeZone._bayType);
        return json;
    }

    /** A string value (numbers and booleans as text), or null when absent or JSON null. */
    private static String str(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double num(JsonObject request, String key) {
        String value = str(request, key);
        return value == null || value.isBlank() ? 0 : Double.parseDouble(value);
    }

    private static Location location(JsonObject request) {
        JsonElement value = request.get("Location");
        if (value == null || !value.isJsonObject()) {
            return null;
        }
        return new Location(num(value.getAsJsonObject(), "Latitude"), num(value.getAsJsonObject(), "Longitude"));
    }

    private static int pageSize(JsonObject request, int total) {
        int size = (int) num(request, "PageSize");
        return size > 0 ? size : Math.max(total, 1);
    }

    /** The request's Page (0-based) of PageSize items; all of them when no PageSize is given. */
    private static <T> List<T> page(List<T> all, JsonObject request) {
        int size = pageSize(request, all.size());
        long from = (long) num(request, "Page") * size;
        return from >= all.size() || from < 0 ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }
}
