package com.quickblox.chat.exception;

/**
 * Stand-in for the QuickBlox SDK: an error reported to a chat listener.
 */
public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
