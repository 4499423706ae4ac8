package com.quickblox.chat.listeners;

/**
 * Stand-in for the QuickBlox SDK: receives the delivered and read receipts for the messages
 * the user sent (on the main looper).
 */
public interface QBMessageStatusListener {
    void processMessageDelivered(String messageId, String dialogId, Integer userId);

    void processMessageRead(String messageId, String dialogId, Integer userId);
}
