package com.quickblox.chat.listeners;

/**
 * Stand-in for the QuickBlox SDK: receives typing notices of the other occupants of a dialog
 * (on the main looper).
 */
public interface QBChatDialogTypingListener {
    void processUserIsTyping(String dialogId, Integer senderId);

    void processUserStopTyping(String dialogId, Integer senderId);
}
