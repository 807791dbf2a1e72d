/*
 * Wraps one DBHelper so callers can insert, query, update and delete rows by table name, with
 * every SQLite exception caught and logged instead of thrown. Failure shows only in return values:
 * -1 or 0 from the inserts, 0 from update and delete, and null from query and getWritableDatabase.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBProvider {
    private DBHelper mCacheDbHelper;

    public DBProvider(Context context) {
        mCacheDbHelper = new DBHelper(context);
    }

    public long insert(String table, ContentValues values) {
        try {
            // Passing null makes the three-argument form open the writable database. That form
            // returns -1 on its own errors, so this catch and its 0 are reached only if something
            // escapes it.
            return insert(null, table, values);
        } catch (Exception e) {
            Log.e("DBProvider.java", "insert fail:" + e.toString());
        }
        return 0;
    }

    /**
     * Returns an open cursor that the caller must close, or null when the database cannot be
     * opened or the query fails.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mCacheDbHelper.getReadableDatabase();
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (Exception e) {
            Log.e("DBProvider.java", "query fail:" + e.toString());
        }
        return cursor;
    }

    /**
     * Returns the number of rows changed, so 0 means either no match or an error.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
            return db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("DBProvider.java", "update fail:" + e.toString());
        }
        return 0;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
            return db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("DBProvider.java", "delete fail:" + e.toString());
        }
        return 0;
    }

    public SQLiteDatabase getWritableDatabase() {
        try {
            return mCacheDbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e("DBProvider.java", "getWritableDatabase error:" + e.toString());
        }
        return null;
    }
    
    /**
     * A caller's db lets several inserts share one handle, for example within a transaction. With
     * null, the helper's writable database is used; if that is also null, the NullPointerException
     * is caught and -1 is returned. Success returns the new row's _id.
     */
    public long insert(SQLiteDatabase db, String table, ContentValues values) {
        try {
            SQLiteDatabase insertDB = db;
            if (db == null) {
                insertDB = getWritableDatabase();
            }
            return insertDB.insert(table, null, values);
        } catch (Exception e) {
            Log.e("DBProvider.java", "insert error:" + e.toString());
        }
        return -1;
    }

    /**
     * Closes the helper's shared connection. A later call through this class reopens it, because
     * SQLiteOpenHelper opens a new connection when the old one is closed.
     */
    public void close() {
        try {
            mCacheDbHelper.getWritableDatabase().close();
        } catch(Exception e) {
            Log.e("DBProvider.java", "jsmith close db connection!!!");
        }
    }
}
