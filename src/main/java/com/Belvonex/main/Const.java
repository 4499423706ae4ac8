/*
 * Keeps the app's shared state and helpers in static members: server URL templates, call-mode
 * codes, cached login data and feature switches backed by the default SharedPreferences, plus
 * dialog, hashing, connectivity, rate-lookup and sharing helpers. Most getters read a preference
 * once, cache it in a static field and return that cache afterwards, so each setter updates both
 * the field and the preference. Settings from the server arrive as JSON and are written key by key
 * through DBController. updateSettings then rebuilds generalSettings and customerSettings from the
 * stored values and asks the tab activity to refresh, and the feature checks read generalSettings,
 * so it must have run before them. The connectivity check combines the platform's network state
 * with a background request whose outcome sets a shared flag.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.CustomerSettings;
import com.Belvonex.main.model.FNCountry;
import com.Belvonex.main.model.FNOnline;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.model.GeneralProperty;
import com.Belvonex.main.model.GeneralSettings;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Const {

    /**
     * The base comes from the "server" system property when set. Every template below joins it
     * once, when the class is initialised, so assigning server later does not change any of them.
     */
    public static String server = System.getProperty("server", "http://backend.example");

    public static final String gPrefUrl = "http://prefs.example";

    public static final int APP_ID = 3;

    /**
     * Placeholders are filled in order with String.format. The bare %s right after appId has no
     * key of its own, so the caller must pass a whole key=value fragment there.
     */
    public static final String REG_CUSTOMER = server + "/api/app/registerCustomer?os=android&appId=%s&%s&pushId=%s&deviceId=%s&appVer=%s&lang=en&countryIso=%s&dimension=%s&deviceModel=%s";
    /**
     * Shorter registration form that carries only the app id, the same raw fragment and the app
     * version.
     */
    public static final String REG_CUSTOMER2 = server + "/api/app/registerCustomer?os=android&appId=%s&%s&appVer=%s&lang=en";
    public static final String VERIFY_CUSTOMER = server + "/api/app/verifyCustomer?mode=%s&appId=%s&phone=%s&dnid=%s";
    public static final String CHECK_CUSTOMER = server + "/api/app/checkCustomer?appId=%s&phone=%s";
    public static final String CHECK_CUSTOMER_EMAIL = server + "/api/app/verifyCustomerByEmail?appId=%s&email=%s&code=%s";
    public static final String AUTH_USER = server + "/api/app/authCustomer?appId=%s&login=%s&code=%s&deviceId=%s";
    /**
     * GET_MAJOR_RATES and GET_RATES expand to the same request; UPDATE_MAJOR_RATES differs only by
     * the extra dateUpdate parameter.
     */
    public static final String GET_MAJOR_RATES = server + "/api/app/getRatesByContacts?appId=%s";
    public static final String GET_RATES = server + "/api/app/getRatesByContacts?appId=%s";
    public static final String GET_COUNTRIES = server + "/api/app/getAvailableCountries?appId=%s";
    /**
     * The second %s is appended directly after the app id, so any extra parameter passed here must
     * begin with its own "&".
     */
    public static final String GET_APP_SETTINGS = server + "/api/app/getApplicationSettings?appId=%s%s";
    public static final String GET_RATE = server + "/api/app/getRateByNumber?appId=%s&destinationPhone=%s";
    public static final String UPDATE_MAJOR_RATES = server + "/api/app/getRatesByContacts?appId=%s&dateUpdate=%s";
    public static final String GET_DSD = server + "/api/app/getDsd?appId=%s&destinationPhone=%s";
    public static final String GET_BALANCE = server + "/api/app/getCustomerBalance?appId=%s";
    public static final String CHECK_ONLINE = server + "/api/app/imOnline?appId=%s&allOnline=%s";
    public static final String GET_SKIN = server + "/api/app/getApplicationInterfaceSettings?appId=%s&appVer=%s&deviceId=%s&deviceModel=%s&dimension=%s&os=android";
    public static final String SAVE_SETTINGS = server + "/api/app/applicationSettingsSaved?appId=%s";
    public static final String REG_CUSTOMER_AK = server + "/api/app/registerCustomerAccountKit?os=android&appId=%s&appVer=%s&lang=%s&countryIso=%s&dimension=%s&deviceModel=%s";
    public static final String UPDATE_SETTINGS = server + "/api/app/updateCustomerSettings?appId=%s&appVer=%s&lang=%s";
    public static final String MAKE_CALLBACK = server + "/api/app/makeCallback?appId=%s&destination=%s";
    public static final String CHECK_FOR_INTER = server + "/api/app/checkDestinationForInternationalTopup?appId=%s&destination=%s";
    public static final String LOAD_CARDS = server + "/api/app/getCustomerCreditCards?appId=%s";
    public static final String GET_RECENT_TOPUP = server + "/api/app/getRecentInternationalTopups?appId=%s";
    public static final String SEND_CREDIT = server + "/api/app/makeInternationalTopupWithExistingCard?appId=%s&cardEnding=%s&destination=%s&amount=%s&networkId=%s";
    public static final String WAKEUP_WIFI = server + "/api/app/wakeUpDestination?appId=%s&destination=%s";
    /**
     * CHECK_SAFECARD and PAY_SAFECARD call the same path; only the added amount parameter tells
     * the two requests apart.
     */
    public static final String CHECK_SAFECARD = server + "/api/app/paysafecardTopup?appId=%s&pin=%s";
    public static final String PAY_SAFECARD = server + "/api/app/paysafecardTopup?appId=%s&pin=%s&amount=%s";
    public static final String CHECK_VOUCHER = server + "/api/app/checkVoucher?appId=%s&pin=%s";
    public static final String PAY_VOUCHER = server + "/api/app/voucherTopup?appId=%s&pin=%s";
    /**
     * Same path as SEND_CREDIT, but a type parameter takes the place of cardEnding.
     */
    public static final String SEND_CREDIT_BALANCE = server + "/api/app/makeInternationalTopupWithExistingCard?appId=%s&type=%s&destination=%s&amount=%s&networkId=%s";
    public static final String LOAD_COUNTRIES = server + "/api/app/getCountriesForInternationalTopup?appId=%s";
    public static final String START_CALL = server + "/api/app/saveAppToAppCallLog?appId=%s&destination=%s&type=calling";
    public static final String START_ACCEPT = server + "/api/app/saveAppToAppCallLog?appId=%s&type=receive";
    public static final String GET_IM_USERS = server + "/api/app/getCustomerIMContacts?appId=%s";
    public static final String GET_IM_USERS_CONFIRM = server + "/api/app/confirmGetIMContacts?appId=%s";
    public static final String SEND_PUSH = server + "/api/app/sendPushToDestinationAboutMessage?appId=%s&destinationId=%s&shortText=%s&dialogId=%s";
    public static final String SEND_SMS = server + "/api/app/sendSMSInIM?appId=%s";
    public static final String UPDATE_RATES = server + "/api/app/getCustomerNewRates?appId=%s";
    public static final String UPDATE_RATES_CONFITM = server + "/api/app/confirmCustomerNewRates?appId=%s";
    public static final String GET_NUMBERS = server + "/api/app/getNumberForOrder?appId=%s&countryId=%s&type=%s&serviceId=%s";
    public static final String BUY_NUMBER = server + "/api/app/buyNumber?appId=%s&phone=%s&serviceId=%s";
    public static final String NUMBERS_HISTORY = server + "/api/app/getCustomerNumberHistory?appId=%s&serviceId=%s";
    public static final String NUMBERS_TYPES = server + "/api/app/getNumbersServiceInfo?appId=%s&numbersCategory=%s&serviceId=%s";
    public static final String CARDS_COUNTRIES = server + "/api/app/getCountriesForGiftCards?appId=%s";
    public static final String GET_CARDS = server + "/api/app/getGiftCardsByCountry?appId=%s&countryId=%s";
    public static final String BUY_CARD = server + "/api/app/buyGiftCard?appId=%s&networkId=%s&amount=%s&countryId=%s";
    public static final String GET_RECENT_CARDS = server + "/api/app/getRecentGiftCardsOrders?appId=%s";
    public static final String CANCEL_NUMBER = server + "/api/app/cancelNumber?appId=%s&phone=%s&serviceId=%s";
    public static final String SHARE_BALANCE = server + "/api/app/transferBalance?appId=%s&destination=%s&amount=%s&sendMessage=%s";
    public static final String SHARE_HISTORY = server + "/api/app/getTransferBalanceHistory?appId=%s";


    /**
     * Holds nothing but the server base itself.
     */
    public static final String CHECK_CONNECTION =  "" + server;

    /**
     * Key under which saveUser stores the MD5 hex of the code, never the plain value.
     */
    public static final String PREF_CODE = "fonoCode";

    private static final String PREF_LOGIN = "fonoLogin";

    public static final String PREF_IS_UPDATED = "isUpdated";

    private static final String PREF_CCODE = "country_code";

    private static final String PREF_CISO = "country_iso";

    public static final int CHECK_TRY_COUNT = 3;

    public static final int CHECK_TRY_DELAY = 3000;

    public static final String ERROR = "error";

    public static final long ONLINE_TIMER_UPDATE = 30000L;

    public static Context ctx;

    public static String appName = "Tu Talk";

    /**
     * Call-mode codes run from 100 to 105, each a distinct int.
     */
    public final static int CALLBACK_CALL_MODE = 102;

    public final static int LOCAL_CALL_MODE = 100;

    public final static int WIFI_CALL_MODE = 101;

    public final static int WIFI_CALL_MODE_ACCEPTED = 103;

    public final static int WIFI_CALL_MODE_MISSED = 104;

    public final static int WIFI_CALL_MODE_REJECTED = 105;

    public static String gPhoneNumer = null;

    public static String freeStr;

    /**
     * These three switches are tri-state: null means the preference has not been read yet, and the
     * first matching is... call loads it.
     */
    private static Boolean enableCB = null;

    private static Boolean enableLocal = null;

    private static Boolean enableWifi = null;

    private static String code = null;

    /**
     * Written only by the callbacks of checkServerConnection and read by isConnectedNetwork; it
     * starts false, so the network counts as good until a probe fails.
     */
    private static boolean badConnection;

    private static String login = null;

    private static String deviceId = null;

    public static String currentCountryIso;

    /**
     * The single progress dialog shared by showProgress and hideProgress.
     */
    public static Dialog gProgress;

    public static String pushID;

    public static double balance = 0;

    public static double freeBalance = 0;

    /**
     * Time in milliseconds of the last throttled server probe; starting at 0 means the first
     * connectivity check always probes.
     */
    private static long lastCheck = 0;

    public static String gPassword;

    public static final String SIP_REG_END = "regFinished";

    public static final String SIP_REG_ERROR = "sipRegError";

    public static final String SIP_PREFS = "SipPrefs";

    public static HashMap<String, Boolean> onlineMap = new HashMap<String, Boolean>();

    public static FNOnline currOnline;

    public static String gPublicUrl = "";
    public static String gUnit;
    public static String gVoice;

    public static int gFyber = 0;
    public static int gFlurry = 0;
    public static int gSupersonic;

    /**
     * Null until isEmail derives it from the login; once set it stays fixed, and saveUser does not
     * clear it.
     */
    private static Boolean email = null;

    public static Boolean autoTopup = null;

    public static String balanceStr;

    /**
     * Static holder for SIP addresses, each starting as an empty string.
     */
    public static class SIP{

        public static String ip = "";

        public static String tunel = "";

        public static String realm = "";

    }

    public static GeneralSettings generalSettings;

    public static CustomerSettings customerSettings;

    /**
     * Records the current getAppVer value, after which isAppVerrChange returns false until the
     * built-in version changes.
     */
    public static void saveAppVer() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        prefs.edit().putInt("AppVer", getAppVer()).apply();
    }

    /**
     * id must not be null, because putInt takes an int and a null Integer fails when unboxed.
     */
    public static void saveQUser(Integer id) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        prefs.edit().putInt("QBloxUserId", id).apply();
    }

    public static void saveSmsNumber(String sms) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        prefs.edit().putString("SMSNumber", sms).apply();
    }

    /**
     * Returns an empty string when no number was ever saved.
     */
    public static String getSmsNumber() {

        return PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getString("SMSNumber", "");
    }

    /**
     * Returns 0 when no id was ever saved.
     */
    public static int getQUserId() {

        return PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getInt("QBloxUserId", 0);
    }

    /**
     * A fresh install has no stored "AppVer", so it compares against 0: for example 266 != 0 gives
     * true until saveAppVer runs.
     */
    public static boolean isAppVerrChange() {

        int prefs_version = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getInt("AppVer", 0);

        return getAppVer() != prefs_version;
    }

    /**
     * Defaults to true when the key is absent; after the first read the cached field answers, and
     * only setAutoTopup changes it.
     */
    public static boolean isAutoTopup() {

        if(autoTopup == null){

             autoTopup = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getBoolean("autoTopup", true);
        }

        return autoTopup;
    }

    /**
     * The cache is updated first, so readers see the new value at once while apply writes the
     * preference in the background.
     */
    public static void setAutoTopup(boolean val) {

        autoTopup = val;

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        SharedPreferences.Editor pe = prefs1.edit();

        pe.putBoolean("autoTopup", val).apply();
    }

    /**
     * Returns false for an email login or when the server flag is exactly "0"; any other server
     * value falls through to the user preference, which defaults to true.
     */
    public static boolean isEnableCB() {

        if (isEmail() || generalSettings.getCallbackCalls().equals("0")) {

            return false;
        } else {

            // enabled by default
            if(enableCB == null) {
                enableCB = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getBoolean("enableCB", true);
            }

        }

        return enableCB;
    }

    /**
     * Stores only the user's choice; isEnableCB still returns false whenever the email or server
     * check applies, whatever is stored here.
     */
    public static void setEnableCB(boolean val) {

        enableCB = val;

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        SharedPreferences.Editor pe = prefs1.edit();

        pe.putBoolean("enableCB", val).apply();
    }

    /**
     * Same gating as isEnableCB, using the server's local-call flag and the "enableLocal"
     * preference.
     */
    public static boolean isEnableLocal() {

        if (isEmail() || generalSettings.getLocalCalls().equals("0")) {

            return false;
        } else {

            // enabled by default
            if(enableLocal == null) {
                enableLocal = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getBoolean("enableLocal", true);
            }
        }

        return enableLocal;
    }

    public static void setEnableLocal(boolean val) {

        enableLocal = val;

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        SharedPreferences.Editor pe = prefs1.edit();

        pe.putBoolean("enableLocal", val).apply();
    }

    /**
     * Unlike the callback and local checks, this one does not look at isEmail; only the server
     * flag "0" forces false.
     */
    public static boolean isEnableWifi() {

        boolean answer = false;

        if (generalSettings.getWifiCalls().equals("0")) {

            answer = false;
        } else {

            if(enableWifi == null) {
                enableWifi = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext()).getBoolean("enableWifi", true);
            }

            answer = enableWifi;
        }

        return answer;
    }

    /**
     * As with the other setters, the server flag can still override the stored choice.
     */
    public static void setEnableWifi(boolean val) {

        enableWifi = val;

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        SharedPreferences.Editor pe = prefs1.edit();

        pe.putBoolean("enableWifi", val).apply();
    }

    /**
     * Returns the number unchanged; no formatting is applied.
     */
    public static String formatNum(String num) {

        return num;
    }

    /**
     * The code is kept only as its MD5 hex. ccode must parse as an int, for example "44" is stored
     * as 44; a non-numeric value throws NumberFormatException after the static fields are already
     * changed but before apply, so nothing reaches the preferences.
     */
    public static void saveUser(String code, String login, String ciso, String ccode) {

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        SharedPreferences.Editor pe = prefs1.edit();

        Const.code = Const.makeMD5Digest(code);
        Const.login = login;

        pe.putString(PREF_CODE, Const.code);
        pe.putString(PREF_LOGIN, Const.login);
        pe.putString(PREF_CISO, ciso);
        pe.putInt(PREF_CCODE, Integer.parseInt(ccode));

        pe.apply();
    }

    /**
     * Returns the stored hash, or null when saveUser has never run.
     */
    public static String getCode() {

        if (code == null) {
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            code = prefs1.getString(PREF_CODE, null);
        }

        return code;
    }

    /**
     * Cached after the first read; null when no login has been saved.
     */
    public static String getLogin() {

        if (login == null) {
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            login = prefs1.getString(PREF_LOGIN, null);
        }

        return login;
    }

    /**
     * Reads the preference on every call and does not use the public currentCountryIso field; null
     * when unset.
     */
    public static String getCurrentCountryIso() {
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        return prefs1.getString(PREF_CISO, null);
    }

    /**
     * Returns -1 when no country code has been saved.
     */
    public static int getCurrentCountryCode() {
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        return prefs1.getInt(PREF_CCODE, -1);
    }

    /**
     * A login counts as email when it contains "@"; the answer is computed once and cached.
     */
    public static boolean isEmail() {

        if (email == null) {
            email = Const.getLogin().contains("@");
        }

        return email;
    }

    /**
     * Builds one "Label: value" line per item, each ending in a newline, with the login and
     * getAppVer as the last two.
     */
    public static String getSystemInfo() {

        StringBuilder builder = new StringBuilder();

        builder.append("Brand: ")
                .append(Build.BRAND).append("\n");

        builder.append("Device: ")
                .append(Build.DEVICE).append("\n");

        builder.append("Manufacturer: ")
                .append(Build.MANUFACTURER).append("\n");

        builder.append("Model: ")
                .append(Build.MODEL).append("\n");

        builder.append("Version: ")
                .append(Build.VERSION.RELEASE).append("\n");

        builder.append("Phone: ")
                .append(Const.getLogin()).append("\n");

        builder.append("Build: ")
                .append(Const.getAppVer()).append("\n");

        return builder.toString();
    }

    /**
     * OK dismisses the dialog and finishes the activity, while No only dismisses it; any exception
     * while building or showing the dialog is printed and ignored.
     */
    public static void showExitDialog(final FNTabActivity fnTabActivity) {

        try{
            Drawable dialogIcon = fnTabActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
            // SRC_IN replaces the icon's colours with the given opaque colour while keeping its
            // shape.
            dialogIcon.setColorFilter(Color.argb(0xff, 0xf0, 0xc8, 0x0a), PorterDuff.Mode.SRC_IN);

            new AlertDialog.Builder(fnTabActivity)
                    .setTitle(R.string.exitTitle)
                    .setMessage(R.string.exit)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            fnTabActivity.finish();
                        }

                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    })
                    .setIcon(dialogIcon)
                    .show();
        }catch(Exception ex){ex.printStackTrace();}

    }

    /**
     * Without a cancel listener the dialog shows only OK and is made non-cancelable, so back or an
     * outside tap cannot close it and OK is the only way out.
     */
    public static void showDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {

        try{
            Drawable dialogIcon = ctx.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
            dialogIcon.setColorFilter(Color.argb(0xff, 0xf0, 0xc8, 0x0a), PorterDuff.Mode.SRC_IN);

            AlertDialog.Builder ad = new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, ok)
                    .setIcon(dialogIcon);

            if(cancel != null){
                ad.setNegativeButton(android.R.string.no, cancel);
            }else{
                ad.setCancelable(false);
            }

            ad.show();

        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Does nothing while a progress dialog is already showing, which keeps it to one at a time; a
     * stored dialog that is no longer showing is replaced by a new one.
     */
    public static void showProgress(Context ctx) {

        if(gProgress == null || !gProgress.isShowing()) {
            gProgress = new Dialog(ctx, R.style.NewDialog);
            gProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gProgress.setContentView(R.layout.fragment_dialog);
            // Stretches the dialog window over the full screen in both directions.
            gProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            gProgress.setCancelable(true);
            gProgress.show();
        }
    }

    /**
     * Dismisses the last dialog created but keeps the reference, so the next showProgress sees it
     * is not showing and builds a new one.
     */
    public static void hideProgress() {

        try{

            Logger.d("adas","~~~~~~~~~~~~~~~~~~~~~~~~~~~~~   HIDE   ~~~~~~~~~~~~~~~~");
            if(gProgress != null){
                gProgress.dismiss();
            }
        }catch(Exception ex){
            Logger.e("Const", ex);
        }
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if MD5 is unavailable; a null input
     * throws. The bytes come from getBytes, which uses the platform default charset.
     */
    public static String makeMD5Digest(String stringToHash) {

        String digest = "";

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(stringToHash.getBytes());
            byte[] digest1 = m.digest();

            StringBuffer hexString = new StringBuffer();
            for (byte messageDigest : digest1) {
                // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints "ff"
                // rather than "ffffffff".
                String aDigest = Integer.toHexString(0xFF & messageDigest);
                // Pads single-digit bytes, so byte 10 gives "a" and then "0a", keeping every byte
                // at two characters.
                while (aDigest.length() < 2)
                    aDigest = "0" + aDigest;
                hexString.append(aDigest);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * The key is "m" followed by the current time in milliseconds plus a random value from 0 to
     * 1999998; for example time 1000 and random 5 give "m1005". Two calls can produce the same
     * key.
     */
    public static String getKey() {

        Random rand = new Random();
        int intKey2 = rand.nextInt(1999999);
        long lNow = System.currentTimeMillis();
        long intKey = lNow + intKey2;

        return "m" + intKey;
    }

    /**
     * Returns true only when mobile or Wi-Fi is connected and the last server probe did not fail.
     * The probe is asynchronous, so each answer reflects an earlier probe, never the one just
     * started.
     */
    public static boolean isConnectedNetwork() {

        boolean isConnected = false;
        ConnectivityManager conMgr = (ConnectivityManager) FNApplication.getAppContext().getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (conMgr == null) {
            isConnected = false;
        } else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {

            // Throttles routine probes to one every 5000 ms; for example with lastCheck 0 the
            // first call probes at once.
            if (System.currentTimeMillis() - lastCheck > 5000) {
                lastCheck = System.currentTimeMillis();
                checkServerConnection();
            }

            // After a failed probe every call starts another probe and returns false until one
            // succeeds and clears the flag.
            if (badConnection) {
                checkServerConnection();
                isConnected = false;
            } else {
                isConnected = true;
            }
        } else {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Same network test as isConnectedNetwork but with no server probe, so it has no side effects
     * and does not read badConnection.
     */
    public static boolean isConnectedNetwork2() {

        boolean isConnected = false;

        ConnectivityManager conMgr = (ConnectivityManager) FNApplication.getAppContext().getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (conMgr == null) {
            isConnected = false;
        } else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Uses the balance request as a reachability probe: any response clears badConnection and any
     * error sets it.
     */
    private static void checkServerConnection() {

        String url = String.format(GET_BALANCE, APP_ID);

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    badConnection = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                badConnection = true;
            }

        }, 800);
    }

    /**
     * Reads ANDROID_ID from secure settings once and caches it for the life of the process.
     */
    public static String getDeviceId() {

        if (deviceId == null) {
            deviceId = Settings.Secure.getString(FNApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    /**
     * Built-in version number; saveAppVer, isAppVerrChange and getSystemInfo all take it from
     * here.
     */
    public static int getAppVer() {
        return 266;
    }

    /**
     * FirebaseInstanceId.getToken returns null while no token has been generated yet, so callers
     * must handle null.
     */
    public static String getPushTockn() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Error dialog with the localized error title and the same tinted icon; OK only dismisses.
     */
    public static void showErrorDialog(Context ctx, String error) {

        try{
            Drawable dialogIcon = ctx.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
            dialogIcon.setColorFilter(Color.argb(0xff, 0xf0, 0xc8, 0x0a), PorterDuff.Mode.SRC_IN);

            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    })
                    .setIcon(dialogIcon)
                    .show();

        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Shows no icon: the drawable fetched here is never attached to the dialog.
     */
    public static void showMsgDialog(Context ctx, String title, String msg) {

        try{
            ctx.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

            new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    })
                    .show();

        }catch (Exception ex){ex.printStackTrace();}
    }


    /**
     * Shared data lists that stay null until loaded elsewhere; rates is the list that
     * getRateWithPrefix searches.
     */
    public static ArrayList<FNCountry> countries;

    public static ArrayList<FNRateItem> rates;

    public static ArrayList<FNRateItem> majorRates;

    public static HashMap<String, ServicesSettings> servicesSettings;

    /**
     * Strips "+", "-", spaces and parentheses, then tries prefixes of length 1 to 7 and keeps the
     * last hit, so the longest match wins. For example "+44 (20) 123" becomes "4420123"; if rates
     * hold "4" and "44", the result is the "44" item. A null num throws.
     */
    public static FNRateItem getRateItem(String num) {

        num = num.replace("+", "");
        num = num.replace("-", "");
        num = num.replace(" ", "");
        num = num.replace("(", "");
        num = num.replace(")", "");

        // The length check leaves the bare string "00" unchanged; only a longer number loses its
        // leading "00".
        if (num.length() > 2 && num.substring(0, 2).equals("00")) {
            num = num.substring(2, num.length());
        }

        FNRateItem mRateItem = null;

        int index = 1;

        // the longest matching prefix (up to 7 digits) wins
        while (index <= 7 && index <= num.length()) {

            FNRateItem temp = getRateWithPrefix(num.substring(0, index));

            if (temp != null) {

                mRateItem = temp;
            }

            index++;
        }

        return mRateItem;
    }


    /**
     * Linear scan with exact string equality. With duplicate prefixes the last entry in the list
     * wins, and null is returned when rates or prefix is null or nothing matches.
     */
    public static FNRateItem getRateWithPrefix(String prefix) {

        FNRateItem mRateItem = null;

        if (rates != null && prefix != null) {

            for (int i = 0; i < rates.size(); i++) {

                if (rates.get(i) != null && rates.get(i).getPrefix() != null && rates.get(i).getPrefix().equals(prefix)) {

                    mRateItem = rates.get(i);
                }
            }
        }

        return mRateItem;
    }


    private void saveRates() {

    }

    /**
     * Returns the screen width, height and density as WIDTHXHEIGHT:DENSITY, for example 100X200:3.0
     */
    public static String getScreenParams(Activity ctx) {

        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The density is printed as a float, so a 1080 by 1920 screen at 2.625 gives
        // "1080X1920:2.625".
        float density = ctx.getResources().getDisplayMetrics().density;

        return width + "X" + height + ":" + density;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it (case-sensitive),
     * then URL-encodes the name so it fits in a query string. For example "Acme" plus "X1" becomes
     * "Acme+X1", and model "Acme X1" on its own gives the same result.
     */
    public static String getDeviceName() {

        String deviceName = "";

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            try {
                deviceName = URLEncoder.encode(model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                deviceName = URLEncoder.encode(manufacturer + " " + model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return deviceName;
    }

    /**
     * Stores each top-level key under its own name, with org.json's getString turning non-string
     * values into text; a key whose value cannot be read is skipped. The load afterwards only
     * feeds the log, and updateSettings then rebuilds the settings objects.
     */
    public static void parseGeneralSettings(JSONObject jsonObject) {

        Iterator<?> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {

                String property = key;
                String val = jsonObject.getString(key);

                Logger.d(FNskin.class, "     PARSED  " + property + " = " + val);

                DBController.getInstance().saveSettings(new GeneralProperty(property, val));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<GeneralProperty> properties = DBController.getInstance().loadSettings();

        Logger.d(FNskin.class, " SETTINGS = " + properties);

        updateSettings();
    }

    /**
     * Same flow as parseGeneralSettings, except that each key is stored with a "c_" prefix so
     * customer values stay apart from general ones in the same store; for example "autoTopup" is
     * stored as "c_autoTopup".
     */
    public static void parseCustomerSettings(JSONObject jsonObject) {

        Iterator<?> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {

                String property = "c_" + key;
                String val = jsonObject.getString(key);

                Logger.d(FNskin.class, "     PARSED  " + property + " = " + val);

                DBController.getInstance().saveSettings(new GeneralProperty(property, val));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<GeneralProperty> properties = DBController.getInstance().loadSettings();

        Logger.d(FNskin.class, " SETTINGS = " + properties);

        updateSettings();
    }

    /**
     * Creates generalSettings on first use and then overwrites each field from the stored values
     * on every call. The stored key names differ from the setter names, for example "callBackCall"
     * feeds setCallbackCalls and "sipProxyIp" feeds setSipTunnelIP.
     */
    public static void updateSettings() {

        if (generalSettings == null) {
            generalSettings = new GeneralSettings();
        }

        generalSettings.setSipServerIP(DBController.getInstance().getGeneralProperty("sipIp"));

        generalSettings.setSipRealm(DBController.getInstance().getGeneralProperty("sipRealm"));

        generalSettings.setSipPort(DBController.getInstance().getGeneralProperty("sipPort"));


        generalSettings.setSipTunnelIP(DBController.getInstance().getGeneralProperty("sipProxyIp"));

        generalSettings.setSipTunnelPort(DBController.getInstance().getGeneralProperty("sipProxyPort"));

        generalSettings.setSipTunnelKey(DBController.getInstance().getGeneralProperty("sipKey"));

        generalSettings.setSipTunnelPrefix(DBController.getInstance().getGeneralProperty("sipPrefix"));


        generalSettings.setCurrencySymbol(DBController.getInstance().getGeneralProperty("currencySymbol"));

        generalSettings.setCurrencyIsoCode(DBController.getInstance().getGeneralProperty("currencyIsoCode"));

        generalSettings.setProtocol(DBController.getInstance().getGeneralProperty("sipPreCallProtocol"));

        generalSettings.setCallbackCalls(DBController.getInstance().getGeneralProperty("callBackCall"));

        generalSettings.setWifiCalls(DBController.getInstance().getGeneralProperty("wifiCall"));

        generalSettings.setLocalCalls(DBController.getInstance().getGeneralProperty("localCall"));

        generalSettings.setClearDSD(DBController.getInstance().getGeneralProperty("clearDSD"));

        generalSettings.setPaymentLink(DBController.getInstance().getGeneralProperty("paymentLink"));

        generalSettings.setClearDSD(DBController.getInstance().getGeneralProperty("clearDSD"));

        generalSettings.setToRealm(DBController.getInstance().getGeneralProperty("sipToRealm"));

        generalSettings.setAppName(DBController.getInstance().getGeneralProperty("appName"));


        // Copies ToRealm into the separate SIP_PREFS file, opened in multi-process mode, so code
        // outside this object can read it from there.
        SharedPreferences prefs1 = FNApplication.getAppContext().getSharedPreferences(SIP_PREFS, Context.MODE_MULTI_PROCESS);
        prefs1.edit().putString("ToRealm", generalSettings.getToRealm()).apply();

        // A missing or non-numeric "sipEncoding" makes parseInt throw; the exception is caught, so
        // the previous encoding value stays in place.
        try {

            generalSettings.setSipEncoding(Integer.parseInt(DBController.getInstance().getGeneralProperty("sipEncoding")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // An exception here stops the remaining customer setters, but values already assigned
        // stay, and general settings are not affected.
        try {

            if (customerSettings == null) {
                customerSettings = new CustomerSettings();
            }

            customerSettings.setCallbackCalls(DBController.getInstance().getCustomerProperty("callbackCalls"));

            customerSettings.setWifiCalls(DBController.getInstance().getCustomerProperty("wifiCalls"));

            customerSettings.setLocalCalls(DBController.getInstance().getCustomerProperty("localCalls"));

            customerSettings.setAutoTopup(DBController.getInstance().getCustomerProperty("autoTopup"));

            customerSettings.setSipUsername(DBController.getInstance().getCustomerProperty("sipUsername"));

            customerSettings.setReferId(DBController.getInstance().getCustomerProperty("referId"));

            customerSettings.setFreeCredits(DBController.getInstance().getCustomerProperty("freeCredits"));


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Refreshes the UI only when a tab activity instance exists, so settings can be parsed
        // before that activity has been created.
        if (FNTabActivity.getInstance() != null) {

            FNTabActivity.getInstance().updateData();
        }
    }

    /**
     * Decides by package presence alone: getPackageInfo succeeds for an installed package and
     * throws NameNotFoundException otherwise.
     */
    public static boolean isWhatsappInstalled(Context context) {

        boolean app_installed = false;

        try
        {
            PackageInfo info=context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }

    /**
     * Lists the activities that accept a plain-text ACTION_SEND and returns true as soon as one
     * class name contains the substring, case-sensitive; the extras do not affect matching, and an
     * empty list gives false.
     */
    public static boolean isFacebookInstalled(Context context){

        boolean installed = false;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "Facebook share");
        share.putExtra(Intent.EXTRA_TEXT, Const.gPublicUrl);
        share.setType("text/plain");

        Context app = context.getApplicationContext();
        PackageManager pack   = app.getPackageManager();
        List<ResolveInfo> list = pack.queryIntentActivities(share, 0);
        for(ResolveInfo resolveInfo : list)
        {
            boolean isFacebookAvailable = resolveInfo.activityInfo.name.contains("facebook");

            if(isFacebookAvailable)
            {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * Same search as isFacebookInstalled, matching on the substring "twitter" instead.
     */
    public static boolean isTwitterInstalled(Context context){

        boolean installed = false;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "Twitter share");
        share.putExtra(Intent.EXTRA_TEXT, Const.gPublicUrl);
        share.setType("text/plain");

        Context app = context.getApplicationContext();
        PackageManager pack   = app.getPackageManager();
        List<ResolveInfo> list = pack.queryIntentActivities(share, 0);
        for(ResolveInfo resolveInfo : list)
        {
            boolean isTwitterAvailable = resolveInfo.activityInfo.name.contains("twitter");

            if(isTwitterAvailable)
            {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * Targets each matching share activity directly and starts it, one startActivity per match,
     * and does nothing when none match. FLAG_ACTIVITY_NEW_TASK is needed because the context
     * passed in may not be an Activity.
     */
    public static void postToFacebook(Context context){

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "Facebook share");
        share.putExtra(Intent.EXTRA_TEXT, Const.gPublicUrl);

        share.setType("text/plain");

        PackageManager pack   = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = pack.queryIntentActivities(share, 0);
        for(ResolveInfo resolveInfo : list)
        {
            boolean isFacebookAvailable = resolveInfo.activityInfo.name.contains("facebook");

            if(isFacebookAvailable)
            {
                ActivityInfo a = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(a.applicationInfo.packageName, a.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                context.startActivity(share);
            }
        }
    }

    /**
     * The getPackageInfo call doubles as an installed check. On success it shows the package name
     * in a toast, limits the share to that package and opens a chooser; otherwise it shows a
     * not-installed toast.
     */
    public static void postToWhatsApp(Context context){

        PackageManager pm=context.getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);

            waIntent.setType("text/plain");
            //Check if package exists or not. If not then code
            //in catch block will be called
            PackageInfo info=pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

            String packageName = info.packageName;

            Toast.makeText(context, packageName, Toast.LENGTH_SHORT).show();

            waIntent.setPackage("com.whatsapp");

            String text = Const.gPublicUrl;

            waIntent.putExtra(Intent.EXTRA_TEXT, text);

            context.startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {

            Toast.makeText(context, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The share is limited to one package, and ActivityNotFoundException is swallowed, so nothing
     * visible happens when that app is absent.
     */
    public static void postToFacebookMessanger(Context context) {

        Intent intentShare = new Intent();
        intentShare.setAction(Intent.ACTION_SEND);
        intentShare.putExtra(Intent.EXTRA_TEXT, Const.gPublicUrl);
        intentShare.setType("text/plain");
        intentShare.setPackage("com.facebook.orca");
        try {
            context.startActivity(intentShare);
        } catch (ActivityNotFoundException ex) {

            //Messenger not installed
        }
    }



    /**
     * Copies gPublicUrl as plain text using the android.content ClipboardManager.setText call.
     */
    public static void saveToClipBoard() {

        ClipboardManager clipboard = (ClipboardManager) FNApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(Const.gPublicUrl);

    }

}
