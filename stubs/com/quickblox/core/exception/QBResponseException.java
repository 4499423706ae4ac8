package com.quickblox.core.exception;

/**
 * Stand-in for the QuickBlox SDK: the error the in-process service answers a request with.
 */
public class QBResponseException extends Exception {
    /**
     * Only a message here; the SDK exception also carries the HTTP status code.
     */
    public QBResponseException(String message) {
        super(message);
    }
}
