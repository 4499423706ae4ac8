/*
 * Realm-persisted chat message keyed by id, built from a QuickBlox QBChatMessage. The converting
 * constructor derives a numeric type and status from the message's custom properties, its read and
 * delivered id lists, and its first attachment. Location coordinates are kept as strings, and only
 * the attachment's id is stored, not its content. The no-argument constructor and the setters
 * store fields as given.
 */
package com.Belvonex.main.model;

import android.support.annotation.NonNull;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class FNChatMessage extends RealmObject {
    /**
     * Custom message property key read for the sender's display name.
     */
    public static final String SENDER_NAME = "sender_name";
    @PrimaryKey
    private String id;
    @NonNull
    private String body;
    private int type; //0 - text | 1 - image | 2 - audio | 3 - location
    /**
     * Stays 0 unless the constructor sets it: 1 for read, 2 for delivered while the read property
     * is "0".
     */
    private int status;
    private long date;
    private long senderId;
    private String dialogId;
    private String lat;
    private String lon;
    private String attachment;
    private String senderName;

    public FNChatMessage() {
    }

    public FNChatMessage(QBChatMessage msg) {
        setId(msg.getId());
        setDialogId(msg.getDialogId());
        setDate(msg.getDateSent());
        setType(0);
        // A null body is turned into an empty string here, before setBody is called.
        setBody(msg.getBody() == null ? "" : msg.getBody());
        setSenderId(msg.getSenderId());
        // The status checks run in order and later ones win. For example, a read property of "0"
        // with readIds of size 2 and deliveredIds of size 2 first sets 1 and then overwrites it
        // with 2. An id list needs more than one entry to count.
        if (msg.getProperty("read") != null && msg.getProperty("read").toString().equals("1"))
            setStatus(1);
        if (msg.getReadIds() != null && msg.getReadIds().size() > 1)
            setStatus(1);
        if (msg.getProperty("read") != null && msg.getProperty("read").toString().equals("0"))
            if (msg.getDeliveredIds() != null && msg.getDeliveredIds().size() > 1)
                setStatus(2);
        if (msg.getAttachments() != null && msg.getAttachments().size() > 0) {
            // Only the first element of the copied attachment collection is used; any type other
            // than image or audio leaves type 0 and no attachment id.
            List<QBAttachment> list = new ArrayList<QBAttachment>(msg.getAttachments());
            QBAttachment qbAttachment = list.get(0);
            if (qbAttachment.getType().equals("image")) {
                setType(1);
                setAttachment(qbAttachment.getId());
            }
            if (qbAttachment.getType().equals("audio")) {
                setType(2);
                setAttachment(qbAttachment.getId());
            }
        }
        // A location property overrides any attachment type, and the latitude and longitude
        // properties must then be present, or toString throws.
        if (msg.getProperty("type")!=null)
            if (msg.getProperty("type").equals("location")) {
                setType(3);
                setLat(msg.getProperty("latitude").toString());
                setLon(msg.getProperty("longitude").toString());
            }
        // The cast requires the property to be a String or absent.
        setSenderName((String)msg.getProperty(SENDER_NAME));
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long sender_id) {
        this.senderId = sender_id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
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
        if (body == null)
            this.body = "";
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
