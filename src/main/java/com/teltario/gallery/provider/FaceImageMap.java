/*
 * Wraps the SQLite table face_image_map, which links detected faces in images to contacts. The
 * query, insert, delete and update methods pass their arguments straight to the SQLiteDatabase
 * given at construction and return what it returns: a cursor, the new row id, or the number of
 * rows affected. The content URI and the two projections are published for callers that reach the
 * table through a ContentResolver.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FaceImageMap {

    /**
     * The content URI that FaceImageMapHandler passes to the ContentResolver for its queries,
     * inserts, updates and deletes.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/face_image_map");

    /**
     * Every face column, in this order; getFaceInfoByImageId uses this projection.
     */
    public static final String[] PROJECTION_FACE_MAP = new String[] {
        "face_id", "image_id", "contact_id" ,
        "image_file_path", "top", "left",
        "bottom", "right", "orient", "feature"};

    /**
     * The count(*) column is aliased as "count" so callers can read it by name.
     */
    public static final String[] PROJECTION_FACE_COUNT = new String[] {
        "image_id", "count(*) AS count"
    };

    private final SQLiteDatabase mDb;
    public FaceImageMap(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder){
        return mDb.query("face_image_map",
            projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(ContentValues values){
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return mDb.insert("face_image_map", null, values);
    }

    public int delete(String selection, String[] whereArgs){
        return mDb.delete("face_image_map", selection, whereArgs);
    }

    public int update(ContentValues values, String selection, String[] whereArgs){
        return mDb.update("face_image_map",
            values, selection, whereArgs);
    }
}
