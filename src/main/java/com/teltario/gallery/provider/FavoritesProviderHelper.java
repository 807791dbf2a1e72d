/*
 * Static wrappers that read and write favorites through a ContentResolver using
 * FavoritesTable.CONTENT_URI. Inside this provider, those calls reach FavoritesTable through the
 * provider's URI routing.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class FavoritesProviderHelper {

    @SuppressWarnings("unused")
    private static final String TAG = FavoritesProviderHelper.class.getSimpleName();

    /**
     * Returns every favorite with all PROJECTION columns. The caller owns the cursor and must
     * close it.
     */
    public static Cursor query(ContentResolver contentResolver, String orderBy) {
        Uri uri = FavoritesTable.CONTENT_URI;
        String[] projection = FavoritesTable.PROJECTION;
        return contentResolver.query(uri, projection, null, null, orderBy);
    }

    /**
     * The keys match the favorites columns. A duplicate _media_store_id or _data breaks a UNIQUE
     * constraint, and the returned URI is not checked.
     */
    public static void insert(ContentResolver contentResolver, int mediaStoreId, String data, String title, long dateTaken, int mediaType) {
        Uri uri = FavoritesTable.CONTENT_URI;
        ContentValues contentValues = new ContentValues();
        contentValues.put("_media_store_id", mediaStoreId);
        contentValues.put("_data", data);
        contentValues.put("title", title);
        contentValues.put("datetaken", dateTaken);
        contentValues.put("media_type", mediaType);
        contentResolver.insert(uri, contentValues);
    }

    /**
     * Removes rows whose _data equals the given value exactly. Removing nothing is not treated as
     * an error.
     */
    public static void delete(ContentResolver contentResolver, String data) {
        Uri uri = FavoritesTable.CONTENT_URI;
        String selection = "_data=?";
        String[] selectionArgs = new String[] { data };
        contentResolver.delete(uri, selection, selectionArgs);
    }

    /**
     * True only when at least one row has this _data. The finally block closes the cursor even
     * though the try block returns.
     */
    public static boolean contains(ContentResolver contentResolver, String data) {
        Cursor cursor = null;
        try {
            Uri uri = FavoritesTable.CONTENT_URI;
            String[] projection = FavoritesTable.PROJECTION;
            String selection = "_data=?";
            String[] selectionArgs = new String[] { data };
            String sortOrder = null;
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            return (cursor != null && cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts favorites by fetching all of them; a null cursor counts as 0.
     */
    public static int size(ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            Uri uri = FavoritesTable.CONTENT_URI;
            String[] projection = FavoritesTable.PROJECTION;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            return (null == cursor) ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
