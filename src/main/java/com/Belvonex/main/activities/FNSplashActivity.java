package com.Belvonex.main.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.fcm.FCMService;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Loads the contacts, the settings and the skin, then opens the registration for a new
 * user or the tab screen for a registered one. A notification tap comes here too, with the tab
 * (screenID) or the chat dialog to open.
 */
public class FNSplashActivity extends AppCompatActivity {

    /**
     * Set by the first goNext; calls from the other callbacks are then ignored.
     */
    private boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Set here, before any later screen inflates views that read these fonts.
        FNskin.gFontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        FNskin.gFontRegular = Typeface.DEFAULT;

        // A chat push names the dialog to open; the tab screen opens it when it resumes.
        ChatHelper.getInstance().setDialogToStartId(getIntent().getStringExtra(FCMService.EXTRA_SHOW_DIALOG_ID));

        PhoneUtil.fetchContacts(this);

        // Images named in the interface settings are downloaded after the settings are parsed;
        // the next screen waits for them, as the registration shows its background from them.
        FNskin.onImagesLoaded = new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                goNext();
            }
        };
        Interaction.getInstance().getAppSettings(new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // With interface settings, goNext waits for onImagesLoaded. Without them no
                    // images come, so the listener is cleared and the next screen opens now.
                    if (!jsonObject.getJSONObject("data").has("interfaceSettings")) {
                        FNskin.onImagesLoaded = null;
                        goNext();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // Run on the UI thread, as onSettingsFailed may show a dialog or start the next
                // screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSettingsFailed();
                    }
                });
            }
        });
        // Without a network no request is sent and no answer comes; the settings stored on an
        // earlier start are used.
        if (!Const.isConnectedNetwork2()) {
            onSettingsFailed();
        }
    }

    /**
     * Goes on with the stored settings when there are any; a first start cannot go on without
     * them.
     */
    private void onSettingsFailed() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean(Const.PREF_IS_UPDATED, false)) {
            FNskin.onImagesLoaded = null;
            goNext();
        } else {
            Const.showErrorDialog(this, getString(R.string.connectionError));
        }
    }

    /**
     * Runs once, whichever answer comes first: the settings can be fetched again when the server
     * asks for it.
     */
    private void goNext() {
        if (isStarted) {
            return;
        }
        isStarted = true;
        Intent intent;
        // No stored login means the user has not registered yet.
        if (Const.getLogin() == null) {
            intent = new Intent(this, FNRegistration.class);
        } else {
            intent = new Intent(this, FNTabActivity.class);
            // Passes the notification's tab on; the extra is null when this start did not come
            // from a notification.
            intent.putExtra(FCMService.SCREEN_ID, getIntent().getStringExtra(FCMService.SCREEN_ID));
        }
        startActivity(intent);
        // Finished, so back from the next screen does not return to the splash.
        finish();
    }
}
