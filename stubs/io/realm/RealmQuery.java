package io.realm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for Realm's query (in-memory Realm stand-in): starts from the rows of the table when
 * where() is called and drops the rows that fail each condition; fields are read by name.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final ArrayList<E> rows;

    RealmQuery(Realm realm, ArrayList<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return keepEqual(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return keepEqual(fieldName, value);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            if (Realm.read(it.next(), fieldName) == null)
                it.remove();
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAll().sort(fieldName, Sort.ASCENDING);
    }

    private RealmQuery<E> keepEqual(String fieldName, Object value) {
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            Object stored = Realm.read(it.next(), fieldName);
            if (value == null ? stored != null : !value.equals(stored))
                it.remove();
        }
        return this;
    }
}
