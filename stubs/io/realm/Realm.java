package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the Realm database: an in-memory object store that lives as long as the process,
 * one table (a list in insertion order) per model class.
 * The stored objects are the live rows: queries and createObject hand out the stored objects
 * themselves, so setters called on them (inside a transaction, as DBController does) change the
 * stored data. insert and insertOrUpdate copy the fields of the given object in, so the caller's
 * object stays unmanaged and can be changed and inserted again as a new row.
 * Write transactions are serialised by one lock; a failed transaction is not rolled back.
 */
public class Realm {

    static boolean initialized;

    private static final HashMap<Class<?>, ArrayList<RealmObject>> tables = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public static Realm getDefaultInstance() {
        return getInstance(new RealmConfiguration.Builder().build());
    }

    /**
     * Drops every stored object.
     */
    public static void deleteRealm(RealmConfiguration configuration) {
        synchronized (tables) {
            tables.clear();
        }
    }

    public void beginTransaction() {
        // The reentrant lock lets the same thread begin a transaction again, unlike Realm, which
        // refuses nested transactions.
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Changes made before an exception are kept and no error is swallowed here. Realm
            // instead cancels the transaction on an exception, then rethrows.
            commitTransaction();
        }
    }

    /**
     * Stores a copy as a new row; a row with the same primary key is refused.
     */
    public void insert(RealmObject object) {
        synchronized (tables) {
            Field key = primaryKey(object.getClass());
            if (key != null && findByKey(object, key) != null)
                throw new IllegalArgumentException("Primary key value already exists: " + read(object, key));
            table(object.getClass()).add(copy(object, newObject(object.getClass())));
        }
    }

    /**
     * Copies the fields into the stored row with the same primary key, else stores a copy as a new
     * row.
     */
    public void insertOrUpdate(RealmObject object) {
        synchronized (tables) {
            Field key = primaryKey(object.getClass());
            RealmObject stored = (key == null) ? null : findByKey(object, key);
            if (stored != null)
                copy(object, stored);
            else
                table(object.getClass()).add(copy(object, newObject(object.getClass())));
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (tables) {
            // This neither checks for an open write transaction nor asks for a primary key value,
            // unlike Realm, which throws IllegalStateException outside a transaction.
            E object = newObject(clazz);
            table(clazz).add(object);
            return object;
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (tables) {
            table(clazz).clear();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (tables) {
            return new RealmQuery<E>(this, new ArrayList<E>((List<E>) table(clazz)));
        }
    }

    /**
     * Removes these stored objects (compared by identity) from their table.
     */
    void remove(List<? extends RealmObject> objects) {
        synchronized (tables) {
            for (RealmObject object : objects) {
                List<RealmObject> table = table(object.getClass());
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Value of the named field of a model object.
     */
    static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            try {
                return read(object, c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getName());
    }

    private static Object read(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ArrayList<RealmObject> table(Class<?> clazz) {
        ArrayList<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.isAnnotationPresent(PrimaryKey.class))
                    return field;
        return null;
    }

    private static RealmObject findByKey(RealmObject object, Field key) {
        Object value = read(object, key);
        for (RealmObject stored : table(object.getClass())) {
            Object storedValue = read(stored, key);
            if (value == null ? storedValue == null : value.equals(storedValue))
                return stored;
        }
        return null;
    }

    private static <E> E newObject(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E extends RealmObject> E copy(RealmObject from, E to) {
        try {
            for (Class<?> c = from.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()))
                        continue;
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }
}
