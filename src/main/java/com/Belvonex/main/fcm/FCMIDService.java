package com.Belvonex.main.fcm;

import android.util.Log;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class FCMIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Send the Instance ID token to the app server.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        // The token is stored before the request is sent, so it is kept locally even if the
        // request fails.
        Const.pushID = token;
        try {
            HashMap<String, String> post = new HashMap<String, String>();
            post.put("pushId", Const.getPushTockn());
            post.put("deviceId", Const.getDeviceId());

            String lang = Locale.getDefault().getLanguage();
            // The format arguments are the app id, the app version and the device language,
            // in that order, to match the placeholders in UPDATE_SETTINGS.
            String url = String.format(Const.UPDATE_SETTINGS, Const.APP_ID ,Const
                    .getAppVer(),lang);

            // The server reply is ignored. Any exception while building the request is only
            // printed.
            Interaction.getInstance().sendRequestA(false, url, post, new Interaction.RequestListener() {
                @Override
                public void onReceived(JSONObject jsonObject) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
