package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.server.QBServer;

import org.jivesoftware.smack.SmackException;

/**
 * Stand-in for the QuickBlox SDK: system messages between users of the in-process chat service
 * (QBServer); each goes to the user set as its recipient.
 */
public class QBSystemMessagesManager {
    QBSystemMessagesManager() {
    }

    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        Integer userId = QBServer.getChatUserId();
        if (userId == null) {
            throw new SmackException.NotConnectedException();
        }
        QBServer.sendSystemMessage(userId, message);
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        QBServer.app().system.add(listener);
    }
}
