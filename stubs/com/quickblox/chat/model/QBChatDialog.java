package com.quickblox.chat.model;

import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.QBServer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QuickBlox SDK: a dialog as the app holds it; a copy of what the in-process
 * chat service (com.quickblox.server.QBServer) keeps. Sending, typing and receipts go to the
 * service as the user signed in to the app's QBChatService; listeners added here get what the
 * service delivers to that user in the dialog with this id.
 */
public class QBChatDialog {
    private String dialogId;
    private String name;
    private String photo;
    private String roomJid;
    private QBDialogType type;
    private Integer userId;
    private ArrayList<Integer> occupants = new ArrayList<Integer>();
    private QBDialogCustomData customData;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer unreadMessageCount;
    private QBChatService chatService;

    public QBChatDialog() {
    }

    public QBChatDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * An ArrayList (callers cast it).
     */
    public List<Integer> getOccupants() {
        return occupants;
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        occupants = occupantsIds == null ? null : new ArrayList<Integer>(occupantsIds);
    }

    public QBDialogCustomData getCustomData() {
        return customData;
    }

    public void setCustomData(QBDialogCustomData customData) {
        this.customData = customData;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void initForChat(QBChatService chatService) {
        this.chatService = chatService;
    }

    /**
     * Succeeds (on the main looper) while the app's chat user is logged in; the service keeps no
     * room presence, so no history comes with it.
     */
    public void join(DiscussionHistory history, final QBEntityCallback callback) {
        QBServer.post(new Runnable() {
            @Override
            public void run() {
                if (QBServer.getChatUserId() == null) {
                    callback.onError(new QBResponseException("Chat is not logged in"));
                } else {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBServer.sendMessage(chatUserId(), dialogId, message);
    }

    public void readMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        QBServer.readMessage(chatUserId(), message.getDialogId() != null ? message.getDialogId() : dialogId, message.getId(), message.getSenderId());
    }

    public void deliverMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBServer.deliverMessage(chatUserId(), message.getDialogId() != null ? message.getDialogId() : dialogId, message.getId(), message.getSenderId());
    }

    public void sendIsTypingNotification() throws SmackException.NotConnectedException {
        QBServer.sendTyping(chatUserId(), dialogId, true);
    }

    public void sendStopTypingNotification() throws SmackException.NotConnectedException {
        QBServer.sendTyping(chatUserId(), dialogId, false);
    }

    public void addMessageListener(QBChatDialogMessageListener listener) {
        QBServer.addDialogMessageListener(this, listener);
    }

    public void removeMessageListrener(QBChatDialogMessageListener listener) {
        QBServer.removeDialogMessageListener(this, listener);
    }

    public void addIsTypingListener(QBChatDialogTypingListener listener) {
        QBServer.addDialogTypingListener(this, listener);
    }

    private static Integer chatUserId() throws SmackException.NotConnectedException {
        Integer id = QBServer.getChatUserId();
        if (id == null) {
            throw new SmackException.NotConnectedException();
        }
        return id;
    }
}
