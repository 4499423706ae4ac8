package com.facebook.accountkit;

/**
 * Stand-in for AccountKit's access token (AccountKit sign-in stand-in). Not made here: a
 * ResponseType.CODE sign-in leaves no access token on the device.
 */
public class AccessToken {

    private final String accountId;

    AccessToken(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
