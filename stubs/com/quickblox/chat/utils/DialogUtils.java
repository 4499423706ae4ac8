package com.quickblox.chat.utils;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QuickBlox SDK: builds dialogs not yet on the in-process chat service (the
 * service adds the creator to the occupants when it creates them).
 */
public class DialogUtils {

    public static QBChatDialog buildPrivateDialog(int recipientId) {
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        occupants.add(recipientId);
        return buildDialog(null, QBDialogType.PRIVATE, occupants);
    }

    public static QBChatDialog buildDialog(String name, QBDialogType type, List<Integer> occupantIds) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setName(name);
        dialog.setType(type);
        if (occupantIds != null) {
            dialog.setOccupantsIds(occupantIds);
        }
        return dialog;
    }
}
