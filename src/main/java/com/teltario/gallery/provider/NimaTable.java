/*
 * Runs query, insert, update and delete against the NIMA_TABLE table of the SQLiteDatabase it is
 * given, and also exposes a content URI for that table.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class NimaTable implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/NIMA_TABLE");
    private final SQLiteDatabase mDb;

    public NimaTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                  String order) {
        // No grouping or having clause; projection, selection and order pass straight to SQLite.
        return mDb.query("NIMA_TABLE", projection, selection,
                selectionArgs, null, null, order);
    }

    public long insert(ContentValues values) {
        // A row that conflicts with a constraint is ignored rather than replacing the existing row
        // or raising an exception.
        return mDb.insertWithOnConflict("NIMA_TABLE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int delete(String selection, String[] selectionArgs) {
        return mDb.delete("NIMA_TABLE", selection, selectionArgs);
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("NIMA_TABLE", values, selection, selectionArgs);
    }

}
