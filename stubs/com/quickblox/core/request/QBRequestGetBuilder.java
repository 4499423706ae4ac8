package com.quickblox.core.request;

/**
 * Stand-in for the QuickBlox SDK: the limit of a list request to the in-process service
 * (0 means no limit).
 */
public class QBRequestGetBuilder {
    private int limit;

    public QBRequestGetBuilder() {
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
