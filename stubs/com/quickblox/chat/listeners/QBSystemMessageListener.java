package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

/**
 * Stand-in for the QuickBlox SDK: receives the system messages sent to the user (on the main
 * looper).
 */
public interface QBSystemMessageListener {
    void processMessage(QBChatMessage message);

    void processError(QBChatException exception, QBChatMessage message);
}
