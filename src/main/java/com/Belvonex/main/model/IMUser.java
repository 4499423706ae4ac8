/*
 * Stores name and login strings next to an int id. Because id is the primary key, it must be
 * unique across stored users, and a row can be looked up by it.
 */
package com.Belvonex.main.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm row for a messaging user, keyed by id.
 */
public class IMUser extends RealmObject {

    private String name;
    private String login;
    @PrimaryKey
    private int id;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
