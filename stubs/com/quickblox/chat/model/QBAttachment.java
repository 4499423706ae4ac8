package com.quickblox.chat.model;

/**
 * Stand-in for the QuickBlox SDK: a file attached to a chat message; the id is the uid of the
 * file in the in-process service (com.quickblox.content.QBContent).
 */
public class QBAttachment {
    private String id;
    private String name;
    private String type;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
