package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in (see BackendServer): one customer as the server keeps it, known by
 * the login (the phone number's digits with the country code, or the e-mail address).
 */
class Customer {

    final String login;

    /** The secret handed out at sign-in; the app sends md5(md5(secret)) as its code. */
    String secret;

    String countryIso;
    int appVer;
    /** The push token that the app last sent. */
    String pushId;

    double balance;
    double freeCredits;

    /** callbackCalls, wifiCalls, localCalls, autoTopup, sipUsername, referId (freeCredits is added when sent). */
    final Map<String, String> settings = new LinkedHashMap<>();

    /** Settings sections changed since the app last fetched them (CHECK_ONLINE needUpdate). */
    final Set<String> pendingSettings = new LinkedHashSet<>();

    boolean balanceChanged;
    boolean ratesChanged;

    long lastSeen;

    /** Online state of the other customers as last reported to this one by CHECK_ONLINE. */
    final Map<String, Boolean> reportedOnline = new HashMap<>();

    final Set<String> interContacts = new LinkedHashSet<>();
    final Set<String> localContacts = new LinkedHashSet<>();

    /** Endings of the saved cards. */
    final List<String> cards = new ArrayList<>();

    /** Chat users already confirmed by GET_IM_USERS_CONFIRM, and the ones last sent. */
    final Set<Integer> imUsersConfirmed = new HashSet<>();
    final Set<Integer> imUsersSent = new HashSet<>();

    /** Direct numbers given out by GET_DSD, by destination. */
    final Map<String, String> dsds = new HashMap<>();

    final List<JsonObject> topups = new ArrayList<>();
    final List<JsonObject> giftCards = new ArrayList<>();
    final List<JsonObject> transfers = new ArrayList<>();
    final List<JsonObject> numbers = new ArrayList<>();

    Customer(String login) {
        this.login = login;
    }

    boolean isEmail() {
        return login.contains("@");
    }
}
