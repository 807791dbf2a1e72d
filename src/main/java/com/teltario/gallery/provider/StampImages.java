package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Thin wrapper over the face_image table (one row per scanned image: whether it has a face,
 * whether it was tagged and detected). Selections and arguments are passed to SQLite unchanged.
 */
public class StampImages {

    public static final class FaceImage {
        public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/face_image");
    }

    public static final String[] PROJECTION_FACE = new String[] {
        "_id", "image_id", "has_face", "face_tagged",
        "image_path", "image_file_path", "image_name", "image_date"};

    public static final String[] PROJECTION_IMAGE = new String[] {
        "_id", "image_id", "photo_detected"};

    private final SQLiteDatabase mDb;

    public StampImages(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(String table, ContentValues values) {
        return mDb.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String selection, String[] whereArgs) {
        return mDb.update(table, values, selection, whereArgs);
    }

    public int delete(String table, String selection, String[] whereArgs) {
        return mDb.delete(table, selection, whereArgs);
    }
}
