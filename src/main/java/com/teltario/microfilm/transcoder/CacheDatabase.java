/*
 * Stores, per source path, one row of the source's properties at conversion time in a private
 * SQLite table, opened lazily through one shared helper. insertCache replaces any earlier row for
 * the same path, getCacheValues reads a row back as strings in CACHE_KEYS order, and deleteCache
 * drops a row by its id.
 */
package com.teltario.microfilm.transcoder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.gallery.app.EPhotoAppImpl;

/**
 * The videos converted for sharing: for each source file, what it was like when it was converted,
 * so a cached copy is used only while the source is unchanged.
 */
public class CacheDatabase {
    private static final String TABLE = "transcode_cache";

    /** _id first and cache_time last; the keys between them must match for a cache to hold. */
    public static final String[] CACHE_KEYS = {"_id", "_data", "date_modified", "_size",
            "orientation", "width", "height", "duration", "cache_time"};

    private static Helper sHelper;

    /**
     * Synchronized so concurrent first calls create just one Helper; later calls reuse it.
     */
    private static synchronized SQLiteDatabase db() {
        if (sHelper == null) {
            sHelper = new Helper(EPhotoAppImpl.getAppContext());
        }
        return sHelper.getWritableDatabase();
    }

    public static void insertCache(ContentResolver resolver, ContentValues values) {
        // Deleting rows with the same _data first leaves at most one row per source path.
        db().delete(TABLE, "_data=?", new String[]{values.getAsString("_data")});
        db().insert(TABLE, null, values);
    }

    public static ContentValues getCacheValues(ContentResolver resolver, String path) {
        // Columns are requested in CACHE_KEYS order, so cursor index i matches CACHE_KEYS[i];
        // try-with-resources closes the cursor on every return.
        try (Cursor c = db().query(TABLE, CACHE_KEYS, "_data=?", new String[]{path}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < CACHE_KEYS.length; i++) {
                // Every column comes back as a string, _id and cache_time included.
                values.put(CACHE_KEYS[i], c.getString(i));
            }
            return values;
        }
    }

    public static void deleteCache(ContentResolver resolver, int id) {
        db().delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1; onUpgrade does nothing, so a version change would leave the table
            // as it is.
            super(context, "transcode_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " date_modified TEXT, _size TEXT, orientation TEXT, width TEXT, height TEXT,"
                    + " duration TEXT, cache_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
