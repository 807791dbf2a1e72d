/*
 * Gives the stamp provider access to scene_type_table through a database handle supplied by the
 * caller. Each method forwards to the matching SQLiteDatabase call with the table name fixed, so
 * callers pass only columns, values and clauses.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SceneTypeTable {
	private static final String NAME_STAMP_SCENE_TYPE ="scene_type_table";
	/**
	 * Content URI for this table under the stamp provider authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/"+NAME_STAMP_SCENE_TYPE);

    private final SQLiteDatabase mDb;

    public SceneTypeTable(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * No grouping or having clause is applied, so rows are filtered and ordered only by the given
     * arguments.
     */
    public Cursor query(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        return mDb.query(NAME_STAMP_SCENE_TYPE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the new row id, or -1 when SQLite reports an error.
     */
    public long insert(ContentValues values) {
        return mDb.insert(NAME_STAMP_SCENE_TYPE, null, values);
    }

    /**
     * A null whereClause removes every row. The return value is the number of rows removed.
     */
    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete(NAME_STAMP_SCENE_TYPE, whereClause, whereArgs);
    }
    
    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(NAME_STAMP_SCENE_TYPE, values, whereClause, whereArgs);
    }
}
