package com.quickblox.auth.session;

import android.content.Context;

/**
 * Stand-in for the QuickBlox SDK: keeps the application credentials and push setting given at
 * start. The in-process service (com.quickblox.server.QBServer) needs none of them.
 */
public class QBSettings {
    private static final QBSettings instance = new QBSettings();

    private Context context;
    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;
    private String accountKey;
    private boolean enablePushNotification;

    private QBSettings() {
    }

    public static QBSettings getInstance() {
        return instance;
    }

    public void init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
        this.context = context;
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setEnablePushNotification(boolean enablePushNotification) {
        this.enablePushNotification = enablePushNotification;
    }
}
