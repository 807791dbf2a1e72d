/*
 * Holds a ContentResolver, a SQLite database and a Context given at construction. It also keeps
 * the external MediaStore files URI as a constant; nothing beyond storing these is done.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class PinImageHandler {
	
	private final static Uri MediaStoreFileUri = MediaStore.Files.getContentUri("external");
	
	private final SQLiteDatabase mDatabase;
	
	private ContentResolver mResolver;
	
    private Context mContext; 
    public PinImageHandler(ContentResolver resolver, SQLiteDatabase db, Context context) {
    	mResolver = resolver;
    	mDatabase = db;
    	mContext = context;
    }
}
