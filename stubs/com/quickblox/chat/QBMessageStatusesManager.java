package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.server.QBServer;

/**
 * Stand-in for the QuickBlox SDK: adds listeners for the delivered and read receipts the
 * in-process chat service (QBServer) brings for messages of the app's chat user.
 */
public class QBMessageStatusesManager {
    QBMessageStatusesManager() {
    }

    public void addMessageStatusListener(QBMessageStatusListener listener) {
        QBServer.app().statuses.add(listener);
    }

    public void removeMessageStatusListener(QBMessageStatusListener listener) {
        QBServer.app().statuses.remove(listener);
    }
}
