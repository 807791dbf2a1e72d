/*
 * Declares the group table URI and projection, and wraps a SQLiteDatabase with query, insert,
 * delete and update calls on SUCH_SMART_TABLE_GROUP; an instance holds only the database handle.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartGroupTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/SUCH_SMART_TABLE_GROUP");
    public static final String[] PROJECTION = new String[] {
        _ID,
        "label_list",
        "group_name",
        };

    private final SQLiteDatabase mDb;

    public SmartGroupTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query("SUCH_SMART_TABLE_GROUP", projection, selection, selectionArgs, null, null, orderBy);
    }

    public long insert(ContentValues values) {
        // Returns the new row id, or -1 on failure without throwing.
        return mDb.insert("SUCH_SMART_TABLE_GROUP", null, values);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("SUCH_SMART_TABLE_GROUP", whereClause, whereArgs);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update("SUCH_SMART_TABLE_GROUP", values, whereClause, whereArgs);
    }
}
