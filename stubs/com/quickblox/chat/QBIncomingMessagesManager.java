package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.server.QBServer;

/**
 * Stand-in for the QuickBlox SDK: adds listeners that get every message the in-process chat
 * service (QBServer) delivers to the app's chat user, in any dialog. There even before login.
 */
public class QBIncomingMessagesManager {
    QBIncomingMessagesManager() {
    }

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        QBServer.app().incoming.add(listener);
    }
}
