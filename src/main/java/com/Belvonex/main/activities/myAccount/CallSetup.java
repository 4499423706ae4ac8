/*
 * Lets the user switch three call modes (callback, local and internet) on or off, and sends the
 * chosen flags to the server when the screen stops. onCreate greys out a mode whose general
 * setting is "0", and also the callback and local modes when Const.isEmail() holds. Each row's
 * click flips a local boolean, redraws its check icon and writes the flag to Const at once, but
 * only when the network is up. Offline, the click shows an error and redraws the icon from Const
 * instead. onStop posts all three booleans as "1" or "0", along with the push and device ids.
 */
package com.Belvonex.main.activities.myAccount;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CallSetup extends BaseActivity {

    private ImageView localImg, localStatus;
    private ImageView cbImg, cbStatus;
    private ImageView inetImg, inetStatus;
    private TextView localTitle, localDesc;
    private TextView cbTitle, cbDesc;
    private TextView inetTitle, inetDesc;

    /**
     * Working copies of the three flags, seeded from Const in onCreate; onStop sends these values.
     */
    private boolean cbChecked, localChecked, inetChecked;

    private View local, cb, inet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_setup);

        local = findViewById(R.id.local);
        localImg = (ImageView) findViewById(R.id.localImg);
        localTitle = (TextView) findViewById(R.id.localTitle);
        localDesc = (TextView) findViewById(R.id.localDesc);
        localStatus = (ImageView) findViewById(R.id.localStatus);

        cb = findViewById(R.id.cb);
        cbImg = (ImageView) findViewById(R.id.cbImg);
        cbTitle = (TextView) findViewById(R.id.cbTitle);
        cbDesc = (TextView) findViewById(R.id.cbDesc);
        cbStatus = (ImageView) findViewById(R.id.cbStatus);

        inet = findViewById(R.id.inet);
        inetImg = (ImageView) findViewById(R.id.inetImg);
        inetTitle = (TextView) findViewById(R.id.inetTitle);
        inetDesc = (TextView) findViewById(R.id.inetDesc);
        inetStatus = (ImageView) findViewById(R.id.inetStatus);

        // A setting of "0" greys out the row; disable only changes its look and hides the status
        // icon, and the click listener is still attached below.
        if (Const.generalSettings.getWifiCalls().equals("0")) {
            disable(inet, inetImg, inetTitle, inetDesc, inetStatus);
        }

        if (Const.generalSettings.getCallbackCalls().equals("0") || Const.isEmail()) {
            disable(cb, cbImg, cbTitle, cbDesc, cbStatus);
        }

        if (Const.generalSettings.getLocalCalls().equals("0") || Const.isEmail()) {
            disable(local, localImg, localTitle, localDesc, localStatus);
        }

        setChecked(cbStatus, Const.isEnableCB());
        setChecked(localStatus, Const.isEnableLocal());
        setChecked(inetStatus, Const.isEnableWifi());

        // Set from the same Const getters used for the icons, so each icon and its boolean start
        // in agreement.
        cbChecked = Const.isEnableCB();
        localChecked = Const.isEnableLocal();
        inetChecked = Const.isEnableWifi();

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(CallSetup.this, CallSetup.this.getString(R.string.connectionError));
                    // Offline, the tap changes nothing: the icon is redrawn from the stored Const
                    // flag, which cbChecked still matches.
                    setChecked(cbStatus, Const.isEnableCB());
                } else {
                    // Flips the local copy, redraws the icon, then stores the new value in Const
                    // so later Const reads see it.
                    cbChecked = !cbChecked;
                    setChecked(cbStatus, cbChecked);
                    Const.setEnableCB(cbChecked);

                }
            }
        });

        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(CallSetup.this, CallSetup.this.getString(R.string.connectionError));
                    setChecked(localStatus, Const.isEnableLocal());
                } else {
                    localChecked = !localChecked;
                    setChecked(localStatus, localChecked);
                    Const.setEnableLocal(localChecked);
                }

            }
        });

        inet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(CallSetup.this, CallSetup.this.getString(R.string.connectionError));
                    setChecked(inetStatus, Const.isEnableWifi());
                } else {
                    inetChecked = !inetChecked;
                    setChecked(inetStatus, inetChecked);
                    Const.setEnableWifi(inetChecked);
                }
            }
        });
    }

    /**
     * A null image is skipped, so a missing view does not throw here.
     */
    public void setChecked(ImageView image, boolean checked) {
        if (image != null)
            image.setImageResource(checked ? R.drawable.checked : R.drawable.uncheck);

    }

    @Override
    protected void onStop() {

        // Each boolean becomes "1" or "0"; for example, local on, callback off and internet on
        // give localCalls=1, callbackCalls=0 and wifiCalls=1.
        HashMap<String, String> post = new HashMap<>();
        post.put("localCalls", localChecked ? "1" : "0");
        post.put("callbackCalls", cbChecked ? "1" : "0");
        post.put("wifiCalls", inetChecked ? "1" : "0");
        post.put("pushId", Const.getPushTockn());
        post.put("deviceId", Const.getDeviceId());
        String lang = Locale.getDefault().getLanguage();

        // The format fills three placeholders in UPDATE_SETTINGS, in order: the app id, the app
        // version and the two-letter device language.
        String url = String.format(Const.UPDATE_SETTINGS, Const.APP_ID, Const.getAppVer(), lang);

        // Sent on every stop, even when no flag changed; the response is only logged.
        Interaction.getInstance().sendRequestA(false, url, post, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                Logger.d(CallSetup.this, "update setting response " + jsonObject.toString());
            }
        });
        super.onStop();
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Greys out one row: disabled backgrounds, light-gray text, and the status icon removed from
     * the layout with GONE.
     */
    private void disable(View back, ImageView img, TextView title, TextView desc, View status) {
        back.setBackgroundResource(R.drawable.settings_btn_disable);
        img.setBackgroundResource(R.drawable.dis_bg);
        title.setTextColor(Color.LTGRAY);
        desc.setTextColor(Color.LTGRAY);
        status.setVisibility(View.GONE);
    }

    /**
     * Update settings
     */
    public void updateSettings() {
        // Redraws the icons from Const only; the local booleans are left as they are, so onStop
        // still sends those.
        setChecked(cbStatus, Const.isEnableCB());
        setChecked(localStatus, Const.isEnableLocal());
        setChecked(inetStatus, Const.isEnableWifi());
    }


}
