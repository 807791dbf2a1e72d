/*
 * Wraps a SQLiteDatabase so each method runs against the promote table, and names the URI that
 * helpers address it by.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PromoteTable {
    public final static Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/promote");
    private final SQLiteDatabase mDb;
    public PromoteTable(SQLiteDatabase db) {
        mDb=db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("promote", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * insertOrThrow raises SQLException when the insert fails, unlike SQLiteDatabase.insert, which
     * returns -1.
     */
    public long insert(final ContentValues values) {
        return mDb.insertOrThrow("promote", null, values);
    }

    public int delete(String selection, String[] selectionArgs) {
        return mDb.delete("promote", selection, selectionArgs);
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("promote", values, selection, selectionArgs);
    }
}
