package com.quickblox.content.model;

/**
 * Stand-in for the QuickBlox SDK: a file stored in the in-process service; the uid finds it.
 */
public class QBFile {
    private final String uid;

    public QBFile(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
