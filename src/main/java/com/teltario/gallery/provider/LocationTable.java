/*
 * Gives direct SQLite access to the location table, plus the URI and column lists that
 * LocationProviderHelper uses to reach it through a content provider. An instance wraps one
 * SQLiteDatabase and runs query, insert, update and delete on the table named location. Inserts
 * and updates use the IGNORE conflict policy.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class LocationTable implements BaseColumns {

    /**
     * Database handle supplied by the caller; this class never opens or closes it.
     */
    private final SQLiteDatabase mDb;

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.teltario.gallery.stamp.provider/location");

    public static final String[] PROJECTION = new String[]{
            _ID,
            "media_type",
            "title",
            "mime_type",
            "latitude",
            "longitude",
            "datetaken",
            "date_added",
            "date_modified",
            "_data",
            "bucket_id",
            "_size",
            "bucket_display_name",
            "description",
            "orientation",
            "width",
            "height",
            "duration",
            "resolution",
            "_display_name",
            "_group_type",
            "_group_name",
            "_group_address",
    };

    /**
     * count(*) is an aggregate. With no GROUP BY, which query below never passes, the result
     * collapses to one row counting all matches, and the other columns come from one of those
     * rows.
     */
    public static final String[] PROJECTION_WITH_COUNT = new String[]{
            _ID,
            "media_type",
            "title",
            "mime_type",
            "latitude",
            "longitude",
            "datetaken",
            "date_added",
            "date_modified",
            "_data",
            "bucket_id",
            "_size",
            "bucket_display_name",
            "description",
            "orientation",
            "width",
            "height",
            "duration",
            "resolution",
            "_display_name",
            "_group_type",
            "_group_name",
            "_group_address",
            "count(*) as _group_count",
    };

    /**
     * Only _id, for counting rows without reading the other columns.
     */
    public static final String[] PROJECTION_ID_ONLY = new String[]{
            _ID,
    };

    public static final String[] PROJECTION_ID_DATA_ORIENTATION = new String[]{
            _ID,
            "_data",
            "orientation",
    };


    public LocationTable(SQLiteDatabase db) {
        this.mDb = db;
    }

    /**
     * groupBy and having are always null here, so grouping can only come from the selection or
     * sort order text.
     */
    public Cursor query(String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return mDb.query("location", projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(ContentValues values) {
        // With CONFLICT_IGNORE, a row that would break a constraint is not inserted and -1 is
        // returned instead of an exception.
        return mDb.insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("location", whereClause, whereArgs);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        // CONFLICT_IGNORE leaves a row unchanged when its new values would break a constraint,
        // such as a unique key, and that row is not counted in the returned number.
        return mDb.updateWithOnConflict("location", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

}
