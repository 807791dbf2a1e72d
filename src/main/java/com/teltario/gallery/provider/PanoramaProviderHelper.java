/*
 * Static helpers that read and write panorama rows through a ContentResolver at
 * PanoramaTable.CONTENT_URI, plus one query against MediaStoreHelper.CONTENT_URI for images and
 * videos. insert stamps each row with a panorama type, and queryPanorama and size filter on four
 * PANORAMA_TYPE ordinals, so stored types are compared as enum ordinals. updateDataAndMediaId uses
 * the private find to load the full row for an old path and then rewrites it under a new id and
 * path. Cursors returned by the query methods belong to the caller to close, while size and find
 * close their own.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.PanoramaUtils;

import java.util.Locale;

public class PanoramaProviderHelper {
    private static final String TAG = "PanoramaProviderHelper";


    public static class SmallItem {
        public ContentValues values;
        public int mediaId;
        public int panoType;
        public int dbManagementType;
    }

    public static Cursor query(final ContentResolver resolver, final String selection, final String[] selectionArgs,
                               final String sortOrder) {
        return resolver.query(PanoramaTable.CONTENT_URI,
                PanoramaTable.PROJECTION,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Matches a row when its stored type equals the ordinal of PANORAMA, PANORAMA_VERTICAL,
     * PANORAMA_360_180 or PANORAMA_VIDEO, so reordering that enum changes which stored integers
     * match; rows of any other type are left out.
     */
    public static Cursor queryPanorama(final ContentResolver resolver, final String sortOrder) {
        return resolver.query(PanoramaTable.CONTENT_URI,
                PanoramaTable.PROJECTION,
                PanoramaTable.PANORAMA_TYPE + "=? OR " +
                        PanoramaTable.PANORAMA_TYPE + "=? OR " +
                        PanoramaTable.PANORAMA_TYPE + "=? OR " +
                        PanoramaTable.PANORAMA_TYPE + "=?",
                new String[]{ "" + PanoramaUtils.PANORAMA_TYPE.PANORAMA.ordinal(),
                        "" + PanoramaUtils.PANORAMA_TYPE.PANORAMA_VERTICAL.ordinal(),
                        "" + PanoramaUtils.PANORAMA_TYPE.PANORAMA_360_180.ordinal(),
                        "" + PanoramaUtils.PANORAMA_TYPE.PANORAMA_VIDEO.ordinal()},
                sortOrder);
    }

    /**
     * Paging is appended to the sort text because ContentResolver.query has no limit argument, so
     * this depends on the sort string reaching the SQL ORDER BY clause unchanged; for example
     * sortOrder "datetaken DESC", offset 40, limit 20 gives " datetaken DESC limit 20 offset 40",
     * and Locale.US keeps the numbers in ASCII digits.
     */
    public static Cursor queryPanorama(final ContentResolver resolver, final int offset, final int limit, final String sortOrder) {
        return queryPanorama(resolver,
            String.format(Locale.US, " %s limit %d offset %d", sortOrder, limit, offset));
    }

    /**
     * Reads MediaStoreHelper's URI and projection rather than the panorama table, and the caller
     * must close the returned cursor.
     */
    public static Cursor queryMediaStoreImageAndVideo(final ContentResolver resolver, String sortOrder) {
        // media_type 1 = image, 3 = video
        String[] selectionArgs = { String.valueOf(1), String.valueOf(3) };
        return resolver.query(MediaStoreHelper.CONTENT_URI,
                MediaStoreHelper.PROJECTION,
                "media_type=? OR media_type=?",
                selectionArgs,
                sortOrder);
    }

    /**
     * Writes panoType into the caller's values before inserting, so the passed ContentValues is
     * changed; queryPanorama returns the row only if panoType is one of its four ordinals.
     */
    public static Uri insert(final ContentResolver resolver, final ContentValues values, final int panoType) {
        values.put(PanoramaTable.PANORAMA_TYPE, panoType);
        return resolver.insert(PanoramaTable.CONTENT_URI, values);
    }

    /**
     * Returns -1 when no row has oldAbsPath, otherwise the count from the update; the whole
     * re-read row is written back with only _id and _data replaced.
     */
    public static int updateDataAndMediaId(final ContentResolver resolver, final long newMediaId, final String oldAbsPath, final String newAbsPath) {
        ContentValues oldValues = find(resolver, oldAbsPath);
        if(oldValues == null) {
            Log.w(TAG, "update failed, data not found:"+oldAbsPath);
            return -1;
        }
        // Captured before the put below replaces _ID in oldValues, because the update's WHERE
        // clause must still name the old id.
        long oldMediaId = oldValues.getAsLong(PanoramaTable._ID);

        oldValues.put(PanoramaTable._ID, newMediaId);
        oldValues.put("_data", newAbsPath);

        return resolver.update(PanoramaTable.CONTENT_URI, oldValues, PanoramaTable._ID + "=" + oldMediaId, null);
    }

    public static int delete(ContentResolver resolver, int fileId) {
        return resolver.delete(PanoramaTable.CONTENT_URI,
                PanoramaTable._ID + "=?",
                new String[] { String.valueOf(fileId) });
    }

    /**
     * Counts only the four panorama types by opening a full queryPanorama cursor; a null cursor
     * counts as 0, and the cursor is closed even if getCount throws.
     */
    public static int size(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = queryPanorama(resolver, null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Loads every PROJECTION column of the lowest-_id row whose _data equals the path, or null
     * when none matches; the limit 1 appended to the sort keeps the count at 0 or 1, so the count
     * check rejects only the empty case.
     */
    private static ContentValues find(final ContentResolver resolver, final String albPath) {
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        try {
            cursor = resolver.query(PanoramaTable.CONTENT_URI, PanoramaTable.PROJECTION,
                    "_data" + "=?",
                    new String[]{albPath}, PanoramaTable._ID + " ASC limit " + 1);
            if (cursor == null || 1 != cursor.getCount() || !cursor.moveToFirst()) {
                return null;
            }

            MediaStoreHelper.cursorValuesToContentValues(cursor, values);
        } finally {
            Utils.closeSilently(cursor);
        }
        return values;
    }
}
