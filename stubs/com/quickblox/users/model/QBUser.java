package com.quickblox.users.model;

import java.util.Date;

/**
 * Stand-in for the QuickBlox SDK: a user of the in-process chat service (com.quickblox.server.QBServer).
 * The id is given by the service (on sign-in it is set on the user passed in).
 */
public class QBUser {
    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private Date lastRequestAt;

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getLastRequestAt() {
        return lastRequestAt;
    }

    public void setLastRequestAt(Date lastRequestAt) {
        this.lastRequestAt = lastRequestAt;
    }
}
