/*
 * Shows a pop-up that offers three ways to call a selected contact: a regular phone call, an
 * internet call and a callback. It also shows the contact's name, number, photo, local time, flag
 * and a rate for each mode. A caller first passes the contact to one of the setSelectedContact
 * overloads, which set the rate-lookup flags and run fillData to choose the visible buttons and
 * the rate. selfShow then fades in the host activity's overlay and, after a delay, calls show to
 * animate the buttons in. The click handlers check runtime permissions, then dial, start an
 * internet call or request a callback through the server, and record local and callback calls in
 * DBController's recent list.
 */
package com.Belvonex.main.frag;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Interaction.RequestListener;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.MainActivity;

public class CallModesFragment extends BaseFrag {
    /**
     * Set in onViewCreated and returned by getInstance, so it holds the fragment whose views were
     * bound most recently; it is null until a view has been created.
     */
    private static CallModesFragment thiz;
    /**
     * Set to true by the one-argument setSelectedContact and to false by the two-argument one;
     * nothing in this class reads it.
     */
    public static boolean isNeedDsd = false;
    private TextView contactCurrency, contactTime, contactName, contactPhone;
    protected ImageView contactFlag;
    private ImageView contactPhoto;
    private View callModeButtons;
    private View timeContainer;
    public View localCall, inetCall, callBack;
    private View close;
    /**
     * Current pop-up state kept by selfShow; a request for the state it already has is ignored.
     */
    public boolean isPopUpShown;
    /**
     * When no custom rate is given, fillData looks up a rate by phone number only if this is true.
     */
    private boolean isNeedSearch = true;
    protected TextView localRate, inetRate, callBackRate;
    private TextView localRateC, inetRateC, callBackRateC;
    /**
     * True for 700 ms after a show starts; during that time selfShow ignores every call, including
     * hide requests.
     */
    private boolean isShowing;
    private ContactItem selectedContact;
    /**
     * Rate displayed by refreshRates: the custom rate, a looked-up rate, or null for blank rate
     * fields.
     */
    protected FNRateItem rate;
    /**
     * Derived from the contact's raw phone with "+" prepended; when true, the local-call button is
     * hidden.
     */
    private boolean isLocal;
    /**
     * Rate supplied together with the contact; each call mode stores it through
     * DBController.addRate before placing its call.
     */
    private FNRateItem customRate;

    public CallModesFragment() {
    }


    public static CallModesFragment newInstance() {
        return new CallModesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_callmodes, container, false);
    }

    /**
     * Returns the fragment that last ran onViewCreated, which may be a CallModesFragmentChat, or
     * null before any view exists.
     */
    public static CallModesFragment getInstance() {
        return thiz;
    }


    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Registered here rather than in the constructor, so getInstance only hands out a fragment
        // whose view fields are bound.
        thiz = this;
        localCall = v.findViewById(R.id.localCallBtn);
        inetCall = v.findViewById(R.id.inetCallBtn);
        callBack = v.findViewById(R.id.backCallBtn);
        timeContainer = v.findViewById(R.id.timeContainer);
        close = v.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    selfHide();
                }
            });
        }
        callModeButtons = v.findViewById(R.id.callModeButtons);
        // Pressed state: darken the button texts while the finger stays inside the button
        OnTouchListener onTouch = new OnTouchListener() {
            // Button bounds in parent coordinates, captured at ACTION_DOWN and used by later MOVE
            // events from the same touch.
            Rect rect;

            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onDown(view);
                    rect = new Rect(view.getLeft(), view.getTop(),
                            view.getRight(), view.getBottom());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onUp(view);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Event coordinates are relative to the button, so the view's left and top are
                    // added to compare them with the parent-space rect. Example: a button at left
                    // 100, top 200, right 300, bottom 260, touched at x 250, y 30, maps to (350,
                    // 230), which is outside the rect, so the colour is restored.
                    if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        onUp(view);
                    }
                }
                // Returning false leaves the event unconsumed, so the click listeners below still
                // fire.
                return false;
            }
        };

        localCall.setOnTouchListener(onTouch);
        inetCall.setOnTouchListener(onTouch);
        callBack.setOnTouchListener(onTouch);

        localCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // Both CALL_PHONE and location must be granted. Otherwise the request, which
                    // also includes WRITE_CONTACTS, goes out with code 100, and this tap returns
                    // without dialing.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                        return;
                    }
                }
                // The overlay is shown before any branch; the paths that dial without a server
                // response (direct DSD dial, access-number dial) hide it once they dial.
                FNTabActivity.getInstance().localOverlay.setVisibility(View.VISIBLE);
                // The custom rate is saved before dialing so it is stored even on the paths that
                // return early.
                if (customRate != null) {
                    DBController.getInstance().addRate(customRate);
                }
                // DSD lookup order: the contact's own DSD first, then a recent entry for the same
                // phone that has one, as stored by the "dsd" branch further down.
                String dsd = null;
                if ((selectedContact.getDSD() != null) && (!selectedContact.getDSD().isEmpty())) {
                    dsd = selectedContact.getDSD();
                } else {
                    final ContactItem recent = DBController.getInstance().getRecentWithDSD(selectedContact.getPhone());
                    if (recent != null && recent.getDSD() != null && !recent.getDSD().isEmpty()) {
                        dsd = recent.getDSD();
                    }
                }
                // A known DSD is dialed directly, with no server request and no network check.
                if (dsd != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PhoneUtil.checkPlus(dsd)));
                    startActivity(intent);
                    FNTabActivity.getInstance().localOverlay.setVisibility(View.GONE);
                    clearDialpadNumber();
                    DBController.getInstance().addToRecent(selectedContact, false, Const.LOCAL_CALL_MODE);
                } else {
                    // GET_DSD is filled with the app id and the raw phone prefixed by "+", e.g. "+" +
                    // "4915112345678".
                    String url = String.format(Const.GET_DSD, Const.APP_ID, "+" + selectedContact.getRawPhone());
                    // On the server path the pop-up closes at once, while the overlay shown above
                    // stays up until the response arrives.
                    selfHide();
                    if (!Const.isConnectedNetwork()) {
                        // Offline: dial through the access number instead
                        try {
                            String accessNumber = DBController.getInstance().getGeneralProperty("accessNumber");
                            if (accessNumber != null && !accessNumber.isEmpty()) {
                                // The commas in a tel URI are dialer pauses, so after the access
                                // number connects the dialer sends 1 and then the contact's raw
                                // phone.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PhoneUtil.checkPlus(accessNumber) + ",1," + selectedContact.getRawPhone()));
                                startActivity(intent);
                                FNTabActivity.getInstance().localOverlay.setVisibility(View.GONE);
                                clearDialpadNumber();
                                DBController.getInstance().addToRecent(selectedContact, false, Const.LOCAL_CALL_MODE);
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when the access number is null or empty, or when the attempt
                        // above threw.
                        FNTabActivity.getInstance().localOverlay.setVisibility(View.GONE);
                        Const.showErrorDialog(getActivity(), getString(R.string.noAccessNumber));
                        return;
                    }
                    Interaction.getInstance().sendRequestA(false, url, null, new RequestListener() {

                        @Override
                        public void onReceived(JSONObject jsonObject) {
                            try {
                                // The overlay is hidden first, so it goes away on both the error
                                // and the success branch.
                                FNTabActivity.getInstance().localOverlay.setVisibility(View.GONE);
                                if (jsonObject.getBoolean("error")) {
                                    Const.showErrorDialog(getActivity(), jsonObject.getString("message"));
                                } else {
                                    // The number to dial is read from data.did.number in the
                                    // response.
                                    String didNum = jsonObject.getJSONObject("data").getJSONObject("did").getString("number");
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PhoneUtil.checkPlus(didNum)));
                                    startActivity(intent);
                                    // Only a number of type "dsd" is stored with the recent entry
                                    // for reuse by the DSD lookup above. Any other number instead
                                    // goes into a device contact under the app name.
                                    if (jsonObject.getJSONObject("data").getJSONObject("did").getString("type").equals("dsd")) {
                                        DBController.getInstance().addToRecent(selectedContact, false, Const.LOCAL_CALL_MODE, didNum);
                                    } else {
                                        DBController.getInstance().addToRecent(selectedContact, false, Const.LOCAL_CALL_MODE);
                                        PhoneUtil.updateContact(getActivity(), Const.appName, didNum);
                                    }
                                    FNTabActivity.getInstance().recentFragment.updateRecent();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        inetCall.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // Internet calls need only RECORD_AUDIO; without it this tap requests it and
                    // returns.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                        return;
                    }
                }
                // The pop-up closes before the connectivity check, so the error dialog appears
                // with the pop-up already hidden.
                selfHide();
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                } else {
                    if (customRate != null) {
                        DBController.getInstance().addRate(customRate);
                    }
                    // Disabled to block repeated taps; fillData re-enables it the next time a
                    // contact is set.
                    inetCall.setEnabled(false);
                    // The wake-up request is sent without waiting, and its response is ignored;
                    // the call screen opens immediately afterwards.
                    String url = String.format(Const.WAKEUP_WIFI, Const.APP_ID, selectedContact.getRawPhone());
                    Interaction.getInstance().sendRequestA(false, url, null, new RequestListener() {

                        @Override
                        public void onReceived(JSONObject jsonObject) {
                        }
                    });
                    FNTabActivity.getInstance().pushReceived = true;
                    // The contact reaches the call screen through a static field, while the raw
                    // phone also goes into the intent extra below.
                    CallActivity.currentContact = selectedContact;
                    if (FNTabActivity.getInstance().recentFragment != null) {
                        FNTabActivity.getInstance().recentFragment.updateRecent();
                    }
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    i.putExtra("phoneNumber", selectedContact.getRawPhone());
                    // Set before startActivity so that the value is already in place when
                    // MainActivity starts.
                    MainActivity.showLoad = true;
                    getActivity().startActivity(i);
                    clearDialpadNumber();
                }
            }
        });
        callBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Callback needs no runtime permission check, because nothing is dialed on the
                // device.
                selfHide();
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                } else {
                    if (customRate != null) {
                        DBController.getInstance().addRate(customRate);
                    }
                    String url = String.format(Const.MAKE_CALLBACK, Const.APP_ID, "+" + selectedContact.getRawPhone());
                    // The callback overlay is made visible before the request is sent.
                    FNTabActivity.getInstance().cbOverlay.setVisibility(View.VISIBLE);
                    Interaction.getInstance().sendRequestA(false, url, null, new RequestListener() {
                        public void onReceived(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getBoolean("error")) {
                                    Const.showErrorDialog(getActivity(), jsonObject.getString("message"));
                                } else {
                                    // Callback entries get their own call mode; local calls
                                    // above use LOCAL_CALL_MODE.
                                    DBController.getInstance().addToRecent(selectedContact, false, Const.CALLBACK_CALL_MODE);
                                    FNTabActivity.getInstance().recentFragment.updateRecent();
                                    Logger.d(CallModesFragment.this, "onCallback" + jsonObject.toString());
                                    clearDialpadNumber();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    );
                }
            }
        });
        contactName = (TextView) v.findViewById(R.id.contactName);
        contactPhone = (TextView) v.findViewById(R.id.contactPhone);
        contactTime = (TextView) v.findViewById(R.id.contactTime);
        contactCurrency = (TextView) v.findViewById(R.id.contactCurrency);
        contactFlag = (ImageView) v.findViewById(R.id.contactCountryFlag);
        contactPhoto = (ImageView) v.findViewById(R.id.contactPhoto);
        localRate = (TextView) v.findViewById(R.id.localCallRate);
        inetRate = (TextView) v.findViewById(R.id.inetCallRate);
        callBackRate = (TextView) v.findViewById(R.id.backCallRate);
        localRateC = (TextView) v.findViewById(R.id.localCallRateC);
        inetRateC = (TextView) v.findViewById(R.id.inetCallRateC);
        callBackRateC = (TextView) v.findViewById(R.id.backCallRateC);
        // The rate texts start blank until a contact is set and fillData fills them.
        callBackRate.setText("");
        inetRate.setText("");
        localRate.setText("");
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Darkens the direct TextView children of a call-mode button. The button view must be a
     * RelativeLayout, otherwise the cast throws ClassCastException.
     */
    private void onDown(View v) {
        RelativeLayout parentLayout = (RelativeLayout) v;
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.DKGRAY);
            }
        }
    }

    /**
     * Restores the skin's call-mode text colour on the same direct TextView children that onDown
     * darkened.
     */
    private void onUp(View v) {
        RelativeLayout parentLayout = (RelativeLayout) v;
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(FNskin.callmodeTextColor);
            }
        }
    }

    /**
     * The contact comes without a rate, so the custom rate is cleared and fillData looks up a rate
     * from the phone number.
     */
    public void setSelectedContact(ContactItem contact) {
        selectedContact = contact;
        customRate = null;
        isLocal = PhoneUtil.isLocal("+" + contact.getRawPhone());
        isNeedDsd = true;
        isNeedSearch = true;
        fillData();
    }

    /**
     * The caller's rate is used as given. Because lookup is turned off, a null fnRate makes
     * fillData set rate to null and the rate fields go blank.
     */
    public void setSelectedContact(ContactItem contact, FNRateItem fnRate) {
        selectedContact = contact;
        customRate = fnRate;
        isNeedSearch = false;
        isNeedDsd = false;
        isLocal = PhoneUtil.isLocal("+" + contact.getRawPhone());
        fillData();
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Visibility rules are applied in order: feature flags first, then the email-login rule, then
     * the local-number rule. The last two can only hide buttons, never show them.
     */
    private void fillData() {
        inetCall.setEnabled(true);
        if (!Const.isEnableCB()) {
            callBack.setVisibility(View.GONE);
        } else {
            callBack.setVisibility(View.VISIBLE);
        }
        if (!Const.isEnableLocal()) {
            localCall.setVisibility(View.GONE);
        } else {
            localCall.setVisibility(View.VISIBLE);
        }
        if (!Const.isEnableWifi()) {
            inetCall.setVisibility(View.GONE);
        } else {
            inetCall.setVisibility(View.VISIBLE);
        }
        // A login containing "@" counts as an email account, which leaves only the internet-call
        // button, and only if Wi-Fi calling is enabled.
        boolean isMail = Const.getLogin().contains("@");
        if (isMail) {
            localCall.setVisibility(View.GONE);
            callBack.setVisibility(View.GONE);
        }
        if (isLocal) {
            localCall.setVisibility(View.GONE);
        }
        contactName.setText(selectedContact.getName());
        contactPhone.setText(selectedContact.getPhone());
        // Device time is set first and replaced by the country's local time when an ISO code is
        // present; if that lookup throws, the device time stays.
        contactTime.setText(DateFormat.format("HH:mm", new Date()));
        if (selectedContact.getCountryIso() != null
                && !selectedContact.getCountryIso().isEmpty()) {
            try {
                contactTime.setText(PhoneUtil.getLocalTimeOfCountry(selectedContact.getCountryIso()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (selectedContact.getImage() != null
                && !selectedContact.getImage().toString().isEmpty()) {
            contactPhoto.setImageURI(selectedContact.getImage());
        } else {
            contactPhoto.setImageResource(R.drawable.user);
        }
        try {
            // A non-null ISO code, even an empty one, is passed to getFlag; any failure is only
            // logged.
            if (selectedContact.getCountryIso() != null) {
                contactFlag.setVisibility(View.VISIBLE);
                contactFlag.setImageResource(PhoneUtil.getFlag(selectedContact.getCountryIso()));
            } else {
                contactFlag.setBackground(null);
                contactFlag.setImageDrawable(null);
                contactFlag.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Logger.e(this, e);
        }
        if (selectedContact != null) {
            // Rate choice: a custom rate wins; otherwise the rate is looked up when isNeedSearch
            // is true, and left null when it is false.
            if (customRate != null) {
                rate = customRate;
            } else if (isNeedSearch) {
                rate = Const.getRateItem(selectedContact.getRawPhone());
            } else {
                rate = null;
            }
            refreshRates();
        }
    }

    /**
     * Only flags the recent fragment to clear its number. Any exception, such as a missing
     * activity or fragment, is swallowed.
     */
    private void clearDialpadNumber() {
        try {
            FNTabActivity.getInstance().recentFragment.needClear = true;
        } catch (Exception e) {
        }
    }

    /**
     * Closes the pop-up through the tab activity; CallModesFragmentChat overrides this to close it
     * through the chat screen instead.
     */
    public void selfHide() {
        FNTabActivity.getInstance().showCallModes(false);
    }

    public void show() {
        // The close button stays hidden while the entry animations run and reappears after 400 ms.
        close.setVisibility(View.INVISIBLE);
        int start = 0;
        // Each enabled button starts 50 ms after the previous one. Example: with all three shown,
        // the offsets are 0, 50 and 100 ms; without the local button, internet starts at 0 and
        // callback at 50.
        if (Const.isEnableLocal() && !isLocal()) {
            Animation lca = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);

            localCall.startAnimation(lca);

            start = start + 50;
        }
        if (Const.isEnableWifi()) {
            Animation ca = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.bottom_up);
            ca.setStartOffset(start);
            start = start + 50;
            inetCall.startAnimation(ca);
        }
        if (Const.isEnableCB()) {
            Animation bca = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.bottom_up);
            bca.setStartOffset(start);
            start = start + 50;
            callBack.startAnimation(bca);
        }
        contactName.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_in));
        contactPhone.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_in));
        contactPhoto.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_in));
        timeContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_in));
        // With no ISO code the flag is cleared here instead of being animated.
        if (selectedContact.getCountryIso() != null) {
            contactFlag.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.zoom_in));
        } else {
            contactFlag.setVisibility(View.INVISIBLE);
            contactFlag.setBackground(null);
            contactFlag.setImageDrawable(null);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, 400);
    }

    /**
     * Each rate string is parsed as a float: zero shows the "free" text in red and hides the
     * currency label, and any other value is shown as given, followed by the currency symbol.
     * Example: "0.00" shows free, "0.05" shows 0.05 with the symbol. A non-numeric string throws
     * NumberFormatException.
     */
    public void refreshRates() {
        if (rate != null) {
            if (Float.parseFloat(rate.getLocalRate()) == 0.0) {
                localRate.setTextColor(Color.RED);
                localRate.setText(R.string.free);
                localRateC.setVisibility(View.GONE);
            } else {
                localRate.setTextColor(FNskin.callmodeTextColor);
                localRate.setText(rate.getLocalRate());
                localRateC.setText(Const.generalSettings.getCurrencySymbol());
                localRateC.setVisibility(View.VISIBLE);
            }
            if (Float.parseFloat(rate.getInetRate()) == 0.0) {
                inetRate.setTextColor(Color.RED);
                inetRate.setText(R.string.free);
                inetRateC.setVisibility(View.GONE);
            } else {
                inetRate.setTextColor(FNskin.callmodeTextColor);
                inetRate.setText(rate.getInetRate());
                inetRateC.setText(Const.generalSettings.getCurrencySymbol());
                inetRateC.setVisibility(View.VISIBLE);
            }
            if (Float.parseFloat(rate.getCbRate()) == 0.0) {
                callBackRate.setTextColor(Color.RED);
                callBackRate.setText(R.string.free);
                callBackRateC.setVisibility(View.GONE);
            } else {
                callBackRate.setTextColor(FNskin.callmodeTextColor);
                callBackRate.setText(rate.getCbRate());
                callBackRateC.setText(Const.generalSettings.getCurrencySymbol());
                callBackRateC.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a rate, every rate field is blanked and the flag is hidden, even when
            // fillData has just shown it.
            contactFlag.setVisibility(View.INVISIBLE);
            contactFlag.setBackground(null);
            contactFlag.setImageDrawable(null);
            callBackRate.setText("");
            callBackRateC.setText("");
            inetRate.setText("");
            inetRateC.setText("");
            localRate.setText("");
            localRateC.setText("");
        }
    }

    /**
     * Applies the same zero-is-free and blank-when-null rules as refreshRates to the same fields.
     */
    protected void fillRates() {
        if (rate != null) {
            if (Float.parseFloat(rate.getLocalRate()) == 0.0) {
                localRate.setTextColor(Color.RED);
                localRate.setText(R.string.free);
                localRateC.setVisibility(View.GONE);
            } else {
                localRate.setTextColor(FNskin.callmodeTextColor);
                localRate.setText(rate.getLocalRate());
                localRateC.setText(Const.generalSettings.getCurrencySymbol());
                localRateC.setVisibility(View.VISIBLE);
            }
            if (Float.parseFloat(rate.getInetRate()) == 0.0) {
                inetRate.setTextColor(Color.RED);
                inetRate.setText(R.string.free);
                inetRateC.setVisibility(View.GONE);
            } else {
                inetRate.setTextColor(FNskin.callmodeTextColor);
                inetRate.setText(rate.getInetRate());
                inetRateC.setText(Const.generalSettings.getCurrencySymbol());
                inetRateC.setVisibility(View.VISIBLE);
            }
            if (Float.parseFloat(rate.getCbRate()) == 0.0) {
                callBackRate.setTextColor(Color.RED);
                callBackRate.setText(R.string.free);
                callBackRateC.setVisibility(View.GONE);
            } else {
                callBackRate.setTextColor(FNskin.callmodeTextColor);
                callBackRate.setText(rate.getCbRate());
                callBackRateC.setText(Const.generalSettings.getCurrencySymbol());
                callBackRateC.setVisibility(View.VISIBLE);
            }
        } else {
            contactFlag.setVisibility(View.INVISIBLE);
            contactFlag.setBackground(null);
            contactFlag.setImageDrawable(null);
            callBackRate.setText("");
            callBackRateC.setText("");
            inetRate.setText("");
            inetRateC.setText("");
            localRate.setText("");
            localRateC.setText("");
        }
    }

    /**
     * A call is dropped while the 700 ms show lock is held or when the requested state equals the
     * current one. Example: a show at 0 ms followed by a hide at 500 ms is ignored, while a hide
     * at 800 ms closes the pop-up.
     */
    public void selfShow(FNTabActivity parent, boolean show) {
        if (!isShowing) {
            if (isPopUpShown != show) {
                // When forceCall returns true the show is abandoned before any state changes, so a
                // later show can still go through.
                if (show && parent.forceCall()) {
                    return;
                }
                isPopUpShown = show;
                if (show) {
                    isShowing = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            isShowing = false;
                        }
                    }, 700);
                    Animation a = AnimationUtils.loadAnimation(parent, android.R.anim.fade_in);
                    parent.popupOverlay.startAnimation(a);
                    parent.popupOverlay.setVisibility(View.VISIBLE);
                    // The call-mode view appears 300 ms after the overlay begins fading in, and
                    // show then runs its own staggered animations.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            parent.callModesView.setVisibility(View.VISIBLE);
                            getCallModesFragment().show();
                        }
                    }, 300);
                } else {
                    // Hiding has no lock or delay: the overlay and the call-mode view disappear at
                    // once.
                    Animation a = AnimationUtils.loadAnimation(parent, android.R.anim.fade_out);
                    parent.popupOverlay.startAnimation(a);
                    parent.popupOverlay.setVisibility(View.GONE);
                    parent.callModesView.setVisibility(View.GONE);
                }
            }
        }
    }
}
