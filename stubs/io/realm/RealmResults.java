package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm's query results (in-memory Realm stand-in): a list of the stored objects that
 * matched, taken when the query ran.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * A sorted copy of these results; null values come first in ascending order.
     */
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        ArrayList<E> sorted = new ArrayList<E>(rows);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E lhs, E rhs) {
                Comparable l = (Comparable) Realm.read(lhs, fieldName);
                Comparable r = (Comparable) Realm.read(rhs, fieldName);
                int result = (l == null) ? (r == null ? 0 : -1) : (r == null ? 1 : l.compareTo(r));
                return sortOrder == Sort.DESCENDING ? -result : result;
            }
        });
        // This is a snapshot taken now, unlike Realm's results, which update themselves as the
        // data changes.
        return new RealmResults<E>(realm, sorted);
    }

    /**
     * Deletes these objects from their table; the results are empty afterwards.
     */
    public void deleteAllFromRealm() {
        realm.remove(rows);
        rows.clear();
    }
}
