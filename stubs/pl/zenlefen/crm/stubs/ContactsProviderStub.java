package pl.zenlefen.crm.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is the host's,
 * not the app's. It keeps raw contacts (source id, deleted flag) and their data rows in SQLite and
 * answers just the query, insert (so that batches with back references work), update and delete
 * that ContactsSyncPlugin calls. A delete marks the raw contact deleted, as the phone's provider does
 * for a caller that is not a sync adapter.
 */
public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT,"
            + " sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    /** content://com.android.contacts/raw_contacts[/id] or content://com.android.contacts/data. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        return db.update("raw_contacts", deleted, "_id=?", new String[]{ String.valueOf(ContentUris.parseId(uri)) });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
