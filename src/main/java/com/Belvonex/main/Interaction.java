/*
 * Talks to the app's server and keeps local state in step with it: rates, contact-based pricing,
 * the online status of contacts, balance and app settings. Most calls go through sendRequestA. It
 * runs an HttpURLConnection in an AsyncTask, restores cookies from SharedPreferences and sends
 * POST when parameters are given, GET otherwise; it then hands the parsed JSON to a
 * RequestListener on the main thread. A sendRequest variant uses the Volley queue instead. Replies
 * are parsed with Gson or org.json, saved through DBController and published into static fields of
 * Const, and several handlers chain further requests. A reply saying the caller is not authorized
 * triggers a login and a retry of the same call.
 */
package com.Belvonex.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.FNOnline;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.model.InterfaceProperty;
import com.Belvonex.main.model.RealmServSettings;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Interaction {

    /**
     * Built when the class loads, so the constructor's Volley queue needs FNApplication's context
     * to be ready by then; getInstance always returns this one object.
     */
    private static Interaction ourInstance = new Interaction();
    /**
     * Volley queue used only by sendRequest; sendRequestA does not go through it.
     */
    private final RequestQueue queue;
    /**
     * Response header read after a successful login to capture the session cookies.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Shared by all requests; sendRequestA fills it from the saved cookie string, sets its policy
     * and installs it as the process-wide default CookieHandler.
     */
    public static CookieManager msCookieManager = new CookieManager();


    public static Interaction getInstance() {
        return ourInstance;
    }

    private RequestListener skinListener;
    /**
     * Preference key for the local time of the last successful rate fetch, in getDate's format; it
     * is placed in the UPDATE_MAJOR_RATES URL and as dateUpdate in updateRates(boolean). It is
     * empty until the first fetch.
     */
    private final static String KEY_UPDATED_DATE = "lastRateUpdate";

    private Interaction() {
        queue = Volley.newRequestQueue(FNApplication.getAppContext());
    }

    /**
     * Offline, it rebuilds the balance fields from the preferences that loadBalance writes and
     * serves rates from the database. Online, it first refreshes the device contacts, then either
     * serves cached rates at once and refreshes them in the background, or falls back to loadRates
     * when the database has none. With a null listener, the offline branch leaves Const.rates
     * untouched and the cached branch skips updateRates.
     */
    public void loadData(final Context ctx, final RequestListener listener) {
        if (!Const.isConnectedNetwork()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            try {
                // Rounds the stored balance text to two decimals. The locale may print a
                // comma, so it is swapped for '.' before parsing. For example, "12.345" gives
                // "12,35" in some locales, which becomes 12.35.
                Const.balance = Double.parseDouble(String.format("%.02f", Float.parseFloat(pref.getString("Balance", "0"))).replace(",", "."));
                // Same rounding for free credits; if the first line throws, the catch skips this
                // one too.
                Const.freeBalance = Double.parseDouble(String.format("%.02f", Float.parseFloat(pref.getString("freeBalance", "0"))).replace(",", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The raw strings are kept as stored, with "" when nothing was saved yet.
            Const.balanceStr = pref.getString("Balance", "");
            Const.freeStr = pref.getString("freeBalance", "");

            if (listener != null) {
                Const.rates = DBController.getInstance().getRates();
                listener.onReceived(null);
            }
            return;
        } else {
            // The boolean result is passed to updateRates, where true adds both contact lists as
            // POST fields.
            boolean needUpdate = PhoneUtil.fetchContacts(ctx);
            try {
                Const.rates = DBController.getInstance().getRates();
                // Non-empty cache: the caller is released before the server refresh starts, and
                // updateRates replaces Const.rates later, when its reply arrives.
                if (Const.rates != null && Const.rates.size() > 0) {
                    Logger.d(this, "     RATES FROM LOCAL");
                    if (listener != null) {
                        listener.onReceived(null);
                        updateRates(ctx, needUpdate);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadRates(ctx, listener);
        }

    }

    /**
     * Incremental refresh: the last update date goes into the URL, and contacts are posted only
     * when needUpdate is true, which switches sendRequestA from GET to POST. A reply without error
     * merges the rates into the database, reloads Const.rates from it and advances the stored
     * date. An error reply shows its message and leaves the date as it is. A reply with no error
     * field throws JSONException and is only logged.
     */
    public void updateRates(final Context ctx, boolean needUpdate) {

        Logger.d(this, "     UPDATE RATES FROM SERVER");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        String localUpdatedDate = prefs.getString(KEY_UPDATED_DATE, "");
        String url = String.format(Const.UPDATE_MAJOR_RATES, Const.APP_ID, localUpdatedDate);

        HashMap<String, String> post = new HashMap<>();
        if (needUpdate) {
            post.put("internationalContacts", PhoneUtil.getInterNumbers());
            post.put("nationalContacts", PhoneUtil.getLocalNumbers());
        }

        getInstance().sendRequestA(false, url, post, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    if (jsonObject.getBoolean("error")) {
                        Const.showErrorDialog(ctx, jsonObject.getString("message"));
                    } else {
                        Gson gson = new Gson();
                        // data.rates is read as text and decoded into a list of FNRateItem.
                        ArrayList<FNRateItem> toUpdate = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), new TypeToken<List<FNRateItem>>() {
                        }.getType());
                        DBController.getInstance().updateRates(toUpdate);
                        Const.rates = DBController.getInstance().getRates();

                        prefs.edit().putString(KEY_UPDATED_DATE, getDate()).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Stores a two-level JSON object as settings rows. Every top-level key whose value is an
     * object becomes the class name, and each of its properties becomes one row; for example
     * {"a":{"b":"c"}} saves RealmServSettings("a", "b", "c"). Top-level keys with non-object
     * values are skipped. A JSONException inside one group stops that group, but the loop goes on
     * to the next key.
     */
    public void parseServices(JSONObject jsonObject) {

        Iterator<?> keysCls = jsonObject.keys();
        while (keysCls.hasNext()) {
            String key = (String) keysCls.next();

            try {

                if (jsonObject.get(key) instanceof JSONObject) {
                    String cls = key;
                    JSONObject valueProp = (JSONObject) jsonObject.get(key);
                    Iterator<?> keysPrp = ((JSONObject) jsonObject.get(key)).keys();
                    while (keysPrp.hasNext()) {
                        String property = (String) keysPrp.next();
                        String value = valueProp.getString(property);
                        Logger.d(FNskin.class, "     PARSED  " + cls + "  " + property + " = " + value);
                        DBController.getInstance().saveSetting(new RealmServSettings(cls, property, value));

                        // Loaded after each save only for the debug log below.
                        ArrayList<InterfaceProperty> skin = DBController.getInstance().loadSkin();
                        Logger.d(FNskin.class, " SERV SETT = " + skin);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Full load in two chained requests. The first fetches the major rates and posts the
     * international contacts only when they differ from the list saved after the last success; a
     * null post makes it a GET. On success the list becomes Const.rates and is saved with
     * saveRates, and the caller is notified with the reply. A second request then fetches the
     * GET_RATES list, posting the national contacts under the same rule, and merges it into the
     * database.
     */
    public void loadRates(final Context ctx, final RequestListener listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        Logger.d(this, "     RATES FROM SERVER");

        String url = String.format(Const.GET_MAJOR_RATES, Const.APP_ID);
        String old = PhoneUtil.getOldInterContact(ctx);
        String newInter = PhoneUtil.getInterNumbers();
        HashMap<String, String> post = null;
        // old is null before the first successful load, so the contacts are posted then.
        if (old == null || !old.equals(newInter)) {
            post = new HashMap<>();
            post.put("internationalContacts", newInter);
        }
        getInstance().sendRequestA(false, url, post, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    if (jsonObject.getBoolean("error")) {
                        Const.showErrorDialog(ctx, jsonObject.getString("message"));
                    } else {
                        // Saved only after a reply without error, so a failed or error reply keeps
                        // the old value and the contacts are posted again next time.
                        PhoneUtil.saveInterNumber(newInter, ctx);
                        Gson gson = new Gson();
                        Const.rates = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), new TypeToken<List<FNRateItem>>() {
                        }.getType());
                        DBController.getInstance().saveRates(Const.rates);

                        // The second request is chained only when a listener exists, so with a
                        // null listener only the major rates are loaded.
                        if (listener != null) {
                            listener.onReceived(jsonObject);
                            String url = String.format(Const.GET_RATES, Const.APP_ID);
                            String old = PhoneUtil.getOldLocalContact(ctx);
                            final String newLocal = PhoneUtil.getLocalNumbers();
                            HashMap<String, String> post = null;
                            if (old == null || !old.equals(newLocal)) {
                                post = new HashMap<>();
                                post.put("nationalContacts", PhoneUtil.getLocalNumbers());
                            }
                            getInstance().sendRequestA(false, url, post, new RequestListener() {
                                @Override
                                public void onReceived(JSONObject jsonObject) {
                                    Gson gson = new Gson();
                                    try {
                                        // This reply gets no error check: a missing data object
                                        // throws JSONException, and then nothing is saved, the
                                        // local contact list included.
                                        ArrayList<FNRateItem> rates = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), new TypeToken<List<FNRateItem>>() {
                                        }.getType());
                                        PhoneUtil.saveLocalNumber(newLocal, ctx);
                                        // tmp is read only to log the rates held before the merge.
                                        ArrayList<FNRateItem> tmp = DBController.getInstance().getRates();
                                        Logger.d(this, tmp.toString());
                                        DBController.getInstance().saveRates(rates);
                                        Const.rates = DBController.getInstance().getRates();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // The update date advances after the first reply, while the second request
                        // may still be pending.
                        prefs.edit().putString(KEY_UPDATED_DATE, getDate()).apply();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Rate refresh that checkOnline calls in this class. With isAll false the URL carries
     * dateUpdate from the last fetch; with true it does not. The reply's rates are merged, general
     * settings are parsed, Const.rates is reloaded and the tab screen is refreshed. Then the date
     * is stored and a confirmation request is sent. If the confirmation reply has error true, the
     * whole method runs again with the same isAll, and this repeats for as long as confirmations
     * come back with an error.
     */
    public void updateRates(final boolean isAll) {
        String url = String.format(Const.UPDATE_RATES, Const.APP_ID);
        if (!isAll) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            String localUpdatedDate = prefs.getString(KEY_UPDATED_DATE, "");
            url += "&dateUpdate=" + localUpdatedDate;
        }
        getInstance().sendRequestA(false, url, null, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Gson gson = new Gson();
                    ArrayList<FNRateItem> rates = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), new TypeToken<List<FNRateItem>>() {
                    }.getType());
                    DBController.getInstance().updateRates(rates);
                    // There is no error check here: a reply without data.generalSettings throws
                    // after the rates were merged, so Const.rates is not reloaded and the date is
                    // not saved.
                    Const.parseGeneralSettings(jsonObject.getJSONObject("data").getJSONObject("generalSettings"));

                    Const.rates = DBController.getInstance().getRates();
                    FNTabActivity.getInstance().updateData();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

                    prefs.edit().putString(KEY_UPDATED_DATE, getDate()).apply();

                    String url = String.format(Const.UPDATE_RATES_CONFITM, Const.APP_ID);
                    getInstance().sendRequestA(false, url, null, new RequestListener() {
                        @Override
                        public void onReceived(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getBoolean("error")) {
                                    updateRates(isAll);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Keeps the base behaviour of hiding progress.
            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
            }
        });
    }


    /**
     * 1 makes checkOnline apply the next reply as a full online list, 0 as a list of changes; the
     * value is also sent in the CHECK_ONLINE URL. It starts at 1 and drops to 0 after a reply has
     * been applied.
     */
    private int needUpdateOnline = 1;

    /**
     * Polls online status and server flags. Each reply is decoded into Const.currOnline and merged
     * into Const.onlineMap. Its flags then drive follow-up work: an app-update dialog that closes
     * the tab screen, a settings reload, a balance reload, and a rates refresh. For that refresh,
     * needUpdateRates "1" asks for changes since the last date and "2" asks for all rates. The
     * caller's listener gets the raw reply unless a change-only reply carried no changes.
     */
    public void checkOnline(final RequestListener requestListener) {
        String url = String.format(Const.CHECK_ONLINE, Const.APP_ID, needUpdateOnline);
        getInstance().sendRequestA(false, url, null, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {

                Gson gson = new Gson();
                boolean updateLisst = true;
                try {
                    try {
                        // An error reply resets the mode, so this same reply is applied as a full
                        // list below.
                        if (jsonObject.getBoolean("error")) {

                            needUpdateOnline = 1;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If parsing fails, needUpdateOnline stays as it was. The previous currOnline
                    // is then used below; on the very first call there is none, and the reply is
                    // dropped.
                    Const.currOnline = gson.fromJson(jsonObject.toString(), FNOnline.class);
                    if (needUpdateOnline == 1) {
                        applyAllOnline();
                    } else {
                        updateLisst = applyOnlineChanges();
                    }
                    // Reached only when decoding and applying succeeded; an exception above leaves
                    // the mode unchanged.
                    needUpdateOnline = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Const.currOnline == null) {
                    return;
                }

                if (Const.currOnline.getData().getNeedAppUpdate() == 1) {
                    // The dialog has an empty title and takes its text from the general property
                    // needAppUpdateText; confirming it finishes the tab activity.
                    String title = "";
                    String desc = DBController.getInstance().getGeneralProperty("needAppUpdateText");

                    Const.showDialog(FNTabActivity.getInstance(), title, desc, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FNTabActivity.getInstance().finish();
                        }
                    }, null);
                    FNTabActivity.getInstance().stopTimer();
                }

                if (Const.currOnline.getNeedUpdate() == 1) {
                    // Cleared first: if a later reply fails to decode, this same object is reused,
                    // and the reload must not run again for it.
                    Const.currOnline.setNeedUpdate(0);
                    getAppSettings(new RequestListener() {
                        @Override
                        public void onReceived(JSONObject jsonObject) {

                        }
                    });
                }

                if (Const.currOnline.getUpdateBalance() == 1) {
                    Const.currOnline.setGetBalance(0);
                    loadBalance();
                }


                // Full-list replies always notify; change-only replies notify only when
                // applyOnlineChanges found at least one online or offline entry.
                if (requestListener != null && updateLisst) {
                    requestListener.onReceived(jsonObject);
                }

                try {
                    if (jsonObject.has("needUpdateRates")) {
                        if (jsonObject.getString("needUpdateRates").equals("1")) {
                            Interaction.getInstance().updateRates(false);
                        } else if (jsonObject.getString("needUpdateRates").equals("2")) {
                            Interaction.getInstance().updateRates(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks each listed phone as online; entries in onlineMap for phones absent from the list keep
     * their previous value.
     */
    private void applyAllOnline() {
        for (int i = 0; i < Const.currOnline.getOnline().size(); i++) {
            FNOnline.OnlineItem it = Const.currOnline.getOnline().get(i);
            Const.onlineMap.put(it.getPhone(), true);
        }
    }

    /**
     * Applies a change list: listed online phones become true and listed offline phones false.
     * Returns whether either list had entries, e.g. 0 online and 2 offline gives true, and 0 and 0
     * gives false.
     */
    private boolean applyOnlineChanges() {
        for (int i = 0; i < Const.currOnline.getOnline().size(); i++) {
            FNOnline.OnlineItem it = Const.currOnline.getOnline().get(i);
            Const.onlineMap.put(it.getPhone(), true);
        }
        for (int i = 0; i < Const.currOnline.getOffline().size(); i++) {
            FNOnline.OnlineItem it = Const.currOnline.getOffline().get(i);
            Const.onlineMap.put(it.getPhone(), false);
        }
        return Const.currOnline.getOnline().size() != 0 || Const.currOnline.getOffline().size() != 0;
    }

    /**
     * Single slot: a later call replaces the previous listener. getAppSettings calls it with null
     * when interface settings or an appName arrive.
     */
    public void setSkinListener(RequestListener skinListener) {
        this.skinListener = skinListener;
    }

    private RequestListener settingsListener;

    /**
     * Single slot; getAppSettings calls it with null when service, general or customer settings
     * arrive.
     */
    public void setSettingsListener(RequestListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Callback for both request paths. onReceived gets the parsed JSON object. onError gets a
     * VolleyError from sendRequest, or null from sendRequestA when the connection, the status or
     * the reading failed. A reply that is not valid JSON reaches neither method. Overrides of
     * onError call super to keep the progress indicator hidden on failure.
     */
    public abstract static class RequestListener {
        public abstract void onReceived(JSONObject jsonObject);

        public void onError(VolleyError volleyError) {
            try {
                Const.hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Log tag shared by both request paths.
     */
    private final static Object TAG = "onJsonRelieved";

    /**
     * Volley GET without a body.
     */
    public void sendRequest(String url, RequestListener requestListener) {
        sendRequest(url, null, requestListener);
    }

    /**
     * Queues a Volley JsonObjectRequest with method GET, a 20000 ms timeout and the default retry
     * count and backoff. Volley delivers both callbacks on the main thread, and requestListener is
     * called without a null check, so it must not be null. If the error message contains
     * UnknownHostException, a connection-error dialog is also shown on Const.ctx before onError.
     */
    public void sendRequest(final String url, final JSONObject post, final RequestListener requestListener) {

        Logger.d(TAG, "request url: " + url);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, post, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Logger.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~|" + url + "|~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                Logger.i(TAG, "Response: " + response.toString());
                requestListener.onReceived(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "ERROR: " + error.toString());
                if (error.getMessage() != null && error.getMessage().contains("java.net.UnknownHostException")) {
                    Const.showErrorDialog(Const.ctx, Const.ctx.getString(R.string.connectionError));
                }
                requestListener.onError(error);
            }
        });
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        queue.add(jsObjRequest);
    }

    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Last cookie string read from preferences or built from a login reply; the worker thread
     * reads it to decide whether to send a Cookie header.
     */
    private String cookieStr = null;

    // http client
    private AsyncTask<Void, String, String> requestTask;
    /**
     * Set to the pending task when a Not authorized reply starts a login.
     */
    private AsyncTask<Void, String, String> tempRequest;


    /**
     * Default timeout of 50000 ms, used for both connecting and reading.
     */
    public void sendRequestA(final boolean isLogin, final String url, final HashMap<String, String> postParams, final RequestListener requestListener) {
        sendRequestA(isLogin, url, postParams, requestListener, 50000);
    }

    /**
     * Runs one HTTP call on an AsyncTask and reports the result on the main thread. If
     * Const.isConnectedNetwork2() is false, nothing is sent and no listener method is called. A
     * non-null postParams makes the call a POST with URL-encoded pairs as the body; null makes it
     * a plain GET.
     */
    public void sendRequestA(final boolean isLogin, final String url, final HashMap<String, String> postParams, final RequestListener requestListener, final int timeOut) {
        Logger.d(TAG, "request url: " + url);

        if (Const.isConnectedNetwork2()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            // With no saved cookie this is null, so split throws and the catch skips the whole
            // cookie setup, leaving the default handler and its policy as they were.
            cookieStr = prefs.getString("COOKIE", null);

            ArrayList<String> cookieList = new ArrayList<>();

            try {
                // Splits a value such as "a=1;b=2;" into "a=1" and "b=2", since split drops the
                // trailing empty entry. An entry without '=' throws at index 1, and the catch ends
                // the loop.
                String[] cookies = cookieStr.split(";");
                for (String cookie : cookies) {
                    String key = cookie.split("=")[0];
                    String value = cookie.split("=")[1];
                    HttpCookie mCookie = new HttpCookie(key, value);
                    mCookie.setDomain(Const.server);
                    mCookie.setPath("/");
                    mCookie.setVersion(0);
                    // Each cookie is stored under Const.server with path '/'.
                    Interaction.msCookieManager.getCookieStore().add(new URI(Const.server), mCookie);
                    Interaction.msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
                    cookieList.add(cookie);
                }
                // Login calls accept every cookie the server sets; all other calls accept none.
                if (isLogin) {
                    Interaction.msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                } else {
                    Interaction.msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
                }
                CookieHandler.setDefault(Interaction.msCookieManager);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // doInBackground runs on a worker thread, and onPostExecute runs on the main thread,
            // where every listener call happens.
            requestTask = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    HttpURLConnection c = null;
                    try {

                        URL u = new URL(url);

                        c = (HttpURLConnection) u.openConnection();

                        // Same as !isLogin && cookieStr != null. The header joins every cookie in
                        // the shared store with ';', using each HttpCookie's string form.
                        if ((isLogin || cookieStr == null) == false) {
                            c.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                        }

                        c.setUseCaches(false);
                        c.setAllowUserInteraction(false);
                        c.setConnectTimeout(timeOut);
                        c.setReadTimeout(timeOut);

                        Logger.a(TAG, " post: " + String.valueOf(postParams));
                        // Any non-null map, even an empty one, makes a POST. getOutputStream opens
                        // the connection itself, so connect() is needed only on the GET branch.
                        if (postParams != null) {
                            c.setRequestMethod("POST");

                            Logger.a(TAG, " post: " + String.valueOf(postParams));

                            c.setDoOutput(true);
                            OutputStream os = c.getOutputStream();

                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                            String pparams = getPostDataString(postParams);

                            Logger.d(TAG, "params " + pparams);

                            writer.write(pparams);
                            writer.flush();
                            writer.close();
                            os.close();
                        } else {
                            c.setRequestMethod("GET");
                            c.connect();
                        }
                        Logger.a(TAG, " connect ");
                        int status = c.getResponseCode();
                        Logger.a(TAG, " connect status " + status + " url " + url);

                        // Only 200 and 201 are read; every other status goes to default.
                        switch (status) {
                            case 200:
                            case 201:
                                // After a successful login, each Set-Cookie header is parsed,
                                // added to the shared store under the request URL and appended
                                // with ';' to the string saved as COOKIE, which later calls
                                // restore.
                                if (isLogin) {
                                    Map<String, List<String>> headerFields = c.getHeaderFields();
                                    List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);
                                    StringBuffer sb = new StringBuffer();
                                    if (cookiesHeader != null) {
                                        for (String cookie : cookiesHeader) {
                                            sb.append(HttpCookie.parse(cookie).get(0)).append(";");
                                            msCookieManager.getCookieStore().add(new URI(url), HttpCookie.parse(cookie).get(0));
                                        }
                                    }
                                    cookieStr = sb.toString();
                                    prefs.edit().putString("COOKIE", cookieStr).apply();

                                }

                                // The body is read line by line with the platform default charset,
                                // and each line gets a '\n'.
                                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line + "\n");
                                }

                                br.close();
                                c.disconnect();

                                return sb.toString();
                            default:
                                // A non-200/201 status returns null; onPostExecute reports it.
                                return null;
                        }

                    } catch (
                            IOException ex
                            )

                    {
                        // IO failures such as timeouts or refused connections are logged, then
                        // fall through to disconnect and a null result.
                        Logger.e(this.getClass().

                                        getName(),

                                ex

                        );
                    } catch (
                            Exception e
                            )

                    {
                        Logger.e(TAG, "Response Error: " + e);
                    }



                    // Reached only after an exception; the success path has already disconnected
                    // and returned.
                    if (c != null

                            )

                    {
                        try {
                            c.disconnect();
                        } catch (Exception ex) {
                            Logger.e(this.getClass().

                                            getName(),

                                    ex

                            );
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute
                (String s){
                // A null result means the request failed: the UI dialog, then the listener's
                // onError with a null error, both on the main thread.
                if (s == null){
                    try {
                        Const.showErrorDialog(Const.ctx, Const.ctx.getString(R.string.error));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (requestListener != null) {
                        requestListener.onError(null);
                    }
                }else {
                    try {

                        // A body that is not a JSON object throws JSONException, caught below, and
                        // then neither listener method is called.
                        JSONObject response = new JSONObject(s);

                        Logger.i(TAG, "Response: " + s);
                        // A reply without a message field throws here; the catch below lets it
                        // reach the listener as a normal reply.
                        try {
                            // A "Not authorized" message starts a login request. If that login
                            // returns error == false, the original call is sent again with the
                            // same arguments, and the listener gets that call's reply; otherwise
                            // it gets this unauthorized response.
                            if (response.getString("message").contains("Not authorized")) {
                                {
                                    tempRequest = requestTask;
                                    // The auth URL is filled with the app id, login, code and
                                    // deviceId. That call is sent with isLogin =
                                    // true, so it goes out without a Cookie header and stores the
                                    // cookies from the reply.
                                    String auth = String.format(Const.AUTH_USER, Const.APP_ID, Const.getLogin(), Const.getCode(), Const.getDeviceId());
                                    getInstance().sendRequestA(true, auth, null, new RequestListener() {
                                        @Override
                                        public void onReceived(JSONObject jsonObject) {

                                            try {
                                                if (!jsonObject.getBoolean("error")) {
                                                    // re-authorized: repeat the original request
                                                    try {
                                                        // If the repeated call is again answered with Not
                                                        // authorized, the same login-and-retry cycle starts
                                                        // over.
                                                        sendRequestA(isLogin, url, postParams, requestListener);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else if (requestListener != null) {
                                                    requestListener.onReceived(response);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                    // The normal delivery is skipped here, and the original
                                    // listener hears nothing if the login call itself fails.
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (requestListener != null) {
                            requestListener.onReceived(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            }

            ;
            // execute() uses AsyncTask's default serial executor, so these tasks run one at a time
            // in the order they were started.
            requestTask.execute();


        }

    }

    /**
     * Joins the entries as URL-encoded key=value pairs separated by '&'. For example,
     * {a=1, b=x y} becomes "a=1&b=x+y". HashMap gives no fixed order of pairs.
     */
    private String getPostDataString(HashMap<String, String> params) throws
            UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // String.valueOf turns a null value into the text "null" before encoding.
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss in the default locale, stored under KEY_UPDATED_DATE.
     */
    private String getDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Reload with no callback; checkOnline uses it.
     */
    public void loadBalance() {
        loadBalance(null);
    }

    /**
     * Reads data.balance and data.freeCredits as strings and publishes them in Const. It saves
     * them under the Balance and freeBalance keys that loadData reads when offline, refreshes the
     * account screen if it exists, and calls listener with null. Any other exception, a reply
     * without data included, skips the rest, so the listener is not called.
     */
    public void loadBalance(final RequestListener listener) {
        String url = String.format(Const.GET_BALANCE, Const.APP_ID);
        sendRequestA(false, url, null, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Const.balanceStr = jsonObject.getJSONObject("data").getString("balance");
                    Const.freeStr = jsonObject.getJSONObject("data").getString("freeCredits");

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
                    pref.edit().putString("Balance", Const.balanceStr).apply();
                    pref.edit().putString("freeBalance", Const.freeStr).apply();

                    // Kept separate so that a missing tab activity or a failing screen update does
                    // not stop the listener call.
                    try {
                        if (FNTabActivity.getInstance().accountFragment != null) {
                            FNTabActivity.getInstance().accountFragment.updateInterface();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onReceived(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches app settings. While PREF_IS_UPDATED is false, "&getAll=1" is appended; after that,
     * Const.updateSettings() runs first and no flag is added. Each section present under data is
     * parsed. Then settingsListener and skinListener are each called at most once with null, the
     * caller's listener gets the full reply, the success flag is stored and sendSaveSettings
     * follows.
     */
    public void getAppSettings(final RequestListener listener) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        boolean isUpdated = pref.getBoolean(Const.PREF_IS_UPDATED, false);
        String needUpdate = "";
        if (!isUpdated) {
            needUpdate = "&getAll=1";
        } else {
            Const.updateSettings();
        }
        final String url = String.format(Const.GET_APP_SETTINGS, Const.APP_ID, needUpdate);

        Logger.d("fono3", "request = " + url);
        getInstance().sendRequestA(false, url, null, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                // needRefresh collects reasons to notify settingsListener, and needUpdateInterface
                // reasons to notify skinListener.
                boolean needRefresh = false;

                boolean needUpdateInterface = false;

                GsonBuilder gsonBuilder = new GsonBuilder();
                final Gson gson = gsonBuilder.create();
                Logger.d("fono3", "request = " + url);
                try {

                    // Service settings are stored through parseServices, and the tab screen
                    // reloads its data at once.
                    if (jsonObject.getJSONObject("data").has("servicesSettings")) {
                        parseServices(jsonObject.getJSONObject("data").getJSONObject("servicesSettings"));
                        if (FNTabActivity.getInstance() != null) {
                            FNTabActivity.getInstance().updateData();
                        }
                        needRefresh = true;
                    }
                    if (jsonObject.getJSONObject("data").has("generalSettings")) {
                        Const.parseGeneralSettings(jsonObject.getJSONObject("data").getJSONObject("generalSettings"));

                        // An appName inside general settings also counts as an interface change.
                        if (jsonObject.getJSONObject("data").getJSONObject("generalSettings").has("appName")) {
                            needUpdateInterface = true;
                        }
                        if (settingsListener != null) {

                            needRefresh = true;
                        }
                    }

                    if (jsonObject.getJSONObject("data").has("paymentGateways")) {
                        // Payment gateways use the same two-level layout and the same storage as
                        // service settings.
                        parseServices(jsonObject.getJSONObject("data").getJSONObject("paymentGateways"));
                    }
                    if (jsonObject.getJSONObject("data").has("customerSettings")) {
                        Const.parseCustomerSettings(jsonObject.getJSONObject("data").getJSONObject("customerSettings"));
                        try {
                            // Each toggle is on only for the exact string "1". A null value
                            // throws, and the empty catch then skips the remaining toggles and the
                            // screen update, while parsing goes on.
                            Const.setEnableWifi(Const.customerSettings.getWifiCalls().equals("1"));
                            Const.setEnableCB(Const.customerSettings.getCallbackCalls().equals("1"));
                            Const.setEnableLocal(Const.customerSettings.getLocalCalls().equals("1"));
                            Const.setAutoTopup(Const.customerSettings.getAutoTopup().equals("1"));
                            if (FNTabActivity.getInstance().myAccFrag != null) {
                                FNTabActivity.getInstance().myAccFrag.updateSettings();
                            }
                        } catch (Exception exx2) {
                        }
                        if (settingsListener != null) {
                            needRefresh = true;
                        }

                    }

                    if (needRefresh && settingsListener != null) {
                        try {
                            settingsListener.onReceived(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonObject.getJSONObject("data").has("interfaceSettings")) {
                        FNskin.parseInterfaceSettings(jsonObject.getJSONObject("data").getJSONObject("interfaceSettings"));
                        needUpdateInterface = true;
                    }

                    if (needUpdateInterface && skinListener != null) {
                        try {
                            skinListener.onReceived(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onReceived(jsonObject);
                    }

                    Logger.d(this, "done");
                    // Set only after every section parsed, so a load that throws asks for all
                    // settings again next time.
                    pref.edit().putBoolean(Const.PREF_IS_UPDATED, true).apply();

                    // Runs after the caller's listener, so that listener runs again if the save
                    // reply asks for another load.
                    sendSaveSettings(listener);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * If clearDSD is "1", the database step runs and the flag is reset to "0" in memory only,
     * before the request. The save request is a GET with no body. A reply that has a needUpdate
     * key, whatever its value, starts getAppSettings again with the same listener, which ends with
     * another save request, so the cycle goes on while replies carry that key.
     */
    private void sendSaveSettings(final RequestListener listener) {
        if (Const.generalSettings.getClearDSD().equals("1")) {
            DBController.getInstance().clearDSD();
            Const.generalSettings.setClearDSD("0");
        }

        String url = String.format(Const.SAVE_SETTINGS, Const.APP_ID);
        getInstance().sendRequestA(false, url, null, new RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    if (jsonObject.has("needUpdate")) {
                        getAppSettings(listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
