package backend;

import com.facebook.accountkit.AccountKit;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's backend server (Const.server): a small HTTP/1.1 server on 127.0.0.1 and
 * a free port, started in process by start() (on a plain socket, so that the reply header is
 * spelt "Set-Cookie" as the app looks it up, and a request line that holds the spaces of an
 * unencoded value is read whole). It answers the /api/app/ endpoints of Const with
 * the reply shape the app reads (top-level "error" and "message", the payload under "data"),
 * keeps customers, sessions (cookie BVSESSION), balances, settings and orders in memory, and
 * reads its settings, rates and catalogues from the data files beside it (stubs/backend/*.json,
 * relative to the working directory). It also serves the pages the settings link to (/page/...)
 * and the skin images (/img/..., solid placeholders made on request).
 * Billing (card payments, paysafecard, vouchers) answers unpaid or invalid unless a test calls
 * validPin or cardPaymentsGoThrough. Chat users and SMS dialogs live in the chat stand-in
 * (QBServer); the sign-in codes come from the sign-in stand-in (AccountKit.exchangeCode).
 */
public class BackendServer {

    private static final String DIR = "stubs/backend/";
    private static final String API = "/api/app/";
    private static final String SESSION_COOKIE = "BVSESSION";
    private static final String NOT_AUTHORIZED = "Not authorized";
    private static final String CHAT_PREFIX = "3_";

    private static ServerSocket server;
    private static String baseUrl;

    private static JsonObject settings;
    private static JsonObject rates;
    private static JsonObject catalogue;

    /** When a rate last changed (setRate), by prefix; the data file's rates count as old. */
    private static final Map<String, Long> rateChanged = new HashMap<>();

    private static final Map<String, Customer> customers = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Integer> sessionOrder = new HashMap<>();
    private static int sessionCount;

    /** Phone -> the number it must call to verify (REG_CUSTOMER), and the verified phones. */
    private static final Map<String, String> verifications = new HashMap<>();
    private static final Set<String> verified = new HashSet<>();

    /** Valid paysafecard/voucher PINs and what they still hold (set by tests only). */
    private static final Map<String, Double> pins = new HashMap<>();
    private static boolean cardPayments;
    /** API calls that answer HTTP 500 once (set by tests only). */
    private static final Set<String> failing = new HashSet<>();
    private static int minAppVer;

    /** Number -> login of the customer who holds it. */
    private static final Map<String, String> numberOwners = new HashMap<>();
    private static final Map<String, Integer> dsdCount = new HashMap<>();
    /** "senderLogin destination" -> the SMS dialog made for that pair. */
    private static final Map<String, QBChatDialog> smsDialogs = new HashMap<>();

    private static final List<Map<String, String>> pushes = new ArrayList<>();
    private static final List<Map<String, String>> callbacks = new ArrayList<>();
    private static final List<Map<String, String>> callLog = new ArrayList<>();
    private static final List<Map<String, String>> sms = new ArrayList<>();
    private static final List<Map<String, String>> mails = new ArrayList<>();

    private static final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once and returns its base URL, "http://127.0.0.1:PORT".
     */
    public static synchronized String start() {
        if (server != null) {
            return baseUrl;
        }
        try {
            final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }
            });
            baseUrl = "http://127.0.0.1:" + s.getLocalPort();
            loadData();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = s.accept();
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in could not start", e);
        }
        return baseUrl;
    }

    public static synchronized String getBaseUrl() {
        return baseUrl;
    }

    // ------------------------------------------------------------------ test side

    /**
     * Forgets every customer, session, order and record, and reads the data files again.
     */
    public static synchronized void reset() {
        customers.clear();
        sessions.clear();
        sessionOrder.clear();
        verifications.clear();
        verified.clear();
        pins.clear();
        cardPayments = false;
        failing.clear();
        numberOwners.clear();
        dsdCount.clear();
        smsDialogs.clear();
        pushes.clear();
        callbacks.clear();
        callLog.clear();
        sms.clear();
        mails.clear();
        rateChanged.clear();
        if (baseUrl != null) {
            loadData();
        }
    }

    /**
     * Registers a customer the way a sign-in would (no session); for a second party in a test.
     */
    public static synchronized void addCustomer(String login) {
        if (!customers.containsKey(login)) {
            createCustomer(login, null);
        }
    }

    public static synchronized String getPushId(String login) {
        return customers.get(login).pushId;
    }

    public static synchronized void setBalance(String login, double amount) {
        Customer c = customers.get(login);
        c.balance = round(amount);
        c.balanceChanged = true;
    }

    public static synchronized double getBalance(String login) {
        return customers.get(login).balance;
    }

    /**
     * Makes a paysafecard or voucher PIN valid, holding the amount.
     */
    public static synchronized void validPin(String pin, double amount) {
        pins.put(pin, amount);
    }

    /**
     * Lets card payments (SEND_CREDIT) go through; they are declined otherwise.
     */
    public static synchronized void cardPaymentsGoThrough(boolean goThrough) {
        cardPayments = goThrough;
    }

    /**
     * Ends every session, as the server's session timeout would.
     */
    public static synchronized void endSessions() {
        sessions.clear();
        sessionOrder.clear();
    }

    /**
     * Makes the next request to that API call (e.g. "buyNumber") fail with HTTP 500.
     */
    public static synchronized void failNext(String call) {
        failing.add(call);
    }

    /**
     * Changes a service's setting (e.g. "6", "active", "0"); the app fetches it with its settings.
     */
    public static synchronized void setServiceSetting(String id, String key, String value) {
        settings.getAsJsonObject("servicesSettings").getAsJsonObject(id).addProperty(key, value);
        for (Customer c : customers.values()) {
            c.pendingSettings.add("servicesSettings");
        }
    }

    /**
     * Changes a general setting (e.g. "callbackNumber"); the app fetches it with its settings.
     */
    public static synchronized void setGeneralSetting(String key, String value) {
        settings.getAsJsonObject("generalSettings").addProperty(key, value);
        for (Customer c : customers.values()) {
            c.pendingSettings.add("generalSettings");
        }
    }

    /**
     * Saves a card for the customer, as a card payment made on the web page would.
     */
    public static synchronized void addCard(String login, String cardEnding) {
        customers.get(login).cards.add(cardEnding);
    }

    /**
     * Changes (or adds, for a prefix of a known country) a rate; every customer is told through
     * CHECK_ONLINE that there are new rates.
     */
    public static synchronized void setRate(String prefix, String localRate, String inetRate, String cbRate) {
        JsonObject rate = null;
        for (JsonElement e : rates.getAsJsonArray("rates")) {
            if (e.getAsJsonObject().get("p").getAsString().equals(prefix)) {
                rate = e.getAsJsonObject();
            }
        }
        if (rate == null) {
            JsonObject base = rateFor(prefix);
            rate = base.deepCopy();
            rate.addProperty("p", prefix);
            rates.getAsJsonArray("rates").add(rate);
        }
        rate.addProperty("lc", localRate);
        rate.addProperty("wf", inetRate);
        rate.addProperty("cb", cbRate);
        rate.addProperty("r", localRate);
        rateChanged.put(prefix, System.currentTimeMillis());
        for (Customer c : customers.values()) {
            c.ratesChanged = true;
        }
    }

    /**
     * Changes one of the customer's settings (callbackCalls, wifiCalls, localCalls, autoTopup,
     * sipUsername, referId); the app is told through CHECK_ONLINE to fetch its settings.
     */
    public static synchronized String getCustomerSetting(String login, String key) {
        return customerSettings(customers.get(login)).get(key).getAsString();
    }

    public static synchronized void setCustomerSetting(String login, String key, String value) {
        Customer c = customers.get(login);
        c.settings.put(key, value);
        c.pendingSettings.add("customerSettings");
    }

    /**
     * Customers whose app is older than this are told to update (CHECK_ONLINE needAppUpdate).
     */
    public static synchronized void setMinAppVer(int appVer) {
        minAppVer = appVer;
    }

    /** Pushes sent: type ("im", "call", "transfer"), from, to, and the fields of each kind. */
    public static synchronized List<Map<String, String>> pushes() {
        return copy(pushes);
    }

    /** Callbacks asked for: login, destination, time. */
    public static synchronized List<Map<String, String>> callbacks() {
        return copy(callbacks);
    }

    /** App-to-app call log entries: login, type ("calling", "receive"), destination, time. */
    public static synchronized List<Map<String, String>> callLog() {
        return copy(callLog);
    }

    /** SMS sent from the chat: from, to, message, dialogId. */
    public static synchronized List<Map<String, String>> smsSent() {
        return copy(sms);
    }

    /** Verification mails asked for by REG_CUSTOMER with an e-mail: email. */
    public static synchronized List<Map<String, String>> mails() {
        return copy(mails);
    }

    // ------------------------------------------------------------------ data

    private static void loadData() {
        settings = readJson("settings.json");
        rates = readJson("rates.json");
        catalogue = readJson("catalogue.json");
        minAppVer = settings.get("minAppVer").getAsInt();
    }

    private static JsonObject readJson(String name) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", baseUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in could not read " + DIR + name, e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String cookie;

        Reply(JsonObject json) {
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.indexOf(' ') < 0) {
                socket.close();
                return;
            }
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(" HTTP/");
            String method = requestLine.substring(0, first);
            String target = requestLine.substring(first + 1, last > first ? last : requestLine.length());
            List<String> cookies = new ArrayList<>();
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Cookie")) {
                        cookies.add(value);
                    } else if (name.equalsIgnoreCase("Content-Length")) {
                        length = parseInt(value);
                    }
                }
            }
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            Reply reply;
            try {
                Map<String, String> query = parseForm(mark < 0 ? null : target.substring(mark + 1));
                Map<String, String> form = new HashMap<>();
                if ("POST".equals(method)) {
                    form = parseForm(new String(body, 0, read, StandardCharsets.UTF_8));
                }
                if (path.startsWith(API)) {
                    reply = api(path.substring(API.length()), query, form, sessionTokens(cookies));
                } else if (path.startsWith("/page/")) {
                    reply = page(path.substring("/page/".length()), query);
                } else if (path.startsWith("/img/")) {
                    reply = image(path.substring("/img/".length()));
                } else {
                    reply = notFound();
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                    .append(reply.status == 200 ? " OK" : reply.status == 404 ? " Not Found" : " Server Error").append("\r\n")
                    .append("Content-Type: ").append(reply.type).append("\r\n")
                    .append("Content-Length: ").append(reply.body.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (reply.cookie != null) {
                head.append("Set-Cookie: ").append(SESSION_COOKIE).append("=").append(reply.cookie).append("; Path=/\r\n");
            }
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply.body);
            out.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A header line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * k=v&... as the app sends it, URL-encoded.
     */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static List<String> sessionTokens(List<String> headers) {
        List<String> tokens = new ArrayList<>();
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                    tokens.add(part.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        return tokens;
    }

    // ------------------------------------------------------------------ API

    private static JsonObject reply(boolean error, String message, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("message", message);
        json.add("data", data);
        return json;
    }

    private static Reply ok(JsonElement data) {
        return new Reply(reply(false, "", data));
    }

    /**
     * An error still carries an empty "data": some screens read data before they look at error
     * (e.g. the top-up check reads data.domesticTopup first).
     */
    private static Reply fail(String message) {
        return new Reply(reply(true, message, new JsonObject()));
    }

    private static synchronized Reply api(String name, Map<String, String> q, Map<String, String> f, List<String> tokens) {
        Customer c = sessionCustomer(tokens);
        switch (name) {
            case "getAvailableCountries":
                return getCountries();
            case "getApplicationSettings":
                return getSettings(c, q);
            case "applicationSettingsSaved":
                return settingsSaved(c);
            case "registerCustomer":
                return registerCustomer(q);
            case "verifyCustomer":
                return verifyCustomer(q);
            case "checkCustomer":
                return verified.contains(digits(q.get("phone"))) ? signedIn(customers.get(digits(q.get("phone"))), q) : fail("The number is not verified yet");
            case "registerCustomerAccountKit":
                return registerAccountKit(q, f);
            case "authCustomer":
                return authCustomer(q);
            default:
                break;
        }
        if (c == null) {
            return fail(NOT_AUTHORIZED);
        }
        c.lastSeen = System.currentTimeMillis();
        if (failing.remove(name)) {
            return new Reply(500, "text/plain; charset=utf-8", new byte[0]);
        }
        switch (name) {
            case "getCustomerBalance":
                return getBalance(c);
            case "imOnline":
                return imOnline(c, q);
            case "updateCustomerSettings":
                return updateSettings(c, q, f);
            case "getRatesByContacts":
                return ratesByContacts(c, q, f);
            case "getCustomerNewRates":
                return newRates(c, q);
            case "confirmCustomerNewRates":
                c.ratesChanged = false;
                return ok(new JsonObject());
            case "getRateByNumber":
                return rateByNumber(q);
            case "getDsd":
                return getDsd(c, q);
            case "makeCallback":
                return makeCallback(c, q);
            case "wakeUpDestination":
                return wakeUp(c, q);
            case "saveAppToAppCallLog":
                callLog.add(record("login", c.login, "type", q.get("type"), "destination", q.get("destination"), "time", now()));
                return ok(new JsonObject());
            case "getCountriesForInternationalTopup":
                return keys(catalogue.getAsJsonObject("topups"));
            case "checkDestinationForInternationalTopup":
                return checkTopup(q);
            case "getCustomerCreditCards":
                return creditCards(c);
            case "makeInternationalTopupWithExistingCard":
                return topup(c, q);
            case "getRecentInternationalTopups":
                return ok(newestFirst(c.topups));
            case "paysafecardTopup":
                return paysafecard(c, q);
            case "checkVoucher":
                return checkVoucher(q);
            case "voucherTopup":
                return voucherTopup(c, q);
            case "getNumbersServiceInfo":
                return numbersInfo(q);
            case "getNumberForOrder":
                return numbersForOrder(q);
            case "buyNumber":
                return buyNumber(c, q);
            case "getCustomerNumberHistory":
                return numberHistory(c, q);
            case "cancelNumber":
                return cancelNumber(c, q);
            case "getCountriesForGiftCards":
                return keys(catalogue.getAsJsonObject("giftCards"));
            case "getGiftCardsByCountry":
                return giftCards(q);
            case "buyGiftCard":
                return buyGiftCard(c, q);
            case "getRecentGiftCardsOrders":
                return ok(newestFirst(c.giftCards));
            case "transferBalance":
                return transfer(c, q);
            case "getTransferBalanceHistory":
                return ok(list(c.transfers));
            case "getCustomerIMContacts":
                return imUsers(c, q);
            case "confirmGetIMContacts":
                c.imUsersConfirmed.addAll(c.imUsersSent);
                return ok(new JsonObject());
            case "sendPushToDestinationAboutMessage":
                return sendPush(c, q);
            case "sendSMSInIM":
                return sendSms(c, f);
            default:
                return notFound();
        }
    }

    // ---- customers and sessions

    private static Customer sessionCustomer(List<String> tokens) {
        String login = null;
        int newest = -1;
        for (String token : tokens) {
            Integer order = sessionOrder.get(token);
            if (order != null && order > newest) {
                newest = order;
                login = sessions.get(token);
            }
        }
        return login == null ? null : customers.get(login);
    }

    private static String newSession(Customer c) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, c.login);
        sessionOrder.put(token, ++sessionCount);
        return token;
    }

    private static Customer createCustomer(String login, String countryIso) {
        Customer c = new Customer(login);
        String iso = c.isEmail() ? null : countryOf(login);
        c.countryIso = iso != null ? iso : (countryIso == null ? null : countryIso.toLowerCase(Locale.US));
        c.balance = settings.get("signupBalance").getAsDouble();
        c.freeCredits = settings.get("signupFreeCredits").getAsDouble();
        for (Map.Entry<String, JsonElement> e : settings.getAsJsonObject("customerDefaults").entrySet()) {
            c.settings.put(e.getKey(), e.getValue().getAsString());
        }
        c.settings.put("sipUsername", c.isEmail() ? "u" + (customers.size() + 1000) : login);
        c.settings.put("referId", "R" + (customers.size() + 1000));
        c.pendingSettings.add("customerSettings");
        customers.put(login, c);
        return c;
    }

    private static Reply registerCustomer(Map<String, String> q) {
        String email = q.get("email");
        if (email != null) {
            mails.add(record("email", email, "deviceId", q.get("deviceId"), "time", now()));
            return ok(new JsonObject());
        }
        String phone = digits(q.get("phone"));
        String iso = countryOf(phone);
        if (phone.isEmpty() || iso == null) {
            return fail("This phone number is not served");
        }
        String dnid = settings.getAsJsonObject("access").getAsJsonObject(iso).get("verificationNumber").getAsString();
        verifications.put(phone, dnid);
        verified.remove(phone);
        JsonObject data = new JsonObject();
        data.addProperty("verificationNumber", dnid);
        data.addProperty("customerNumber", phone);
        return ok(data);
    }

    private static Reply verifyCustomer(Map<String, String> q) {
        String phone = digits(q.get("phone"));
        String dnid = verifications.get(phone);
        if (dnid == null || !dnid.equals(digits(q.get("dnid")))) {
            return fail("Wrong verification number");
        }
        verified.add(phone);
        if (!customers.containsKey(phone)) {
            createCustomer(phone, null);
        }
        return ok(new JsonObject());
    }

    private static Reply registerAccountKit(Map<String, String> q, Map<String, String> f) {
        String issuedFor = f.get("code") == null ? null : AccountKit.exchangeCode(f.get("code"));
        if (issuedFor == null) {
            return fail("The sign-in code is not valid");
        }
        String login = issuedFor.contains("@") ? issuedFor.trim().toLowerCase(Locale.US) : digits(issuedFor);
        Customer c = customers.get(login);
        if (c == null) {
            c = createCustomer(login, q.get("countryIso"));
            String referCode = f.get("referCode");
            if (referCode != null && !referCode.trim().isEmpty()) {
                for (Customer referrer : customers.values()) {
                    if (referrer != c && referCode.trim().equals(referrer.settings.get("referId"))) {
                        double bonus = settings.get("referralBonus").getAsDouble();
                        referrer.freeCredits = round(referrer.freeCredits + bonus);
                        referrer.balanceChanged = true;
                        referrer.pendingSettings.add("customerSettings");
                        c.freeCredits = round(c.freeCredits + bonus);
                    }
                }
            }
        }
        return signedIn(c, q);
    }

    /** The customer's sign-in: a new secret, answered as cli and code, and a session. */
    private static Reply signedIn(Customer c, Map<String, String> q) {
        c.secret = Long.toString(Math.abs(random.nextLong()), 36);
        c.appVer = parseInt(q.get("appVer"));
        c.lastSeen = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("cli", c.login);
        data.addProperty("code", c.secret);
        Reply reply = ok(data);
        reply.cookie = newSession(c);
        return reply;
    }

    private static Reply authCustomer(Map<String, String> q) {
        Customer c = q.get("login") == null ? null : customers.get(q.get("login"));
        if (c == null || c.secret == null || !md5(md5(c.secret)).equalsIgnoreCase(q.get("code"))) {
            return fail("Wrong login or code");
        }
        c.lastSeen = System.currentTimeMillis();
        Reply reply = ok(new JsonObject());
        reply.cookie = newSession(c);
        return reply;
    }

    // ---- settings

    private static Reply getCountries() {
        JsonObject data = new JsonObject();
        data.add("countries", rates.getAsJsonArray("countries").deepCopy());
        return ok(data);
    }

    private static Reply getSettings(Customer c, Map<String, String> q) {
        Set<String> sections = new LinkedHashSet<>();
        if ("1".equals(q.get("getAll"))) {
            sections.addAll(Arrays.asList("generalSettings", "servicesSettings", "paymentGateways", "interfaceSettings"));
            if (c != null) {
                sections.add("customerSettings");
            }
        }
        if (c != null) {
            sections.addAll(c.pendingSettings);
            c.pendingSettings.clear();
        }
        JsonObject data = new JsonObject();
        for (String section : sections) {
            data.add(section, section.equals("customerSettings") ? customerSettings(c) : settings.get(section).deepCopy());
        }
        return ok(data);
    }

    private static JsonObject customerSettings(Customer c) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> e : c.settings.entrySet()) {
            json.addProperty(e.getKey(), e.getValue());
        }
        json.addProperty("freeCredits", money(c.freeCredits));
        return json;
    }

    private static Reply settingsSaved(Customer c) {
        JsonObject json = reply(false, "", new JsonObject());
        if (c != null && !c.pendingSettings.isEmpty()) {
            json.addProperty("needUpdate", 1);
        }
        return new Reply(json);
    }

    private static Reply updateSettings(Customer c, Map<String, String> q, Map<String, String> f) {
        if (q.get("appVer") != null) {
            c.appVer = parseInt(q.get("appVer"));
        }
        if (f.get("pushId") != null) {
            c.pushId = f.get("pushId");
        }
        for (String key : new String[]{"localCalls", "callbackCalls", "wifiCalls", "autoTopup"}) {
            if (f.get(key) != null) {
                c.settings.put(key, f.get(key));
            }
        }
        return ok(new JsonObject());
    }

    // ---- balance and online

    private static Reply getBalance(Customer c) {
        c.balanceChanged = false;
        JsonObject data = new JsonObject();
        data.addProperty("balance", money(c.balance));
        data.addProperty("freeCredits", money(c.freeCredits));
        return ok(data);
    }

    private static Reply imOnline(Customer c, Map<String, String> q) {
        boolean all = "1".equals(q.get("allOnline"));
        long window = settings.get("onlineSeconds").getAsLong() * 1000L;
        long time = System.currentTimeMillis();
        JsonArray online = new JsonArray();
        JsonArray offline = new JsonArray();
        for (Customer other : customers.values()) {
            if (other == c) {
                continue;
            }
            boolean isOnline = other.lastSeen > 0 && time - other.lastSeen < window;
            Boolean before = c.reportedOnline.get(other.login);
            if (all || before == null || before != isOnline) {
                if (isOnline) {
                    online.add(phoneItem(other.login));
                } else if (!all) {
                    offline.add(phoneItem(other.login));
                }
            }
            c.reportedOnline.put(other.login, isOnline);
        }
        JsonObject data = new JsonObject();
        data.add("online", online);
        data.add("offline", offline);
        data.addProperty("needAppUpdate", c.appVer < minAppVer ? 1 : 0);
        JsonObject json = reply(false, "", data);
        json.addProperty("getBalance", c.balanceChanged ? 1 : 0);
        json.addProperty("needUpdate", c.pendingSettings.isEmpty() ? 0 : 1);
        if (c.ratesChanged) {
            json.addProperty("needUpdateRates", "1");
        }
        return new Reply(json);
    }

    private static JsonObject phoneItem(String login) {
        JsonObject item = new JsonObject();
        item.addProperty("p", login);
        return item;
    }

    // ---- rates and calls

    /** The rate of the longest prefix the number starts with, or null. */
    private static JsonObject rateFor(String number) {
        JsonObject best = null;
        for (JsonElement e : rates.getAsJsonArray("rates")) {
            String prefix = e.getAsJsonObject().get("p").getAsString();
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.get("p").getAsString().length())) {
                best = e.getAsJsonObject();
            }
        }
        return best;
    }

    /** The lowercase ISO code of the country the number belongs to, or null. */
    private static String countryOf(String number) {
        String iso = null;
        int length = 0;
        for (JsonElement e : rates.getAsJsonArray("countries")) {
            String prefix = e.getAsJsonObject().get("p").getAsString();
            if (number.startsWith(prefix) && prefix.length() > length) {
                length = prefix.length();
                iso = e.getAsJsonObject().get("ic").getAsString().toLowerCase(Locale.US);
            }
        }
        return iso;
    }

    private static String destination(String raw) {
        String number = digits(raw);
        return number.startsWith("00") ? number.substring(2) : number;
    }

    /**
     * The rates of the countries (their main prefix) and of the given numbers, each prefix once;
     * with since > 0 only the rates changed after it.
     */
    private static JsonArray ratesFor(Collection<String> numbers, long since) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        Set<String> main = new HashSet<>();
        for (JsonElement e : rates.getAsJsonArray("countries")) {
            main.add(e.getAsJsonObject().get("p").getAsString());
        }
        for (JsonElement e : rates.getAsJsonArray("rates")) {
            String prefix = e.getAsJsonObject().get("p").getAsString();
            if (main.contains(prefix)) {
                found.put(prefix, e.getAsJsonObject());
            }
        }
        for (String number : numbers) {
            JsonObject rate = rateFor(destination(number));
            if (rate != null) {
                found.put(rate.get("p").getAsString(), rate);
            }
        }
        JsonArray array = new JsonArray();
        for (Map.Entry<String, JsonObject> e : found.entrySet()) {
            Long changed = rateChanged.get(e.getKey());
            if (since <= 0 || (changed != null && changed > since)) {
                array.add(e.getValue().deepCopy());
            }
        }
        return array;
    }

    private static Set<String> contacts(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String number : list.split(",")) {
            if (!number.trim().isEmpty()) {
                set.add(number.trim());
            }
        }
        return set;
    }

    private static Reply ratesByContacts(Customer c, Map<String, String> q, Map<String, String> f) {
        Set<String> numbers = new LinkedHashSet<>();
        if (f.containsKey("internationalContacts")) {
            c.interContacts.clear();
            c.interContacts.addAll(contacts(f.get("internationalContacts")));
            numbers.addAll(c.interContacts);
        }
        if (f.containsKey("nationalContacts")) {
            c.localContacts.clear();
            c.localContacts.addAll(contacts(f.get("nationalContacts")));
            numbers.addAll(c.localContacts);
        }
        long since = 0;
        if (f.isEmpty()) {
            numbers.addAll(c.interContacts);
            numbers.addAll(c.localContacts);
            since = parseDate(q.get("dateUpdate"));
        }
        JsonObject data = new JsonObject();
        data.add("rates", ratesFor(numbers, since));
        return ok(data);
    }

    private static Reply newRates(Customer c, Map<String, String> q) {
        Set<String> numbers = new LinkedHashSet<>(c.interContacts);
        numbers.addAll(c.localContacts);
        JsonObject data = new JsonObject();
        data.add("rates", ratesFor(numbers, parseDate(q.get("dateUpdate"))));
        data.add("generalSettings", settings.get("generalSettings").deepCopy());
        return ok(data);
    }

    private static Reply rateByNumber(Map<String, String> q) {
        String number = destination(q.get("destinationPhone"));
        JsonObject rate = rateFor(number);
        if (rate == null) {
            return fail("There is no rate for this number");
        }
        JsonObject item = rate.deepCopy();
        item.addProperty("phone", number);
        JsonObject data = new JsonObject();
        data.add("rates", item);
        return ok(data);
    }

    private static Reply getDsd(Customer c, Map<String, String> q) {
        String number = destination(q.get("destinationPhone"));
        if (rateFor(number) == null) {
            return fail("Calls to this number are not possible");
        }
        JsonObject access = c.countryIso == null ? null : settings.getAsJsonObject("access").getAsJsonObject(c.countryIso);
        if (access == null) {
            return fail("There is no access number for your country");
        }
        String dsd = c.dsds.get(number);
        if (dsd == null) {
            int n = dsdCount.containsKey(c.countryIso) ? dsdCount.get(c.countryIso) + 1 : 1;
            dsdCount.put(c.countryIso, n);
            dsd = access.get("dsdPrefix").getAsString() + String.format(Locale.US, "%04d", n);
            c.dsds.put(number, dsd);
        }
        JsonObject did = new JsonObject();
        did.addProperty("number", dsd);
        did.addProperty("type", "dsd");
        JsonObject data = new JsonObject();
        data.add("did", did);
        return ok(data);
    }

    private static Reply makeCallback(Customer c, Map<String, String> q) {
        String number = destination(q.get("destination"));
        JsonObject rate = rateFor(number);
        if (rate == null) {
            return fail("Calls to this number are not possible");
        }
        if (parseDouble(rate.get("cb").getAsString()) > 0 && c.balance + c.freeCredits <= 0) {
            return fail("You have no credit for this call");
        }
        callbacks.add(record("login", c.login, "destination", number, "time", now()));
        return new Reply(reply(false, "We will call you back", new JsonObject()));
    }

    private static Reply wakeUp(Customer c, Map<String, String> q) {
        pushes.add(record("type", "call", "from", c.login, "to", destination(q.get("destination")), "time", now()));
        return ok(new JsonObject());
    }

    // ---- top-ups and cards

    private static Reply keys(JsonObject byCountry) {
        JsonArray array = new JsonArray();
        for (String iso : byCountry.keySet()) {
            array.add(iso);
        }
        return new Reply(reply(false, "", array));
    }

    /** A catalogue entry as the app reads it (InternationalPayment), without its instruction. */
    private static JsonObject offer(JsonObject entry) {
        JsonObject copy = entry.deepCopy();
        copy.remove("instruction");
        return copy;
    }

    private static Reply checkTopup(Map<String, String> q) {
        String number = destination(q.get("destination"));
        String iso = countryOf(number);
        JsonObject topup = iso == null ? null : catalogue.getAsJsonObject("topups").getAsJsonObject(iso);
        if (topup == null) {
            return fail("This number can not be topped up");
        }
        return ok(offer(topup));
    }

    private static Reply creditCards(Customer c) {
        JsonArray cards = new JsonArray();
        cards.add(card("balance", ""));
        for (String ending : c.cards) {
            cards.add(card("card", ending));
        }
        cards.add(card("newCard", ""));
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return ok(data);
    }

    private static JsonObject card(String type, String ending) {
        JsonObject card = new JsonObject();
        card.addProperty("type", type);
        card.addProperty("cardEnding", ending);
        return card;
    }

    private static JsonObject findNetwork(JsonObject entry, String networkId) {
        for (JsonElement e : entry.getAsJsonArray("networks")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(networkId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findTicket(JsonObject network, String amount) {
        for (JsonElement e : network.getAsJsonArray("tickets")) {
            if (amount != null && parseDouble(e.getAsJsonObject().get("amount").getAsString()) == parseDouble(amount)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The price with the catalogue's fee: "2.5%" of it, a fixed "1.00", or none. */
    private static double price(JsonObject entry, JsonObject ticket) {
        double price = parseDouble(ticket.get("denomination").getAsString());
        String fee = entry.get("transactionFee").getAsString().trim();
        if (fee.endsWith("%")) {
            price += price * parseDouble(fee.substring(0, fee.length() - 1)) / 100;
        } else if (!fee.isEmpty()) {
            price += parseDouble(fee);
        }
        return round(price);
    }

    private static Reply topup(Customer c, Map<String, String> q) {
        String number = destination(q.get("destination"));
        String iso = countryOf(number);
        JsonObject entry = iso == null ? null : catalogue.getAsJsonObject("topups").getAsJsonObject(iso);
        JsonObject network = entry == null ? null : findNetwork(entry, q.get("networkId"));
        JsonObject ticket = network == null ? null : findTicket(network, q.get("amount"));
        if (ticket == null) {
            return fail("This top-up is not offered");
        }
        double price = price(entry, ticket);
        if ("balance".equals(q.get("type"))) {
            if (c.balance < price) {
                return fail("Your balance is too low");
            }
            c.balance = round(c.balance - price);
            c.balanceChanged = true;
        } else {
            if (!c.cards.contains(q.get("cardEnding"))) {
                return fail("Unknown card");
            }
            if (!cardPayments) {
                return fail("The card payment was declined");
            }
        }
        boolean domestic = entry.get("domesticTopup").getAsBoolean();
        String pin = domestic ? newPin() : "";
        JsonObject item = new JsonObject();
        item.addProperty("destination", number);
        item.addProperty("pin", pin);
        item.addProperty("dateCreate", now());
        item.addProperty("networkName", network.get("name").getAsString());
        item.addProperty("isoCode", iso);
        item.addProperty("amount", ticket.get("amount").getAsString());
        item.addProperty("currency", entry.get("destinationCurrency").getAsString());
        c.topups.add(item);
        JsonObject data = new JsonObject();
        data.addProperty("pin", pin);
        data.addProperty("instruction", entry.get("instruction").getAsString());
        return ok(data);
    }

    private static Reply paysafecard(Customer c, Map<String, String> q) {
        String pin = q.get("pin");
        Double held = pin == null ? null : pins.get(pin);
        if (held == null) {
            return fail("The PIN is not valid");
        }
        String currency = settings.getAsJsonObject("generalSettings").get("currencyIsoCode").getAsString();
        if (q.get("amount") == null) {
            JsonArray tickets = new JsonArray();
            for (JsonElement t : settings.getAsJsonArray("paysafeTickets")) {
                if (parseDouble(t.getAsString()) <= held) {
                    tickets.add(t.getAsString());
                }
            }
            JsonObject card = new JsonObject();
            card.addProperty("balance", money(held));
            card.addProperty("currency", currency);
            card.add("tickets", tickets);
            JsonObject data = new JsonObject();
            data.add("pin", card);
            return ok(data);
        }
        double amount = parseDouble(q.get("amount"));
        if (amount <= 0 || amount > held) {
            return fail("The card does not hold this amount");
        }
        pins.put(pin, round(held - amount));
        c.balance = round(c.balance + amount);
        c.balanceChanged = true;
        return ok(new JsonObject());
    }

    private static Reply checkVoucher(Map<String, String> q) {
        Double held = q.get("pin") == null ? null : pins.get(q.get("pin"));
        if (held == null) {
            return fail("The voucher is not valid");
        }
        JsonObject voucher = new JsonObject();
        voucher.addProperty("balance", money(held));
        voucher.addProperty("currency", settings.getAsJsonObject("generalSettings").get("currencyIsoCode").getAsString());
        JsonObject data = new JsonObject();
        data.add("pin", voucher);
        return ok(data);
    }

    private static Reply voucherTopup(Customer c, Map<String, String> q) {
        Double held = q.get("pin") == null ? null : pins.remove(q.get("pin"));
        if (held == null) {
            return fail("The voucher is not valid");
        }
        c.balance = round(c.balance + held);
        c.balanceChanged = true;
        return ok(new JsonObject());
    }

    // ---- numbers

    private static Reply numbersInfo(Map<String, String> q) {
        int serviceId = parseInt(q.get("serviceId"));
        String category = q.get("numbersCategory");
        JsonArray countries = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("numbers")) {
            JsonObject number = e.getAsJsonObject();
            if (number.get("serviceId").getAsInt() == serviceId && !countries.contains(number.get("country"))) {
                countries.add(number.get("country").getAsString());
            }
        }
        JsonArray types = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("numberTypes")) {
            JsonObject type = e.getAsJsonObject();
            if (type.get("serviceId").getAsInt() == serviceId
                    && (category == null || category.isEmpty() || category.equals(type.get("category").getAsString()))) {
                JsonObject item = new JsonObject();
                item.addProperty("type", type.get("type").getAsString());
                item.addProperty("serviceId", serviceId);
                types.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("countries", countries);
        data.add("types", types);
        return ok(data);
    }

    private static JsonObject findNumber(String phone, int serviceId) {
        for (JsonElement e : catalogue.getAsJsonArray("numbers")) {
            JsonObject number = e.getAsJsonObject();
            if (number.get("phone").getAsString().equals(phone) && number.get("serviceId").getAsInt() == serviceId) {
                return number;
            }
        }
        return null;
    }

    private static Reply numbersForOrder(Map<String, String> q) {
        String country = q.get("countryId") == null ? "" : q.get("countryId").toLowerCase(Locale.US);
        int serviceId = parseInt(q.get("serviceId"));
        JsonArray numbers = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("numbers")) {
            JsonObject number = e.getAsJsonObject();
            if (number.get("country").getAsString().equals(country) && number.get("type").getAsString().equals(q.get("type"))
                    && number.get("serviceId").getAsInt() == serviceId && !numberOwners.containsKey(number.get("phone").getAsString())) {
                JsonObject item = new JsonObject();
                item.addProperty("phone", number.get("phone").getAsString());
                item.addProperty("price", number.get("price").getAsString());
                item.addProperty("velocity", number.get("velocity").getAsString());
                item.addProperty("sms", number.get("sms").getAsInt());
                item.addProperty("calls", number.get("calls").getAsInt());
                item.addProperty("numberType", number.get("type").getAsString());
                numbers.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("numbers", numbers);
        data.addProperty("currency", catalogue.get("numbersCurrency").getAsString());
        return new Reply(reply(numbers.size() == 0, numbers.size() == 0 ? "There are no numbers of this kind left" : "", data));
    }

    private static Reply buyNumber(Customer c, Map<String, String> q) {
        String phone = digits(q.get("phone"));
        int serviceId = parseInt(q.get("serviceId"));
        JsonObject number = findNumber(phone, serviceId);
        if (number == null) {
            return fail("This number is not offered");
        }
        String owner = numberOwners.get(phone);
        if (c.login.equals(owner)) {
            JsonObject json = reply(false, "You have this number already", new JsonObject());
            json.addProperty("alreadyOwner", 1);
            return new Reply(json);
        }
        if (owner != null) {
            return fail("This number is taken");
        }
        double price = parseDouble(number.get("price").getAsString());
        if (c.balance < price) {
            return fail("Your balance is too low");
        }
        if (price > 0) {
            c.balance = round(c.balance - price);
            c.balanceChanged = true;
        }
        numberOwners.put(phone, c.login);
        JsonObject item = new JsonObject();
        item.addProperty("phone", phone);
        item.addProperty("status", 1);
        item.addProperty("sms", number.get("sms").getAsInt());
        item.addProperty("calls", number.get("calls").getAsInt());
        item.addProperty("dateBought", utcNow());
        item.addProperty("numberType", number.get("type").getAsString());
        item.addProperty("serviceId", serviceId);
        c.numbers.add(item);
        return ok(new JsonObject());
    }

    private static Reply numberHistory(Customer c, Map<String, String> q) {
        int serviceId = parseInt(q.get("serviceId"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject item : c.numbers) {
            if (item.get("serviceId").getAsInt() == serviceId) {
                mine.add(item);
            }
        }
        return new Reply(reply(false, "", newestFirst(mine)));
    }

    private static Reply cancelNumber(Customer c, Map<String, String> q) {
        String phone = digits(q.get("phone"));
        int serviceId = parseInt(q.get("serviceId"));
        for (JsonObject item : c.numbers) {
            if (item.get("phone").getAsString().equals(phone) && item.get("serviceId").getAsInt() == serviceId
                    && item.get("status").getAsInt() == 1) {
                item.addProperty("status", 0);
                numberOwners.remove(phone);
                return ok(new JsonObject());
            }
        }
        return fail("You do not have this number");
    }

    // ---- gift cards

    private static Reply giftCards(Map<String, String> q) {
        String iso = q.get("countryId") == null ? "" : q.get("countryId").toLowerCase(Locale.US);
        JsonObject entry = catalogue.getAsJsonObject("giftCards").getAsJsonObject(iso);
        if (entry == null) {
            return fail("There are no gift cards for this country");
        }
        return ok(offer(entry));
    }

    private static Reply buyGiftCard(Customer c, Map<String, String> q) {
        for (Map.Entry<String, JsonElement> country : catalogue.getAsJsonObject("giftCards").entrySet()) {
            JsonObject entry = country.getValue().getAsJsonObject();
            JsonObject brand = country.getKey().equalsIgnoreCase(q.get("countryId")) ? findNetwork(entry, q.get("networkId")) : null;
            JsonObject ticket = brand == null ? null : findTicket(brand, q.get("amount"));
            if (ticket == null) {
                continue;
            }
            double price = price(entry, ticket);
            if (c.balance < price) {
                return fail("Your balance is too low");
            }
            c.balance = round(c.balance - price);
            c.balanceChanged = true;
            String pin = newPin();
            JsonObject item = new JsonObject();
            item.addProperty("destination", c.login);
            item.addProperty("pin", pin);
            item.addProperty("dateCreate", now());
            item.addProperty("networkName", brand.get("name").getAsString());
            item.addProperty("isoCode", country.getKey());
            item.addProperty("amount", ticket.get("amount").getAsString());
            item.addProperty("currency", entry.get("destinationCurrency").getAsString());
            c.giftCards.add(item);
            JsonObject data = new JsonObject();
            data.addProperty("pin", pin);
            data.addProperty("instruction", entry.get("instruction").getAsString());
            return ok(data);
        }
        return fail("This gift card is not offered");
    }

    // ---- transfer

    private static Reply transfer(Customer c, Map<String, String> q) {
        String raw = q.get("destination") == null ? "" : q.get("destination").trim();
        String login = raw.contains("@") ? raw.toLowerCase(Locale.US) : destination(raw);
        Customer to = customers.get(login);
        if (to == null || to == c) {
            return fail("The recipient is not a customer");
        }
        double amount = parseDouble(q.get("amount") == null ? "" : q.get("amount").replace(",", ""));
        if (amount <= 0 || amount > c.balance) {
            return fail("Your balance is too low");
        }
        c.balance = round(c.balance - amount);
        c.balanceChanged = true;
        to.balance = round(to.balance + amount);
        to.balanceChanged = true;
        String currency = settings.getAsJsonObject("generalSettings").get("currencyIsoCode").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("destination", to.login);
        item.addProperty("amount", money(amount));
        item.addProperty("currency", currency);
        item.addProperty("dateCreate", utcNow());
        c.transfers.add(item);
        if ("1".equals(q.get("sendMessage"))) {
            String message = settings.getAsJsonObject("paymentGateways").getAsJsonObject("transferBalance").get("notificationMessage").getAsString();
            pushes.add(record("type", "transfer", "from", c.login, "to", to.login, "amount", money(amount), "message", message, "time", now()));
        }
        return ok(new JsonObject());
    }

    // ---- chat

    private static Integer chatUserId(String login) {
        for (QBUser user : QBServer.getUsers()) {
            if ((CHAT_PREFIX + login).equals(user.getLogin())) {
                return user.getId();
            }
        }
        return null;
    }

    private static Reply imUsers(Customer c, Map<String, String> q) {
        boolean all = "1".equals(q.get("getAll"));
        JsonArray array = new JsonArray();
        c.imUsersSent.clear();
        for (QBUser user : QBServer.getUsers()) {
            String login = user.getLogin();
            if (login == null || !login.startsWith(CHAT_PREFIX) || !customers.containsKey(login.substring(CHAT_PREFIX.length()))) {
                continue;
            }
            if (all || !c.imUsersConfirmed.contains(user.getId())) {
                JsonObject item = new JsonObject();
                item.addProperty("id", user.getId());
                item.addProperty("login", login.substring(CHAT_PREFIX.length()));
                item.addProperty("name", user.getFullName() != null ? user.getFullName() : login.substring(CHAT_PREFIX.length()));
                array.add(item);
                c.imUsersSent.add(user.getId());
            }
        }
        if (all) {
            c.imUsersConfirmed.addAll(c.imUsersSent);
        }
        return new Reply(reply(false, "", array));
    }

    private static Reply sendPush(Customer c, Map<String, String> q) {
        String to = "";
        for (QBUser user : QBServer.getUsers()) {
            if (String.valueOf(user.getId()).equals(q.get("destinationId")) && user.getLogin() != null
                    && user.getLogin().startsWith(CHAT_PREFIX)) {
                to = user.getLogin().substring(CHAT_PREFIX.length());
            }
        }
        pushes.add(record("type", "im", "from", c.login, "to", to, "destinationId", q.get("destinationId"),
                "shortText", q.get("shortText"), "dialogId", q.get("dialogId"), "time", now()));
        return ok(new JsonObject());
    }

    private static Reply sendSms(Customer c, Map<String, String> f) {
        String to = destination(f.get("destination"));
        Integer from = chatUserId(c.login);
        Integer toId = chatUserId(to);
        if (from == null) {
            return fail("You have no chat account");
        }
        if (to.isEmpty()) {
            return fail("Enter the number to send the SMS to");
        }
        if (toId == null) {
            // an SMS may go to any phone: its number gets a chat user, which holds the dialog's
            // other seat and gives the number back to the app (login "3_" + number)
            try {
                toId = QBServer.signUp(new QBUser(CHAT_PREFIX + to, newPin())).getId();
            } catch (QBResponseException e) {
                return fail(e.getMessage());
            }
        }
        String key = c.login + " " + to;
        QBChatDialog dialog = smsDialogs.get(key);
        if (dialog == null) {
            QBChatDialog request = new QBChatDialog();
            request.setName(to);
            request.setType(QBDialogType.GROUP);
            request.setOccupantsIds(new ArrayList<>(Arrays.asList(from, toId)));
            QBDialogCustomData customData = new QBDialogCustomData("DialogParam");
            customData.putBoolean("isSmsChat", true);
            request.setCustomData(customData);
            dialog = QBServer.createDialog(request, from);
            smsDialogs.put(key, dialog);
        }
        sms.add(record("from", c.login, "to", to, "message", f.get("message"), "dialogId", dialog.getDialogId(), "time", now()));
        JsonObject json = new JsonObject();
        json.addProperty("_id", dialog.getDialogId());
        json.addProperty("name", dialog.getName());
        json.addProperty("user_id", dialog.getUserId());
        json.addProperty("xmpp_room_jid", dialog.getRoomJid());
        JsonArray occupants = new JsonArray();
        for (Integer id : dialog.getOccupants()) {
            occupants.add(id);
        }
        json.add("occupants_ids", occupants);
        JsonObject data = new JsonObject();
        data.add("dialog", json);
        return ok(data);
    }

    // ------------------------------------------------------------------ pages and images

    private static Reply page(String name, Map<String, String> q) {
        JsonObject page = settings.getAsJsonObject("pages").getAsJsonObject(name);
        if (page == null) {
            return notFound();
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page.get("title").getAsString())).append("</title></head><body><h1>")
                .append(escape(page.get("title").getAsString())).append("</h1><p>")
                .append(escape(page.get("text").getAsString())).append("</p>");
        if (!q.isEmpty()) {
            html.append("<ul>");
            for (Map.Entry<String, String> e : q.entrySet()) {
                html.append("<li>").append(escape(e.getKey())).append(": ").append(escape(e.getValue())).append("</li>");
            }
            html.append("</ul>");
        }
        html.append("</body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply image(String file) throws IOException {
        JsonObject spec = file.endsWith(".png") ? settings.getAsJsonObject("images").getAsJsonObject(file.substring(0, file.length() - 4)) : null;
        if (spec == null) {
            return notFound();
        }
        String[] rgb = spec.get("color").getAsString().split(",");
        return new Reply(200, "image/png", png(spec.get("width").getAsInt(), spec.get("height").getAsInt(),
                Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
    }

    /** A PNG of one solid colour (8-bit RGB). */
    private static byte[] png(int width, int height, int r, int g, int b) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflate.write(0);
            for (int x = 0; x < width; x++) {
                deflate.write(r);
                deflate.write(g);
                deflate.write(b);
            }
        }
        deflate.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, String> record(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> item : list) {
            copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(item)));
        }
        return copy;
    }

    private static JsonArray list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item.deepCopy());
        }
        return array;
    }

    private static JsonArray newestFirst(List<JsonObject> items) {
        List<JsonObject> reversed = new ArrayList<>(items);
        Collections.reverse(reversed);
        return list(reversed);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** Local time, as the app writes and reads dates ("yyyy-MM-dd HH:mm:ss"). */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A date the app sent (its local time), in ms; 0 when there is none. The app puts it into the
     * URL unencoded, so the time after the space may not arrive: the day alone is read then.
     */
    private static long parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s.trim()).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return 0;
    }

    private static String newPin() {
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            pin.append(random.nextInt(10));
        }
        return pin.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
