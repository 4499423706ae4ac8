package com.quickblox.chat.model;

/**
 * Stand-in for the QuickBlox SDK: the kinds of dialog of the in-process chat service.
 */
public enum QBDialogType {
    /**
     * No PUBLIC_GROUP here, unlike the QuickBlox enum.
     */
    GROUP,
    PRIVATE
}
