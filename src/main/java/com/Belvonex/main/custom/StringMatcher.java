package com.Belvonex.main.custom;

/**
 * Matches list entries against the letters of an index bar.
 */
public class StringMatcher {

    /**
     * True when value starts with keyword, ignoring case, e.g. ("Anna", "a").
     */
    public static boolean match(String value, String keyword) {
        // An empty keyword matches every value; a null on either side throws.
        return value.toLowerCase().startsWith(keyword.toLowerCase());
    }
}
