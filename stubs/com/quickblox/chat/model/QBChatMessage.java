package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the QuickBlox SDK: a chat message of the in-process chat service
 * (com.quickblox.server.QBServer). A new message gets a unique id; messages are equal when
 * their ids are. Dates are in seconds.
 */
public class QBChatMessage {
    private static final AtomicLong counter = new AtomicLong((long) (Math.random() * 0xFFFFFFL) << 24);

    private String id;
    private String body;
    private String dialogId;
    private Integer senderId;
    private Integer recipientId;
    private long dateSent;
    private boolean saveToHistory;
    private boolean markable;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Collection<QBAttachment> attachments = new ArrayList<QBAttachment>();
    private Collection<Integer> deliveredIds = new ArrayList<Integer>();
    private final Collection<Integer> readIds = new ArrayList<Integer>();

    public QBChatMessage() {
        id = String.format("%08x%016x", System.currentTimeMillis() / 1000, counter.incrementAndGet());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }

    public void setDeliveredIds(Collection<Integer> deliveredIds) {
        this.deliveredIds = deliveredIds;
    }

    /**
     * The users who read the message (the sender among them once the service stored it); never
     * null.
     */
    public Collection<Integer> getReadIds() {
        return readIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QBChatMessage)) {
            return false;
        }
        String otherId = ((QBChatMessage) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "QBChatMessage{id=" + id + ", dialogId=" + dialogId + ", senderId=" + senderId
                + ", body=" + body + ", properties=" + properties + "}";
    }
}
