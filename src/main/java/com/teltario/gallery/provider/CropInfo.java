/*
 * Keeps a set of image ids in the promote shared preferences and exposes them as a one-column
 * cursor. insert overwrites the stored set, and query reads it back with one row per id; an absent
 * or empty set gives an empty cursor.
 */
package com.teltario.gallery.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Set;

public class CropInfo {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/crop_info");

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public CropInfo(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PromoteProviderHelper.SHAREPREFS_PROMOTE,
                                               Context.MODE_PRIVATE);

    }

    public Cursor query() {
        MatrixCursor cursor = new MatrixCursor(
                new String[] {"_image_id"});
        Set<String> deleteIds = mPrefs.getStringSet(PromoteProviderHelper.SHAREPREFS_PROMOTE_SMARTPICKER_CROPIMAGE,
                                                    null);

        if (deleteIds == null || deleteIds.size() == 0) {
            return cursor;
        }

        // Rows follow the set's iteration order, which is unspecified. Each id must parse as an
        // int, or Integer.valueOf throws NumberFormatException.
        for (String id : deleteIds) {
            cursor.newRow().add(Integer.valueOf(id));
        }

        return cursor;
    }

    public int insert(Set<String> deleteIds) {
        // apply updates the in-memory preferences at once, so a following query sees the new set,
        // and writes to disk asynchronously. The result is always 0.
        mPrefs.edit().putStringSet(
                PromoteProviderHelper.SHAREPREFS_PROMOTE_SMARTPICKER_CROPIMAGE,
                deleteIds).apply();
        return 0;
    }

}
