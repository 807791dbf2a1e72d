/*
 * Runs SQLite query, insert, delete and update calls directly on the my_albums table of a given
 * database, and exposes the provider URI and column list that other classes use to reach it.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class AlbumCover implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/my_albums");
	/**
	 * Order matters, because AlbumCoverCache reads these by index: 0 album id, 1 path, 2 cover id,
	 * 3 cover image id.
	 */
	public static final String[] PROJECTION_ALBUM = new String[] {"album_id", "album_path", "cover_id", "cover_image_id"};
	public final short INVALID = -1;
	
	private final SQLiteDatabase mDb;
	
	public AlbumCover(SQLiteDatabase database){
		mDb = database;
	}
	
	public Cursor query(String[] projection, String selection, String[] selectionArgs,String sortOrder){
		return mDb.query("my_albums", projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	public long insert(ContentValues values){
		 return mDb.insert("my_albums", null, values);
	}
	
	public int delete(String where, String[] whereArgs){
		return mDb.delete("my_albums", where, whereArgs);
	}
	
	public int update(ContentValues values, String selection, String[] selectionArgs){
		return mDb.update("my_albums", values, selection, selectionArgs);
	}
}
