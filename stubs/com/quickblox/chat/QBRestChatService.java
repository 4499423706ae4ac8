package com.quickblox.chat;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.chat.request.QBMessageUpdateBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.server.QBServer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the QuickBlox SDK: dialog and message requests to the in-process chat service
 * (QBServer), made as the signed-in user (QBUsers.signIn).
 */
public class QBRestChatService {

    public static Performer<QBChatDialog> createChatDialog(final QBChatDialog dialog) {
        return new Performer<QBChatDialog>() {
            @Override
            protected QBChatDialog execute() throws QBResponseException {
                return QBServer.createDialog(dialog, QBServer.requireSessionUserId());
            }
        };
    }

    public static Performer<QBChatDialog> getChatDialogById(final String dialogId) {
        return new Performer<QBChatDialog>() {
            @Override
            protected QBChatDialog execute() throws QBResponseException {
                return QBServer.getDialog(QBServer.requireSessionUserId(), dialogId);
            }
        };
    }

    /**
     * A null type lists dialogs of every type.
     */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBDialogType type, final QBRequestGetBuilder builder) {
        return new Performer<ArrayList<QBChatDialog>>() {
            @Override
            protected ArrayList<QBChatDialog> execute() throws QBResponseException {
                return QBServer.getDialogs(QBServer.requireSessionUserId(), type, builder);
            }
        };
    }

    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(final QBChatDialog dialog, final QBMessageGetBuilder builder) {
        return new Performer<ArrayList<QBChatMessage>>() {
            @Override
            protected ArrayList<QBChatMessage> execute() throws QBResponseException {
                return QBServer.getMessages(QBServer.requireSessionUserId(), dialog.getDialogId(), builder);
            }
        };
    }

    /**
     * Not forced: the signed-in user leaves the dialog; forced, or when no occupant is left, the
     * dialog and its messages are gone.
     */
    public static Performer<Void> deleteDialog(final String dialogId, final boolean forceDelete) {
        return new Performer<Void>() {
            @Override
            protected Void execute() throws QBResponseException {
                QBServer.deleteDialog(QBServer.requireSessionUserId(), dialogId, forceDelete);
                return null;
            }
        };
    }

    public static Performer<Void> updateMessage(final String messageId, final String dialogId, final QBMessageUpdateBuilder builder) {
        return new Performer<Void>() {
            @Override
            protected Void execute() throws QBResponseException {
                // Only the builder's delivered and read flags reach the service in this stub;
                // QuickBlox's update request can also change the message text, which is not passed
                // on here.
                QBServer.updateMessage(QBServer.requireSessionUserId(), dialogId, messageId, builder.isDelivered(), builder.isRead());
                return null;
            }
        };
    }

    /**
     * Null message ids mark every message of the dialog read.
     */
    public static Performer<Void> markMessagesAsRead(final String dialogId, final Collection<String> messageIds) {
        return new Performer<Void>() {
            @Override
            protected Void execute() throws QBResponseException {
                QBServer.markMessagesAsRead(QBServer.requireSessionUserId(), dialogId, messageIds);
                return null;
            }
        };
    }
}
