/*
 * Realm-persisted chat dialog keyed by id, built from a QuickBlox QBChatDialog plus a display
 * name, image URI and country code supplied by the caller. Occupant ids are stored as one
 * comma-joined string and turned back into a list of Integers on read. A dialog is marked as an
 * SMS chat only when its custom data holds isSmsChat set to true; otherwise msgType stays 0.
 */
package com.Belvonex.main.model;

import com.Belvonex.main.qBlox.ChatHelper;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class FNDialog extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    private String imgUri;
    private String lastMsg;
    private int msgCount;
    private long date;
    private boolean isGroup;
    /**
     * Comma-separated occupant ids such as "12,34", written only through wrapOccupants.
     */
    private String occupants;
    private int msgType; // 0 - regular chat | 1 - SMS chat
    private String countryIso;

    public FNDialog() {
    }

    public FNDialog(QBChatDialog dialog, String name, String imgUri, String countryIso) {
        setId(dialog.getDialogId());
        setLastMsg(dialog.getLastMessage() == null ? "" : dialog.getLastMessage());
        // A null unread count leaves msgCount at 0.
        if (dialog.getUnreadMessageCount() != null)
            setMsgCount(dialog.getUnreadMessageCount());
        setDate(dialog.getLastMessageDateSent());
        setName(name);
        setImgUri(imgUri);
        setCountryIso(countryIso);
        setGroup(dialog.getType() == QBDialogType.GROUP);
        this.occupants = wrapOccupants(dialog.getOccupants());
        // The key is checked before its value is read; the value must be a Boolean, and a stored
        // null would fail the unboxing.
        if (dialog.getCustomData() != null && dialog.getCustomData().getFields().containsKey("isSmsChat") && (Boolean) dialog.getCustomData().getFields().get("isSmsChat"))
            setMsgType(ChatHelper.SMS_TYPE);
    }

    /**
     * Puts a comma before each id and drops the first character: [12, 34] becomes ",12,34" and
     * then "12,34". The list must be non-empty, because substring(1) on an empty string throws.
     */
    private String wrapOccupants(List<Integer> occupants) {
        StringBuffer result = new StringBuffer();
        for (int id : occupants)
            result.append(",").append(id);
        return result.toString().substring(1);
    }

    public ArrayList<Integer> getOccupants() {
        ArrayList<Integer> list = new ArrayList<>();
        // Parses each piece back with Integer.parseInt; a null or empty stored string fails here,
        // so the field must first be set by the constructor or setOccupants.
        for (String id : this.occupants.split(","))
            list.add(Integer.parseInt(id));
        return list;
    }

    public void setOccupants(ArrayList<Integer> occupants) {
        this.occupants = wrapOccupants(occupants);
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUri() {
        return imgUri;
    }

    public void setImgUri(String imgUri) {
        this.imgUri = imgUri;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        if (lastMsg == null)
            this.lastMsg = "";
        this.lastMsg = lastMsg;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
