package com.facebook.accountkit;

/**
 * Stand-in for an AccountKit account (AccountKit sign-in stand-in): the one that signed in last.
 */
public class Account {

    private final String id;
    private final PhoneNumber phoneNumber;
    private final String email;

    Account(String id, PhoneNumber phoneNumber, String email) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
