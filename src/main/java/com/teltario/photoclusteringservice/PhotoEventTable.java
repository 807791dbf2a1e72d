package com.teltario.photoclusteringservice;

import android.database.sqlite.SQLiteDatabase;

import com.teltario.gallery.util.SqlUtils;

/**
 * Database definition for the PhotoEvent table.
 */
public class PhotoEventTable {
	
	/**
	 * Table creation SQL statement.
	 */
	private static final String DATABASE_CREATE = "create table photoevent(_id integer primary key autoincrement, "
			+ "lat TEXT , lng TEXT ,title TEXT ,path TEXT ,state INTEGER not null,count INTEGER not null,"
			+ "start INTEGER not null,end INTEGER not null,cover TEXT not null,coverLat TEXT ,coverLng TEXT ,"
			+ "calEvent TEXT ,weather BLOB, momentType integer CHECK(momentType IN (0,1,2,3)), "
			+ "rowCreatedTimestamp INTEGER DEFAULT 0);";

	/**
	 * Creates the table.
	 * 
	 * @param database The database.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Upgrades the table to the current schema.
	 * @param database The database.
	 * @param oldVersion The old database version.
	 * @param newVersion The new database version.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Schemas older than version 6 are dropped and recreated, which loses every stored event.
		if (oldVersion < 6) {
			database.execSQL("DROP TABLE IF EXISTS photoevent");
			onCreate(database);
		}

		// Runs after any recreate, when the column already exists. So the ALTER only applies to
		// tables kept from version 6 on, and their existing rows get 0.
		if (!SqlUtils.getColumnNames(database, "photoevent").contains("rowCreatedTimestamp")) {
			final String colRowCreatedTime =
					"ALTER TABLE photoevent ADD COLUMN rowCreatedTimestamp INTEGER DEFAULT 0";

			database.execSQL(colRowCreatedTime);
		}
	}
}
