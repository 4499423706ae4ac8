/*
 * Runs the sign-up screen. In onCreate it starts a background service, shows or hides the phone,
 * email and promo-code controls from stored general properties, and asks the server for the
 * country list; the reply fills the country spinner and preselects the SIM's country. A user
 * registers by typing a number or picking a device email, confirmed in a dialog and sent to a
 * registration URL before FNVerification opens, or through Account Kit phone or email login.
 * onActivityResult posts the Account Kit authorization code and referrer code to the server, and
 * signIn then stores the customer, authenticates and goes on through goNext. selectedCountry and
 * Const.countries are shared by the spinner, the submit paths and the Account Kit launch, so the
 * country list must load before those paths can use a country.
 */
package com.Belvonex.main.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.FNCountry;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNImageLoader;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.Belvonex.main.utils.RefReceiver;
import com.Belvonex.main.utils.WatchDogService;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are bound once in onCreate. The remaining fields carry state between the spinner
 * callbacks, the Account Kit result and the server replies, which all arrive asynchronously.
 */
public class FNRegistration extends BaseActivity {
    /**
     * EMAIL_REG and PHONE_REG are the two values of regMode. A click on an Account Kit button sets
     * it, and the registration reply reads it to decide how the country ISO is chosen.
     */
    private static final int EMAIL_REG = 0;
    private static final int PHONE_REG = 1;

    /**
     * Both Account Kit launches use this request code, and onActivityResult handles only results
     * that carry it.
     */
    private static final int APP_REQUEST_CODE = 99;

    private View countryContainer;
    private ImageView flag;
    private TextView promoCode;
    private ToggleButton tbEmailMode;
    private ToggleButton tbPhoneMode;
    private TextView termsText;
    private Spinner countrySpinner;
    /**
     * Set by getCountries when the SIM country matches, and by the country spinner listener. It
     * stays null until the country list has loaded and a country has been matched or selected.
     */
    private FNCountry selectedCountry;
    private String customerNum;
    /**
     * Holds the verification number from the phone registration reply. It is cleared at the start
     * of every reply, so an error reply leaves it null.
     */
    private String dnid;
    private EditText phoneNumber;

    private View mailMode;
    private View phoneMode;

    /**
     * Static so that code outside this screen can hand in a referrer id. The instance made in
     * onCreate captures this activity and writes the id into its referrer field.
     */
    public static ReferListener referListener;

    /**
     * Index into Const.countries of the country matching the SIM, or -1 when none matched.
     * initCountries uses it for the spinner's first selection.
     */
    private int currentCountry;
    /**
     * Country ISO codes in Const.countries order, handed to Account Kit as the SMS whitelist. It
     * is null until getCountries has run.
     */
    private String[] whiteList;
    private int regMode;
    /**
     * True from the moment an Account Kit screen is launched until onActivityResult receives any
     * result. It is static so it can be read without a reference to this activity.
     */
    public static boolean isAKStart = false;

    /**
     * The two AK fields are filled by the asynchronous getCurrentAccount callback. The
     * registration reply uses AKphoneNumberString only if that callback has already finished;
     * otherwise it falls back to the server's cli.
     */
    private String AKemail;
    private String AKphoneNumberString;
    private boolean isFirst = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Firebase is initialised for this context before any other setup runs.
        FirebaseApp.initializeApp(this);

        Intent mServiceIntent = new Intent(this, WatchDogService.class);
        // The service's status broadcasts reach ResponseReceiver through the filter registered
        // below.
        startService(mServiceIntent);

        IntentFilter statusIntentFilter = new IntentFilter(
                WatchDogService.BROADCAST_ACTION);

        ResponseReceiver watchDogReceiver =
                new ResponseReceiver();

        // Registering with LocalBroadcastManager means only in-process broadcasts with the
        // service's action are delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(watchDogReceiver,
                statusIntentFilter);

        ImageView background = (ImageView) findViewById(R.id.background);
        // The background bitmap comes from the shared image loader under a fixed key.
        background.setImageBitmap(FNImageLoader.getInstance().getBitmap("registration background-image"));

        ChatHelper.getInstance().init();

        countryContainer = findViewById(R.id.countryContainer);
        phoneMode = findViewById(R.id.phoneVerification);
        mailMode = findViewById(R.id.mailVerification);
        promoCode = (TextView) findViewById(R.id.promoCode);

        tbPhoneMode = (ToggleButton) findViewById(R.id.byPhone);
        tbEmailMode = (ToggleButton) findViewById(R.id.byEmail);
        flag = (ImageView) findViewById(R.id.flag);
        termsText = (TextView) findViewById(R.id.termsText);

        countrySpinner = (Spinner) findViewById(R.id.countriesList);
        // Each switch is on only when its stored value is exactly "1"; null or any other value
        // hides the control. INVISIBLE keeps the control's layout space, so the rest of the screen
        // does not shift.
        final String emailAllowed = DBController.getInstance().getGeneralProperty("emailRegistration");
        final String phoneRegistration = DBController.getInstance().getGeneralProperty("phoneRegistration");
        String promoText = DBController.getInstance().getGeneralProperty("textPromoCode");
        String showPromoCode = DBController.getInstance().getGeneralProperty("showPromoCode");
        if (emailAllowed == null || !emailAllowed.equals("1")) {
            findViewById(R.id.FBLoginMail).setVisibility(View.INVISIBLE);
        }
        // The promo text is set even when the line is hidden below.
        promoCode.setText(promoText);

        if (showPromoCode == null || !showPromoCode.equals("1")) {
            findViewById(R.id.promoCode).setVisibility(View.INVISIBLE);
        }

        if (phoneRegistration == null || !phoneRegistration.equals("1")) {
            findViewById(R.id.FBLogin).setVisibility(View.INVISIBLE);
        }

        // The two toggles behave as a radio pair. The clicked one is disabled so a second click
        // cannot uncheck it, and the other is unchecked and enabled again.
        tbEmailMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailMode.setVisibility(View.VISIBLE);
                phoneMode.setVisibility(View.GONE);

                v.setEnabled(false);
                tbPhoneMode.setChecked(false);
                tbPhoneMode.setEnabled(true);
            }
        });

        tbPhoneMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailMode.setVisibility(View.GONE);
                phoneMode.setVisibility(View.VISIBLE);

                v.setEnabled(false);
                tbEmailMode.setChecked(false);
                tbEmailMode.setEnabled(true);
            }
        });

        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done or Next, the country prefix and the typed digits are joined: a prefix
                // "44" with typed "7700900123" is checked as "447700900123". The number is
                // submitted only when PhoneUtil accepts it. Returning true in every path consumes
                // all editor actions, so the default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {

                    String number = selectedCountry.getPrefix() + v.getText().toString();

                    if (PhoneUtil.isNumCorrect(FNRegistration.this, number)) {
                        onPhoneSubmit(number);
                    }
                }
                return true;
            }
        });

        findViewById(R.id.FBLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // regMode is set before launch so the result handler knows which mode ran.
                // ResponseType.CODE makes Account Kit return an authorization code, which the code
                // branch of onActivityResult sends to the server.
                regMode = PHONE_REG;
                final Intent intent = new Intent(FNRegistration.this, AccountKitActivity.class);
                AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                LoginType.PHONE,
                                AccountKitActivity.ResponseType.CODE);

                try {
                    // The default country code is "+" followed by the selected prefix. If this
                    // throws, for example while selectedCountry is still null, the launch goes
                    // ahead without a default code.
                    configurationBuilder.setDefaultCountryCode("+" + selectedCountry.getPrefix());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only SMS from countries in the loaded list are allowed. Reading phone state is
                // turned off, and Account Kit may read the incoming code SMS itself.
                configurationBuilder.setSMSWhitelist(whiteList);
                configurationBuilder.setReadPhoneStateEnabled(false);
                configurationBuilder.setReceiveSMS(true);

                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                        configurationBuilder.build());
                // The flag is raised just before launch and cleared in onActivityResult whatever
                // the outcome.
                isAKStart = true;
                startActivityForResult(intent, APP_REQUEST_CODE);
            }
        });

        findViewById(R.id.FBLoginMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email login uses the same request code and response type, but no country default
                // or whitelist.
                regMode = EMAIL_REG;
                final Intent intent = new Intent(FNRegistration.this, AccountKitActivity.class);
                AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                LoginType.EMAIL,
                                AccountKitActivity.ResponseType.CODE);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                        configurationBuilder.build());
                isAKStart = true;
                startActivityForResult(intent, APP_REQUEST_CODE);
            }
        });


        final Spinner emailSpinner = (Spinner) findViewById(R.id.email);
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Only device accounts whose names match the email pattern are listed. They sit after a
        // placeholder at position 0.
        Account[] accounts = AccountManager.get(this).getAccounts();
        List<String> emails = new ArrayList<>();
        emails.add(getString(R.string.selectEmail));
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.email_spinner_item, emails);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        emailSpinner.setAdapter(dataAdapter);

        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its initial selection at position 0 when laid out. Ignoring
                // position 0 keeps the placeholder from triggering a submit.
                if (position != 0) {
                    onMailSubmit(parent.getItemAtPosition(position)
                            .toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Skinning runs after all views are bound. The country request is asynchronous, so the
        // spinner stays empty until its reply arrives.
        applySkin();
        getAvailableCountries();

        // Stores this activity globally in Const.
        Const.ctx = this;
        referListener = new ReferListener() {
            @Override
            public void onReceive(String id) {
                ((EditText)findViewById(R.id.referrerCode)).setText(id);
            }
        };
    }


    /**
     * Recolours the screen from FNskin values and wires press feedback, the promo-code reveal and
     * the terms link.
     */
    private void applySkin() {
        FNskin.actionBar(this);
        countryContainer.getBackground().setColorFilter(FNskin.getColor("main", "country-selector-color"),
                PorterDuff.Mode.SRC_IN);

        ((EditText) findViewById(R.id.referrerCode)).getBackground().setColorFilter(
                FNskin.getColor("main", "country-selector-color")
                , PorterDuff.Mode.SRC_IN);

        final Button fbLogin = (Button) findViewById(R.id.FBLogin);

        // A fresh drawable is loaded and tinted with the skin background colour. Each button
        // therefore has its own drawable, and the tint does not spread to other users of the
        // resource.
        Drawable d = getResources().getDrawable(R.drawable.round_button);
        d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        findViewById(R.id.FBLogin).setBackground(d);

        fbLogin.getCompoundDrawables()[0].setColorFilter(FNskin.defaultTextColor, PorterDuff.Mode.SRC_IN);
        fbLogin.setTextColor(FNskin.defaultTextColor);
        // While the phone button is pressed it shows the untinted drawable; on release the tinted
        // one returns. Returning false leaves the events to the normal click handling, so the
        // click listener still fires.
        fbLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d);
                }
                return false;
            }
        });

        final Button fbLoginM = (Button) findViewById(R.id.FBLoginMail);

        // The email button works the other way round: it is tinted only while pressed and plain
        // when released.
        fbLoginM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d);
                }
                return false;
            }
        });

        termsText.setTextColor(FNskin.getColor("main", "terms-text-color"));

        ((TextView) findViewById(R.id.yourPhoneHint)).setTextSize(FNskin.hintTxtSize);
        ((TextView) findViewById(R.id.yourPhoneHint)).setTextColor(FNskin.hintTxtColor);

        ((TextView) findViewById(R.id.yourEmailHint)).setTextSize(FNskin.hintTxtSize);
        ((TextView) findViewById(R.id.yourEmailHint)).setTextColor(FNskin.hintTxtColor);

        ((TextView) findViewById(R.id.verificationSecHint)).setTextSize(FNskin.hintTxtSize);
        ((TextView) findViewById(R.id.verificationSecHint)).setTextColor(FNskin.hintTxtColor);

        ((TextView) findViewById(R.id.verificationSecurityHintMail)).setTextSize(FNskin.hintTxtSize);
        ((TextView) findViewById(R.id.verificationSecurityHintMail)).setTextColor(FNskin.hintTxtColor);

        // The tint is applied after setBackgroundResource because the replaced background is a new
        // drawable without the filter.
        findViewById(R.id.phoneNumber).setBackgroundResource(R.drawable.edit_text_alter);

        ((EditText) findViewById(R.id.phoneNumber)).getBackground().setColorFilter(FNskin.editTextColor, PorterDuff.Mode.SRC_IN);
        FNskin.setCursorDrawableColor((EditText) findViewById(R.id.phoneNumber), FNskin.editTextColor);
        FNskin.setCursorDrawableColor((EditText) findViewById(R.id.referrerCode), FNskin.editTextColor);

        findViewById(R.id.countryCode).setBackgroundResource(R.drawable.edit_text_alter);

        ((EditText) findViewById(R.id.countryCode)).getBackground().setColorFilter(FNskin.editTextColor, PorterDuff.Mode.SRC_IN);

        promoCode.setTextColor(FNskin.getColor("main", "promo-text-color"));

        // Tapping the promo line fades it out and reveals the referrer code field in its place.
        promoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoCode.startAnimation(AnimationUtils.loadAnimation(FNRegistration.this, android.R.anim.fade_out));
                promoCode.setVisibility(View.GONE);
                findViewById(R.id.referrerCode).setVisibility(View.VISIBLE);
                findViewById(R.id.referrerCode)
                        .startAnimation(AnimationUtils.loadAnimation(FNRegistration.this, android.R.anim.fade_in));
            }
        });

        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms page opens in an external viewer only when a network is available;
                // otherwise an error dialog is shown.
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(FNRegistration.this, getString(R.string.connectionError));
                } else {
                    String url = DBController.getInstance().getGeneralProperty("termsUrl");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume copies RefReceiver.referrer into the referrer field, replacing anything
        // typed there. An exception is only printed.
        try {
            ((EditText) findViewById(R.id.referrerCode)).setText(RefReceiver.referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the user to confirm the email. On yes, it fills the REG_CUSTOMER template with "email="
     * plus the address and the device details, and posts pushId and deviceId as a JSON body. A
     * reply with error false opens FNVerification with the email and finishes this screen; an
     * error reply shows the server message. A JSONException is only printed.
     */
    public void onMailSubmit(final String email) {
        String dialogMsg = String.format(
                getString(R.string.verifyEmailMsg),
                email);

        // Computed once before the dialog so the click callback can use it.
        final String dimension = Const.getScreenParams(this);

        new AlertDialog.Builder(this)
                .setTitle(R.string.verifyEmailTitle)
                .setMessage(dialogMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = String.format( Const.REG_CUSTOMER, Const.APP_ID,
                                "email=" + email,
                                Const.getPushTockn(),
                                Const.getDeviceId(),
                                Const.getAppVer(),
                                Const.currentCountryIso,
                                dimension,
                                Const.getDeviceName());

                        HashMap<String, String> params = new HashMap<>();
                        params.put("pushId", Const.getPushTockn());
                        params.put("deviceId", Const.getDeviceId());

                        Const.showProgress(FNRegistration.this);

                        Interaction.getInstance().sendRequest(url, new JSONObject(params),
                                new Interaction.RequestListener() {
                            @Override
                            public void onReceived(JSONObject data) {
                                Const.hideProgress();
                                try {
                                    if (data.getBoolean("error")) {
                                        Const.showErrorDialog(FNRegistration.this, data.getString("message"));
                                    } else {
                                        Intent intent = new Intent(FNRegistration.this, FNVerification.class);
                                        intent.putExtra("email", email);
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(null)
                .show();
    }

    /**
     * Works like onMailSubmit, but the argument is "phone=" with every "+" removed, so
     * "+447700900123" becomes "phone=447700900123". This request is sent without a body. On
     * success the reply's customerNumber, not the typed number, is passed as "phone", and the
     * verificationNumber as "dnid".
     */
    public void onPhoneSubmit(final String phone) {
        final String dimension = Const.getScreenParams(this);
        String dialogMsg = String.format(
                getString(R.string.verifyPhoneMsg),
                phone);

        new AlertDialog.Builder(this)
                .setTitle(R.string.verifyPhone)
                .setMessage(dialogMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = String.format( Const.REG_CUSTOMER, Const.APP_ID,
                                "phone=" + phone.replace("+", ""),
                                Const.getPushTockn(),
                                Const.getDeviceId(),
                                Const.getAppVer(),
                                Const.currentCountryIso,
                                dimension,
                                Const.getDeviceName());

                        Const.showProgress(FNRegistration.this);

                        Interaction.getInstance().sendRequest(url, new Interaction.RequestListener() {
                            @Override
                            public void onReceived(JSONObject data) {
                                Const.hideProgress();
                                // Cleared before parsing, so only a successful reply leaves a
                                // value here.
                                dnid = null;
                                try {
                                    if (data.getBoolean("error")) {
                                        Const.showErrorDialog(FNRegistration.this, data.getString("message"));
                                    } else {
                                        dnid = data.getJSONObject("data").getString("verificationNumber");
                                        customerNum = data.getJSONObject("data").getString("customerNumber");
                                        Intent intent = new Intent(FNRegistration.this, FNVerification.class);
                                        intent.putExtra("phone", customerNum);
                                        intent.putExtra("dnid", dnid);
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(null)
                .show();
    }

    /**
     * Builds spinner labels as name plus prefix in brackets, such as "France (33)", in
     * Const.countries order. The spinner position therefore equals the list index. whiteList is
     * filled at the same index. The stored ISO is lower-cased and compared with the SIM value as
     * PhoneUtil returns it. The loop never breaks, so if several countries match, the last one
     * wins.
     */
    private ArrayList<String> getCountries() {
        String simCountryIso = PhoneUtil.simCountryIso(this);
        int pos = 0;
        boolean isFound = false;
        ArrayList<String> countries = new ArrayList<>();
        whiteList = new String[Const.countries.size()];

        for (FNCountry item : Const.countries) {
            countries.add(item.getName() + " (" + item.getPrefix() + ")");
            whiteList[pos] = item.getCountryIso();

            if(simCountryIso != null && item.getCountryIso() != null
                    && item.getCountryIso().toLowerCase().equals(simCountryIso)){
                currentCountry = pos;
                isFound = true;
                selectedCountry = Const.countries.get(pos);
            }
            pos++;
        }

        // With no match, selectedCountry is not set here and waits for the spinner's first
        // selection.
        if (!isFound) {
            currentCountry = -1;
        }

        return countries;
    }

    /**
     * Pre-fills the number field from the SIM, or else from phone rows in the device owner's
     * profile. Any exception ends in the catch, which only logs it.
     */
    private void fillPhoneNumber() {
        try {
            String mPhoneNumber = PhoneUtil.getSimPhoneNumber();

            if (TextUtils.isEmpty(mPhoneNumber)) {
                // Fall back to the phone numbers stored in the device owner's profile
                String[] main_data = { ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.DATA3,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.DATA,
                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE };

                Cursor cursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                                ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                        main_data,

                        "" + ContactsContract.Data.MIMETYPE + "=?", new String[]{
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        },

                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");

                String lastNumber = null;

                if (cursor != null) {
                    // The rows are sorted with primary first, and the loop keeps each value in
                    // turn, so the last row read is the one used. Column 4 is Phone.DATA in the
                    // projection above.
                    while (cursor.moveToNext()) {
                        lastNumber = cursor.getString(4);
                    }

                    cursor.close();
                }

                mPhoneNumber = lastNumber.replace(" ", "");

                if (mPhoneNumber.isEmpty()) {
                    return;
                }
            }

            // The number and the dial code are compared without "+". A number starting with the
            // code has it stripped: "447700900123" with code "44" fills "7700900123". Otherwise,
            // if the number and code together exceed 12 digits, the field is cleared: 11 digits
            // plus "44" gives 13. A shorter number is used as it stands.
            mPhoneNumber = mPhoneNumber.replace("+", "");

            if (selectedCountry != null && selectedCountry.getPrefix() != null) {
                String dialCode = selectedCountry.getPrefix();
                dialCode = dialCode.replace("+", "");

                if (!TextUtils.isEmpty(dialCode) && !TextUtils.isEmpty(mPhoneNumber)) {
                    if (mPhoneNumber.startsWith(dialCode)) {
                        phoneNumber.setText(mPhoneNumber.substring(dialCode.length()));
                    } else if (mPhoneNumber.length() + dialCode.length() > 12) {
                        phoneNumber.setText("");
                    } else {
                        phoneNumber.setText(mPhoneNumber);
                    }
                }
                Logger.d("d", "user phone number " + mPhoneNumber);

            }
        } catch (Exception e) {
            Logger.e("FNRegistration", e);
        }
    }

    /**
     * Fetches the countries for this app. On error it hides progress, shows the message and
     * returns. On success the "countries" value is a JSON string that Gson parses into a
     * List<FNCountry>, replacing Const.countries before the spinner is built. The hideProgress at
     * the end covers both success and a JSONException.
     */
    private void getAvailableCountries() {
        Const.showProgress(this);
        String url = String.format(Const.GET_COUNTRIES, Const.APP_ID);


        Interaction.getInstance().sendRequest(url, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject data) {
                try {
                    if (data.getBoolean("error")) {
                        Const.hideProgress();
                        Const.showErrorDialog(FNRegistration.this, data.getString("message"));
                        return;
                    } else {
                        Gson gson = new Gson();
                        Const.countries = gson.fromJson(data.getJSONObject("data").getString("countries"),
                                new TypeToken<List<FNCountry>>() {
                                }.getType());
                        initCountries();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Const.hideProgress();
            }
        });
    }

    private void initCountries() {
        // getCountries must run before the selection below, because it sets currentCountry,
        // whiteList and possibly selectedCountry.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, R.layout.email_spinner_item, getCountries());

        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0))
                        .setTextColor(FNskin.getColor("main", "country-selector-color"));
                // Positions line up with Const.countries because the labels were built in list
                // order. The choice updates the prefix field, the global country ISO and the flag,
                // which is looked up by lower-cased ISO.
                selectedCountry = Const.countries.get(position);
                ((EditText) findViewById(R.id.countryCode)).setText(selectedCountry.getPrefix());
                Const.currentCountryIso = selectedCountry.getCountryIso();
                flag.setImageResource(PhoneUtil.getFlag(selectedCountry.getCountryIso().toLowerCase()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The SIM country is preselected when found, or the first country otherwise. Either way
        // the listener above fires and sets selectedCountry.
        if (currentCountry != -1) {
            countrySpinner.setSelection(currentCountry);
        } else {
            countrySpinner.setSelection(0);
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String toastMessage;
        // Cleared for every result, including ones not from Account Kit.
        isAKStart = false;

        // Only Account Kit results that carry data are handled. An error builds a text in
        // toastMessage and a cancelled login does nothing.
        if (requestCode == APP_REQUEST_CODE && data != null) {
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage() + " " +
                        loginResult.getError().getUserFacingMessage() + " " +
                        loginResult.getError().getDetailErrorCode() + " " +
                        loginResult.getError().getErrorType().getCode();
            } else if (!loginResult.wasCancelled()) {
                // With an access token, the current account is only fetched into the AK fields and
                // no registration request is made.
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                    AccountKit.getCurrentAccount(new AccountKitCallback<com.facebook.accountkit.Account>() {
                        @Override
                        public void onSuccess(com.facebook.accountkit.Account account) {
                            String accountKitId = account.getId();
                            PhoneNumber phoneNumber = account.getPhoneNumber();
                            AKphoneNumberString = phoneNumber != null ? phoneNumber.toString() : null;
                            AKemail = account.getEmail();
                        }

                        @Override
                        public void onError(AccountKitError error) {
                            Logger.e("ERRR", error.toString());
                        }
                    });
                } else {
                    // In the code flow the account fetch is started but not awaited; the
                    // registration request is sent at once. Its reply may therefore come before
                    // AKphoneNumberString has a value.
                    final String fbCode = loginResult.getAuthorizationCode();
                    final String dimension = Const.getScreenParams(this);
                    String referCode = ((EditText) findViewById(R.id.referrerCode)).getText().toString();

                    AccountKit.getCurrentAccount(new AccountKitCallback<com.facebook.accountkit.Account>() {
                        @Override
                        public void onSuccess(com.facebook.accountkit.Account account) {
                            String accountKitId = account.getId();
                            PhoneNumber phoneNumber = account.getPhoneNumber();
                            AKphoneNumberString = phoneNumber != null ? phoneNumber.toString() : null;
                            AKemail = account.getEmail();
                        }

                        @Override
                        public void onError(AccountKitError error) {

                            Logger.e("ERRR", error.toString());

                        }
                    });

                    // The post body carries the referrer code, push and device ids, and the
                    // Account Kit authorization code.
                    HashMap<String, String> post = new HashMap<>();
                    post.put("referCode", referCode);
                    post.put("pushId", Const.getPushTockn());
                    post.put("deviceId", Const.getDeviceId());

                    post.put("code", fbCode);

                    Const.showProgress(this);
                    // The global ISO is taken from selectedCountry before the URL is formatted, so
                    // the request carries the chosen country.
                    Const.currentCountryIso = selectedCountry.getCountryIso();

                    // Two-letter language of the default locale, such as "en".
                    final String lang = Locale.getDefault().getLanguage();
                    String url = String.format(Const.REG_CUSTOMER_AK, Const.APP_ID,
                            Const.getAppVer(),
                            lang,
                            Const.currentCountryIso,
                            dimension,
                            Const.getDeviceName());
                    Interaction.getInstance().sendRequestA(true, url, post, new Interaction.RequestListener() {
                        @Override
                        public void onReceived(JSONObject data) {
                            try {
                                if (data.getBoolean("error")) {
                                    Const.hideProgress();
                                    Const.showErrorDialog(FNRegistration.this, data.getString("message"));
                                } else {
                                    String customerPhone;

                                    // The Account Kit phone is preferred when already known;
                                    // otherwise the server's cli is used.
                                    if (AKphoneNumberString != null) {
                                        customerPhone = AKphoneNumberString;
                                    } else {
                                        customerPhone = data.getJSONObject("data").getString("cli");
                                    }

                                    String number = data.getJSONObject("data").getString("cli");
                                    String countryIso;

                                    // Email logins keep the selected country. Phone logins take
                                    // the ISO whose prefix starts the returned cli, which can be
                                    // null when no prefix matches.
                                    if (regMode == EMAIL_REG) {
                                        countryIso = Const.currentCountryIso;
                                    } else {
                                        countryIso = getCountryIso(number);
                                    }

                                    // Only a reply with error false signs in. On an error reply
                                    // progress is hidden and the message shown.
                                    signIn(FNRegistration.this, data.getJSONObject("data"), countryIso, selectedCountry.getPrefix());
                                    Const.gPhoneNumer = customerPhone;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Keeps the customer that the backend's reply names (cli, code), signs in (AUTH_USER) and goes
     * on from the given screen; the call verification hands its customer on here too.
     */
    static void signIn(final Activity activity, JSONObject data, String countryIso, String prefix) throws JSONException {
        // The code is stored as its MD5 digest, together with cli, ISO and prefix. The AUTH_USER
        // URL is built after this, from the login and code getters in Const.
        Const.saveUser(Const.makeMD5Digest(data.getString("code")), data.getString("cli"), countryIso, prefix);

        String auth = String.format(Const.AUTH_USER, Const.APP_ID, Const.getLogin(), Const.getCode(), Const.getDeviceId());
        Interaction.getInstance().sendRequestA(true, auth, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject data) {
                try {
                    // Only a reply with error false continues to goNext. An error reply or a
                    // JSONException leaves the screen as it is, with no message shown.
                    if (!data.getBoolean("error")) {
                        try {
                            goNext(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the chat account and saves the app version, then leaves the given screen. On Android
     * 6.0 and above it opens PermissionActivity. Below that it fetches contacts, starts the data
     * load and opens FNTabActivity without waiting for the loadData reply.
     */
    private static void goNext(final Activity activity) {
        ChatHelper.getInstance().createAcc(activity);
        Const.saveAppVer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(activity, PermissionActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Const.showProgress(activity);
            // The work runs 100 ms later on the Handler's looper, after the progress dialog has
            // been shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhoneUtil.fetchContacts(activity);
                    Interaction.getInstance().loadData(activity, new Interaction.RequestListener() {
                        @Override
                        public void onReceived(JSONObject data) {
                            if(Const.majorRates != null) {
                            }
                        }
                    });

                    Intent intent = new Intent(activity, FNTabActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }, 100);
        }
    }

    /**
     * Returns the ISO of the first country, in list order, whose prefix starts the number, or null
     * if none does. If both "1" and "1242" are listed, whichever comes first wins.
     */
    private String getCountryIso(String number){
        for (FNCountry item : Const.countries) {
            if (number.startsWith(item.getPrefix())) {
                return item.getCountryIso();
            }
        }

        return null;
    }

    /**
     * On each broadcast it formats the current time and discards the result; no state changes.
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DateFormat dateFormat = DateFormat.getTimeInstance();
            Date date = new Date();
            dateFormat.format(date);
        }
    }

    /**
     * Single callback carrying an id. The instance held in referListener writes the id into the
     * referrer code field.
     */
    public interface ReferListener {
        void onReceive(String id);
    }
}
