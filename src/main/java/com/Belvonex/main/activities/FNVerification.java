/*
 * Verifies a customer's phone number by having the device dial the number in the dnid extra and
 * then polling the server until it stops reporting an error. onCreate styles the hint texts and
 * chooses between an email mode and a call mode from the launch Intent. onConfirm sends a verify
 * request and at once calls checkCustomer. checkCustomer places the call and starts
 * checkCustomerProc 5 seconds later; if CALL_PHONE is not granted it asks for it, and
 * onRequestPermissionsResult restarts checkCustomer after a grant. checkCustomerProc reschedules
 * itself after each error response while the shared tryCount is non-negative, and on success signs
 * in with the country matched from the phone prefix.
 */
package com.Belvonex.main.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.model.FNCountry;
import com.Belvonex.main.utils.FNskin;

import org.json.JSONException;
import org.json.JSONObject;

public class FNVerification extends GmailActivity {

    /**
     * Both values come from the launch Intent extras; the phone is sent without its "+" and is
     * also used to find the country.
     */
    private String customerPhone;
    private String dnid;

    /**
     * Polls still allowed. checkCustomer resets it and each server response decrements it.
     */
    private int tryCount = Const.CHECK_TRY_COUNT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        TextView freeCallHint = (TextView) findViewById(R.id.makeFreeCallHint);
        TextView freeCallmsg = (TextView) findViewById(R.id.freeCallMsg);
        TextView freeCallBackmsg = (TextView) findViewById(R.id.makeFreeCallBackHint);
        TextView freeCallBackHint = (TextView) findViewById(R.id.makeFreeCallBackHint);

        // The mask drops the alpha byte so exactly six hex digits remain, e.g. 0xFF336699 becomes
        // "#336699" for the HTML font tag.
        String hexColor = String.format("#%06X", (0xFFFFFF & FNskin.editTextColor));

        // The FREE word is wrapped in a font tag of that colour, substituted into the makeFreeCall
        // format string and rendered through Html.fromHtml.
        String text = String.format(getString(R.string.makeFreeCall), "<font color=" + hexColor + ">" + getString(R.string.FREE) + "</font>");
        freeCallHint.setText(Html.fromHtml(text));
        freeCallHint.setTextSize(FNskin.hintTxtSize);
        freeCallHint.setTextColor(FNskin.hintTxtColor);

        freeCallBackHint.setText(Html.fromHtml(text));
        freeCallBackHint.setTextSize(FNskin.hintTxtSize);
        freeCallBackHint.setTextColor(FNskin.hintTxtColor);

        freeCallmsg.setTextSize(FNskin.hintTxtSize);
        freeCallmsg.setTextColor(FNskin.hintTxtColor);

        freeCallBackmsg.setTextSize(FNskin.hintTxtSize);
        freeCallBackmsg.setTextColor(FNskin.hintTxtColor);

        FNskin.actionBar(this);

        Intent intent = getIntent();
        String email = intent.getStringExtra("email");
        customerPhone = intent.getStringExtra("phone");
        dnid = intent.getStringExtra("dnid");

        // Stores this activity in a static field of Const for use outside this class.
        Const.ctx = this;

        // Email mode appears only for a non-null, non-empty email extra; a missing or empty one
        // shows call mode.
        if (email != null && !email.isEmpty()) {
            findViewById(R.id.sendMailMode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.makeCallMode).setVisibility(View.VISIBLE);
        }
    }


    public void onConfirm(View v) {
        // customerPhone is dereferenced here, so the phone extra must be present; "+15551234" is
        // sent as "15551234".
        String url = String.format(Const.VERIFY_CUSTOMER, "call", Const.APP_ID, customerPhone.replace("+", ""), dnid);

        // The response only produces a toast showing its error field; it does not decide whether
        // the call is made.
        Interaction.getInstance().sendRequest(url, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject data) {
                try {
                    Toast.makeText(FNVerification.this, "verify error " + data.getString("error"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(FNVerification.this, "VERIFY ERROR TRUE " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs straight after the request is sent, without waiting for its response.
        checkCustomer(customerPhone);
    }

    private void checkCustomer(final String phone){
        // Resetting here gives a call that was retried after a permission grant the full number of
        // polls.
        tryCount = Const.CHECK_TRY_COUNT;

        // The dialled number is "+" followed by dnid.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+"+dnid));
        if (ActivityCompat.checkSelfPermission(FNVerification.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
            // The Handler is bound to the calling thread, so polling begins on the UI thread 5000
            // ms after the call starts.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    checkCustomerProc(phone);
                }
            }, 5000);
        } else {
            // Request code 1; the result handler below does not check the code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; on a grant checkCustomer runs again and now places the
        // call, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkCustomer(customerPhone);
        }
    }

    private void checkCustomerProc(final String number) {
        // With CHECK_TRY_COUNT at 2, polls run at 2, 1 and 0 and stop at -1, so at most three
        // requests, each after CHECK_TRY_DELAY.
        if (tryCount >= 0){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    String url = String.format(Const.CHECK_CUSTOMER, Const.APP_ID, number.replace("+", ""));
                    Interaction.getInstance().sendRequest(url, new Interaction.RequestListener() {
                        @Override
                        public void onReceived(JSONObject data) {
                            // Decremented for every response, before its content is checked.
                            tryCount--;
                            try {
                                // A true error field schedules another poll; a missing or
                                // non-boolean field falls to the outer catch and ends polling.
                                if (data.getBoolean("error")){
                                    checkCustomerProc(number);
                                    try {
                                        Toast.makeText(FNVerification.this, "CHECK_CUSTOMER error " + data.getString("error"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        Toast.makeText(FNVerification.this, "CHECK_CUSTOMER error " + data.getString("error"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Country is found from the customer's phone prefix, then
                                    // sign-in receives the response's data object with its ISO
                                    // code and prefix.
                                    FNCountry country = getCountry(customerPhone);
                                    FNRegistration.signIn(FNVerification.this, data.getJSONObject("data"), country.getCountryIso(), country.getPrefix());
                                    Const.gPhoneNumer = customerPhone;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, Const.CHECK_TRY_DELAY);
        }
    }

    public void onConfirmEmail(View v) {

    }

    /**
     * Returns the first entry in Const.countries whose prefix begins the phone, or null if none
     * does; list order decides overlaps, e.g. prefixes "1" then "12" make "12345" match "1".
     */
    private FNCountry getCountry(String phone){
        for (FNCountry country : Const.countries){
            if (phone.startsWith(country.getPrefix())) {
                return country;
            }
        }
        return null;
    }

}
