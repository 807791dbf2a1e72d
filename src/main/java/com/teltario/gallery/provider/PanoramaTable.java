/*
 * Names the panorama_360 content URI, its panorama type column and the column list readers use,
 * and wraps a SQLiteDatabase so each instance method runs the matching SQLiteDatabase call on the
 * panorama_360 table.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class PanoramaTable implements BaseColumns {
    public final static Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/panorama_360");
    public final static String PANORAMA_TYPE = "_panorama_type";
    /**
     * This order is the cursor column order for every PanoramaProviderHelper query except the
     * MediaStore one, with the panorama type last.
     */
    public final static String[] PROJECTION = new String[]{
            PanoramaTable._ID,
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
            PANORAMA_TYPE,
    };
    private final SQLiteDatabase mDb;

    public PanoramaTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String []projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("panorama_360", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, otherwise the new row id.
     */
    public long insert(final ContentValues values) {
        return mDb.insert("panorama_360", null, values);
    }

    public int delete(String selection, String[] selectionArgs) {
        return mDb.delete("panorama_360", selection, selectionArgs);
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("panorama_360", values, selection, selectionArgs);
    }
}
