/*
 * Holds the column names, content URI and projections of SMART_LABEL_TABLE for resolver-side
 * callers. Its instance methods run query, insert, delete and update on that table through the
 * SQLiteDatabase passed in.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartLabelTable implements BaseColumns {
    private final SQLiteDatabase mDb;
    private static final String TABLE_NAME = "SMART_LABEL_TABLE";

    // original_label == represent which original label will be cast to "present_label"
    public static final String ORIGINAL_LABEL = "original_label";
    public static final String PRESENT_LABEL = "present_label";
    public static final String LABEL_NAME = "label_name";
    public static final String NAME_TIME_STAMP = "name_time_stamp";

    /**
     * Resolver-side callers use this URI, and the table name forms its last path segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/"
                + TABLE_NAME);

    public static final String[] PROJECTION = {
            _ID,
            ORIGINAL_LABEL,
            PRESENT_LABEL,
            LABEL_NAME,
            NAME_TIME_STAMP
    };

    /**
     * The count comes first and the label second, for queries that group by present label; callers
     * read the count at index 0.
     */
    public static final String[] JOIN_COUNT_PROJECTION = {
            "count(DISTINCT image_id)",
            PRESENT_LABEL
    };

    public SmartLabelTable(SQLiteDatabase db) {
        this.mDb = db;
    }

    public Cursor query(String[] projection, String selection,
                        String[] selectionArgs, String orderBy) {
        // Passes straight to SQLiteDatabase with no GROUP BY or HAVING, so grouping has to come
        // from the caller's selection.
        return mDb.query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, orderBy);
    }

    public long insert(ContentValues value) {
        return mDb.insert(TABLE_NAME, null, value);
    }

    public int delete(String where, String[] whereArgs) {
        return mDb.delete(TABLE_NAME, where, whereArgs);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        return mDb.update(TABLE_NAME, values, where, whereArgs);
    }
}
