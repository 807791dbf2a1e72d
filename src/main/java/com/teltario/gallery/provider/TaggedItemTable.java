/*
 * Runs query, insert, delete and update on the taggeditems table of the caller's SQLiteDatabase.
 * It also holds the provider URI and the column lists that the helper class uses for this table.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class TaggedItemTable implements BaseColumns {

    private final SQLiteDatabase mDb;

    public TaggedItemTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(final String projection[], final String selection, final String selectionArgs[], final String sort) {
        // Passes no group-by or having clause, so callers can only filter and sort.
        return mDb.query("taggeditems", projection, selection, selectionArgs, null, null, sort);
    }

    public long insert(ContentValues values) {
        return mDb.insert("taggeditems", null, values);
    }

    public int delete(final String where, final String whereArgs[]) {
        return mDb.delete("taggeditems", where, whereArgs);
    }

    public int update(final ContentValues values, final String where, final String whereArgs[]) {
        return mDb.update("taggeditems", values, where, whereArgs);
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp" + ".provider/" + "taggeditems");
    public final short INVALID = -1;

    /**
     * Holds media-store columns copied into each item row plus the tag id, name and type, since
     * there is one item row per photo and tag.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        "_media_store_id",
        "media_type",

        // Image attributes
        "title",
        "mime_type",
        "latitude",
        "longitude",

        // date time
        "datetaken",
        "date_added",
        "date_modified",

        "_data",
        "bucket_id",
        "_size",
        "bucket_display_name",
        "description",

        // more
        "orientation",
        "width",
        "height",

        // video only
        "duration",

        // additional
        "resolution",
        "_display_name",

        // taggedItem only
        "_tag_id",
        "_tag_name",
        "_tag_type"
    };

    /**
     * Same columns as PROJECTION, but "Distinct" applies to the whole selected row, not just
     * _media_store_id, so rows of one photo that differ only in tag columns still appear
     * separately.
     */
    public static final String[] ALL_PROJECTION = new String[] {
        "Distinct " + "_media_store_id",
        "_id",
        "media_type",

        // Image attributes
        "title",
        "mime_type",
        "latitude",
        "longitude",

        // date time
        "datetaken",
        "date_added",
        "date_modified",

        "_data",
        "bucket_id",
        "_size",
        "bucket_display_name",
        "description",

        // more
        "orientation",
        "width",
        "height",

        // video only
        "duration",

        // additional
        "resolution",
        "_display_name",

        // taggedItem only
        "_tag_id",
        "_tag_name",
        "_tag_type"
    };
}
