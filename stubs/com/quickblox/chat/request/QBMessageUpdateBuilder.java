package com.quickblox.chat.request;

/**
 * Stand-in for the QuickBlox SDK: what a message update to the in-process chat service marks
 * for the signed-in user.
 */
public class QBMessageUpdateBuilder {
    private boolean delivered;
    private boolean read;

    public QBMessageUpdateBuilder() {
    }

    public QBMessageUpdateBuilder markDelivered() {
        delivered = true;
        return this;
    }

    public QBMessageUpdateBuilder markRead() {
        read = true;
        return this;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isRead() {
        return read;
    }
}
