/*
 * Opens and creates the SQLite database for the upload queue: one table, hc_upload_table, with an
 * autoincrement _id and the user id, device id, local file path and destination path of each
 * entry. Any version change, upgrade or downgrade, drops the table and recreates it empty, so
 * stored entries are lost.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		// Schema version 1. Raising this number runs onUpgrade, which wipes the table.
		super(context, "autouploud_db", null,
				1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("Create table if not exists hc_upload_table(_id integer primary key autoincrement,user_id text,device_id text,file_path text,dest_path text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.d("SQLiteOpenHelper", "onUpgrade oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		dropAllTable(database);
		onCreate(database);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("SQLiteOpenHelper", "onDowngrade oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		dropAllTable(db);
		onCreate(db);
	}

	private void dropAllTable(SQLiteDatabase database) {
		database.execSQL(" DROP TABLE IF EXISTS hc_upload_table");
	}
}
