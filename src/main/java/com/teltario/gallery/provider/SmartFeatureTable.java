/*
 * Declares the SMART_FEATURE_TABLE URI and projection, and wraps a SQLiteDatabase with thin query,
 * insert, delete and update calls fixed to that table.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartFeatureTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_FEATURE_TABLE");

    public static final String[] PROJECTION = new String[] {
        _ID,
        "extracted_id",
        "feature",
    };

    private final SQLiteDatabase mDb;

    public SmartFeatureTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query("SMART_FEATURE_TABLE", projection, selection, selectionArgs, null, null, orderBy);
    }

    public long insert(ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so callers must check
        // the returned id.
        return mDb.insert("SMART_FEATURE_TABLE", null, values);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("SMART_FEATURE_TABLE", whereClause, whereArgs); 
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update("SMART_FEATURE_TABLE", values, whereClause, whereArgs);
    }

}
