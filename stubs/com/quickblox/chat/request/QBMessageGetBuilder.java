package com.quickblox.chat.request;

import com.quickblox.core.request.QBRequestGetBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the QuickBlox SDK: limit and "greater than" conditions of a dialog messages
 * request to the in-process chat service (fields "updated_at" and "date_sent", in seconds).
 */
public class QBMessageGetBuilder extends QBRequestGetBuilder {
    private final Map<String, Object> greaterThan = new HashMap<String, Object>();

    public QBMessageGetBuilder() {
    }

    /**
     * Only gt conditions here; the QuickBlox builder also has lt, sorting and others.
     */
    public void gt(String field, Object value) {
        greaterThan.put(field, value);
    }

    public Map<String, Object> getGreaterThan() {
        return greaterThan;
    }
}
