/*
 * Names the settings table, its content URI and its projection, and forwards query, insert, delete
 * and update on that table to the database given at construction. Each row pairs a setting name
 * with a value, next to the _id column from BaseColumns.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class GallerySettingsTable implements BaseColumns {
    private static final String TABLE_NAME = "gallery_settings_table";
    /**
     * The URI path is the table name, so the two change together.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/" + TABLE_NAME);
    
    private static final String COLUMN_GSP_NAME = "setting_name";
    private static final String COLUMN_GSP_VALUE = "setting_value";
    
    /**
     * Column order is _id, name, value, and cursor indexes for this projection follow that order.
     * The name and value strings match the literals used in GallerySettingsProviderHelper.
     */
    public static final String[] PROJECTION = {
        _ID,
        COLUMN_GSP_NAME,
        COLUMN_GSP_VALUE
    };
    
    
    private final SQLiteDatabase mDb;
    
    
    public GallerySettingsTable(SQLiteDatabase db) {
        mDb = db;
    }


    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    
    public long insert(ContentValues values) {
        return mDb.insert(TABLE_NAME, null, values);
    }
    
    
    public int delete(String where, String[] whereArgs) {
        return mDb.delete(TABLE_NAME, where, whereArgs);
    }
    
    
    public int update(ContentValues values, String where, String[] whereArgs) {
        return mDb.update(TABLE_NAME, values, where, whereArgs);
    }
}
