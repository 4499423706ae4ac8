package com.facebook.accountkit;

/**
 * Stand-in for an AccountKit phone number (AccountKit sign-in stand-in): the number with its
 * country code, e.g. "+14155550123".
 */
public class PhoneNumber {

    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
