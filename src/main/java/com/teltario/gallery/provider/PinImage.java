/*
 * Stores the given database in a static field shared by all instances.
 */
package com.teltario.gallery.provider;

import android.database.sqlite.SQLiteDatabase;

public class PinImage {
	
	private static SQLiteDatabase mDataBase = null;
	
	public PinImage(SQLiteDatabase db) {
		mDataBase = db;
	}
}
