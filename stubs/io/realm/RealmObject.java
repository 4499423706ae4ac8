package io.realm;

/**
 * Stand-in for Realm's model base class: the models extend it and keep their data in plain
 * fields, which the in-memory Realm stand-in reads and writes by reflection.
 */
public abstract class RealmObject {
}
