package com.facebook.accountkit.ui;

/**
 * Stand-in for AccountKit's sign-in kind (AccountKit sign-in stand-in).
 */
public enum LoginType {
    PHONE,
    EMAIL
}
