/*
 * Runs query, insert, update and delete on the favorites table through the database handle given
 * at construction. It also publishes the URI and column list that FavoritesProviderHelper uses.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class FavoritesTable implements BaseColumns {

    @SuppressWarnings("resource")
    public FavoritesTable(SQLiteDatabase database) {
        mDb = database;
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/favorites");


    /**
     * The columns FavoritesProviderHelper asks for, in the order the favorites table defines them.
     */
    public static final String[] PROJECTION = new String[] {
        _ID,
        "_media_store_id",
        "_data",
        "title",
        "datetaken",
        "media_type",
    };

    public final short INVALID = -1;

    private final SQLiteDatabase mDb;

    /**
     * No grouping is applied, and a null projection returns every column.
     */
    public Cursor query(String[] projectionIn, String selection,String[] selectionArgs, String sortOrder) {
        return mDb.query("favorites", projectionIn, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(ContentValues initialValues) {
        // Returns the new row id, or -1 when SQLite rejects the row, for example on a duplicate
        // _data.
        return mDb.insert("favorites", null, initialValues);
    }

    /**
     * Returns the number of rows removed; a null whereClause removes all rows.
     */
    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("favorites", whereClause, whereArgs);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update("favorites", values, whereClause, whereArgs);
    }
}
