/*
 * Serves the contacts provider's URIs from an in-memory SQLite database. Inserts go to
 * raw_contacts or rows, chosen by the first path segment. Queries and updates go through the data
 * view, which adds contact id, lookup key, display name and a has-phone flag to each row. add
 * fills a contact through the resolver, so this provider must already be created and registered.
 */
package com.Belvonex.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The host's part: the device's contacts provider, in memory, with the columns that the app reads
 * and writes (raw contacts, their data rows, the phone lookup and deleting by lookup key).
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Phone mimetype, used by the view's has_phone_number test, the phone lookup filter and add.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives a memory-only database, so its contents live only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, is_super_primary INTEGER)");
        // contact_id and lookup both equal raw_contact_id, so a lookup key is the raw id.
        // display_name comes from the contact's structured-name row. has_phone_number is 1 when
        // any phone row exists for that contact.
        db.execSQL("CREATE VIEW data AS SELECT r.*, r.raw_contact_id AS contact_id, r.raw_contact_id AS lookup,"
                + " n.data1 AS display_name, NULL AS photo_thumb_uri, CAST(EXISTS (SELECT 1 FROM rows p"
                + " WHERE p.raw_contact_id = r.raw_contact_id AND p.mimetype = '" + PHONE + "') AS INTEGER) AS has_phone_number"
                + " FROM rows r LEFT JOIN rows n ON n.raw_contact_id = r.raw_contact_id"
                + " AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /** Adds a device contact with one mobile number; for tests and the start. */
    public static void add(android.content.Context ctx, String name, String number) throws Exception {
        // Empty values still insert because insert passes account_type as the null-column hack.
        Uri raw = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", ContentUris.parseId(raw));
        row.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row.put("data1", name);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        // The same values are reused, so raw_contact_id carries over and data1 is overwritten;
        // only the phone row gets data2.
        row.put("mimetype", PHONE);
        row.put("data1", number);
        row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Exact text match on the number: "+447911123456" finds only a phone row stored as exactly
        // that. The caller's selection is ignored here.
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            return db.query("data", projection, "mimetype = ? AND data1 = ?",
                    new String[]{PHONE, uri.getLastPathSegment()}, null, null, sort);
        }
        return db.query("data", projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = "raw_contacts".equals(uri.getPathSegments().get(0)) ? "raw_contacts" : "rows";
        // db.insert gives -1 when the insert fails, and that -1 then ends the returned URI.
        return ContentUris.withAppendedId(uri, db.insert(table, "account_type", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if ("raw_contacts".equals(uri.getPathSegments().get(0))) {
            // Updates to raw contacts change nothing and report 0 rows.
            return 0;
        }
        // The selection is checked against the data view, so it can use view columns such as
        // contact_id.
        return db.update("rows", values, "_id IN (SELECT _id FROM data WHERE " + selection + ")", args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The key is a raw contact id, because the view sets lookup to it. The selection and args
        // are not used, and the count covers data rows only.
        String key = uri.getLastPathSegment();
        db.delete("raw_contacts", "_id = ?", new String[]{key});
        return db.delete("rows", "raw_contact_id = ?", new String[]{key});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
