package com.quickblox.auth.session;

import com.quickblox.server.QBServer;

/**
 * Stand-in for the QuickBlox SDK: tells the session of the in-process service (QBServer); it
 * has parameters only after a user signed in.
 */
public class QBSessionManager {
    private static final QBSessionManager instance = new QBSessionManager();

    private QBSessionManager() {
    }

    public static QBSessionManager getInstance() {
        return instance;
    }

    public QBSessionParameters getSessionParameters() {
        Integer userId = QBServer.getSessionUserId();
        return userId == null ? null : new QBSessionParameters(userId);
    }
}
