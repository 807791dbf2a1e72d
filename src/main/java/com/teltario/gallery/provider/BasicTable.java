/*
 * Package-private base that binds one table name to a database and forwards insert, bulk insert,
 * delete, update and query to it, so subclasses only supply the name.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

abstract class BasicTable {
    private final SQLiteDatabase mDb;
    private final String TABLE_NAME;
    
    public BasicTable(SQLiteDatabase db, String table) {
        mDb = db;
        TABLE_NAME = table;
    }
    
    
    public long insert(ContentValues values) {
        return mDb.insert(TABLE_NAME, null, values);
    }
    
    
    /**
     * All rows go into one transaction: endTransaction in finally commits only if
     * setTransactionSuccessful was reached and rolls back if an insert throws. The count returned
     * is the array length, not the number of rows stored, because SQLiteDatabase.insert reports a
     * failed row as -1 instead of throwing. An empty array returns 0.
     */
    public int bulkInsert(ContentValues[] valueList) {
        mDb.beginTransaction();
        
        try {
            for (ContentValues values : valueList) {
                mDb.insert(TABLE_NAME, null, values);
            }
            mDb.setTransactionSuccessful();
            
        } finally {
            mDb.endTransaction();
        }

        return valueList.length;
    }
    
    
    public int delete(String where, String[] whereArgs) {
        return mDb.delete(TABLE_NAME, where, whereArgs);
    }
    
    
    public int update(ContentValues values, String where, String[] whereArgs) {
        return mDb.update(TABLE_NAME, values, where, whereArgs);
    }
    
    
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
}
