package com.quickblox.chat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the QuickBlox SDK: the custom fields a dialog keeps in the in-process chat
 * service.
 */
public class QBDialogCustomData {
    private final String className;
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public QBDialogCustomData(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Only putBoolean here; the QuickBlox class also puts strings, numbers and other types.
     */
    public void putBoolean(String field, Boolean value) {
        fields.put(field, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
