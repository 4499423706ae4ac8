package io.realm.exceptions;

/**
 * Stand-in for Realm's schema-change error. The in-memory Realm stand-in keeps no schema on disk,
 * so nothing here throws it; DBController catches it.
 */
public class RealmMigrationNeededException extends RuntimeException {
}
