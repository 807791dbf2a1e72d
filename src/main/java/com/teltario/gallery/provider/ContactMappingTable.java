/*
 * Write-only wrapper for the people-contact mapping table. replace runs SQLite INSERT OR REPLACE,
 * so a row that conflicts on a unique key is overwritten, and it returns the row id or -1.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactMappingTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/people_contact_mapping");
    private static final String TABLE_NAME = "people_contact_mapping";


    private final SQLiteDatabase mDb;

    public ContactMappingTable(SQLiteDatabase db) {
        mDb = db;
    }

    public long replace(ContentValues values) {
        return mDb.replace(TABLE_NAME, null, values);
    }
}
