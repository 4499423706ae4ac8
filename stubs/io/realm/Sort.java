package io.realm;

/**
 * Stand-in for Realm's sort order (in-memory Realm stand-in).
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
