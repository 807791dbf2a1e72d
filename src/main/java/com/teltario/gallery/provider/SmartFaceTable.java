/*
 * Holds the SMART_FACE_TABLE provider URIs and the projections callers pass with them, and wraps a
 * SQLiteDatabase with query, insert, delete and update calls fixed to that table. The join
 * projections qualify most columns with their table name because the joined sources share names
 * such as _ID and image_id. An instance stores only the database handle and forwards each call.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartFaceTable implements BaseColumns {
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_FACE_TABLE");
    public static final Uri CONTENT_URI_JOIN_QUERY =
            Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_FACE_JOIN_TABLE");
    public static final Uri CONTENT_URI_QUERY_WITH_FEATURE =
            Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_FACE_JOIN_FEATURE");

    public static final String[] PROJECTION = new String[] {
        _ID,
        "image_id",
        "image_file_path",
        "face_rect",
        "emotion_type",
    };

    /**
     * Holds the same columns, in the same order, as PROJECTION.
     */
    public static final String[] FULL_PROJECTION = new String[] {
        _ID,
        "image_id",
        "image_file_path",
        "face_rect",
        "emotion_type",
    };

    /**
     * Used with CONTENT_URI_JOIN_QUERY. feature_label is left unqualified, so only one joined
     * table may have a column of that name, while emotion_score is taken from SUCH_SMART_TABLE.
     */
    public static final String[] STORED_FACE_PROJECTION = new String[] {
            "SMART_FACE_TABLE" + "." + _ID,
            "SMART_FACE_TABLE" + "." + "image_id",
            "feature_label",
            "SUCH_SMART_TABLE.emotion_score",
            "SMART_FACE_TABLE" + "." + "image_file_path",
            "SMART_FACE_TABLE" + "." + "face_rect",
            "SMART_FACE_TABLE" + "." + "emotion_type",
            "SMART_FACE_TABLE" + "." + "cover",
            "SMART_FACE_TABLE" + "." + "face_quality",
            "SMART_FACE_TABLE" + "." + "title",
            "SMART_FACE_TABLE" + "." + "datetaken",
    };

    /**
     * Pairs each face's columns with the feature column of SMART_FEATURE_TABLE.
     */
    public static final String[] FACE_WITH_FEATURE_PROJECTION = new String[] {
            "SMART_FACE_TABLE" + "." + _ID,
            "SMART_FACE_TABLE" + "." + "image_id",
            "SMART_FACE_TABLE" + "." + "image_file_path",
            "SMART_FACE_TABLE" + "." + "face_rect",
            "SMART_FACE_TABLE" + "." + "emotion_type",
            "SMART_FACE_TABLE" + "." + "cover",
            "SMART_FACE_TABLE" + "." + "face_quality",
            "SMART_FEATURE_TABLE" + "." + "feature",
            };

    public static final String[] PROJECTION_AVERAGE = new String[] {
        "avg(" + "attribute_attractive" + ")",
    };

    public static final String[] FEATURE_PROJECTION = new String[] {
        _ID,
        "image_id",
    };

    public static final String[] MEDIA_STORE_PROJECTION = new String[] {
        "image_id",
        "image_file_path",
    };

    public static final String[] PROJECTION_ID_COUNT = new String[] {
        "count(" + _ID + ")",
    };

    /**
     * Returns a single row whose first column the count helpers read with getInt(0).
     */
    public static final String[] PROJECTION_TYPE_COUNT = new String[] {
        "count(" + "emotion_type" + ")",
    };

    public static final String[] PROJECTION_COVER = new String[] {
        "cover",
    };

    private final SQLiteDatabase mDb;

    public SmartFaceTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query("SMART_FACE_TABLE", projection, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Lets the caller name the table, so reads can target other tables through the same database.
     */
    public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query(tableName, projection, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * insertOrThrow raises SQLException on failure instead of returning -1 as
     * SmartFeatureTable.insert does.
     */
    public long insert(ContentValues values) {
        return mDb.insertOrThrow("SMART_FACE_TABLE", null, values);
    }
    
    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("SMART_FACE_TABLE", whereClause, whereArgs);
    }
    
    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update("SMART_FACE_TABLE", values, whereClause, whereArgs);
    }
    
}
