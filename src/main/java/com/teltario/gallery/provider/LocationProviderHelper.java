/*
 * Wraps ContentResolver calls on LocationTable.CONTENT_URI so callers can read, insert, update,
 * rename and delete rows of the location table, whose rows are media records tagged with a group
 * type, group name and group address. Single-result lookups build a selection, open a cursor, copy
 * what they need and close the cursor in a finally block. Full rows are copied out through
 * MediaStoreHelper.cursorValuesToContentValues. Group columns are written by putting them into the
 * caller's ContentValues before the insert or update. notifyChange is separate, and no other
 * method here calls it.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.ReverseGeocoder;

import java.util.List;
import java.util.Locale;

public class LocationProviderHelper {
    private static final String TAG = "LocationProviderHelper";

    /**
     * Appends limit and offset to sortOrder, since ContentResolver.query has no separate
     * parameters for them, and the type argument is used as the offset. For example sortOrder
     * "datetaken desc", limit 20 and type 40 give " datetaken desc limit 20 offset 40", so paging
     * only works if the provider passes the sort order straight into SQL.
     */
    public static Cursor query(ContentResolver resolver,
                               String selection, String[] selectionArgs, int type,
                               int limit, String sortOrder) {

        return resolver.query(LocationTable.CONTENT_URI,
                LocationTable.PROJECTION,
                selection, selectionArgs, String.format(Locale.US, " %s limit %d offset %d", sortOrder, limit, type));
    }

    /**
     * Same query but with PROJECTION_WITH_COUNT, which adds the aggregate _group_count column; see
     * LocationTable for how that shapes the result.
     */
    public static Cursor query_with_count(ContentResolver resolver,
                               String selection, String[] selectionArgs, String sortOrder) {
        return resolver.query(LocationTable.CONTENT_URI,
                LocationTable.PROJECTION_WITH_COUNT,
                selection, selectionArgs, sortOrder);
    }

    /**
     * sortOrder is passed unchanged, so a caller may put its own limit clause in it, as the
     * lookups below do.
     */
    public static Cursor query(ContentResolver resolver,
                               String selection, String[] selectionArgs, String sortOrder) {
        return resolver.query(LocationTable.CONTENT_URI,
                LocationTable.PROJECTION, selection, selectionArgs, sortOrder);
    }

    /**
     * Counts rows of one group type by fetching only _id and reading the cursor's row count. A
     * null cursor counts as 0. The int type is concatenated directly into the selection as a
     * number.
     */
    public static int queryGroupCount(ContentResolver resolver, int type) {
        String selection = "_group_type" + '=' + type;

        Cursor cursor = null;
        try {
            //xxx: Maybe we could use sql aggregate function instead
            cursor = resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION_ID_ONLY, selection, null, null);

            return (cursor == null) ? 0 : cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }
    }
    
    /**
     * Returns _group_name of the lowest-_id row with this group type, or null when none matches.
     * The limit rides on the sort order string.
     */
    @Deprecated
    public static String queryGroupName(ContentResolver resolver, int type){    
        String selection = "_group_type" + '=' + type;

        Cursor cursor = null;
        try {
            cursor = resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION,
                    selection, null, LocationTable._ID + " asc limit 1");
            if (cursor != null
                    && cursor.getCount() > 0
                    && cursor.moveToFirst()) {

                return cursor.getString(cursor.getColumnIndex("_group_name"));
            }

            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
    }
    
    /**
     * Same lookup as queryGroupName, but reads _group_address and passes the stored text to
     * ReverseGeocoder.convertToAddress to rebuild an Address.
     */
    public static Address queryGroupAddress(ContentResolver resolver, int type){
        String selection = "_group_type" + '=' + type;

        Cursor cursor = null;
        try {
            cursor = resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION,
                    selection, null, LocationTable._ID + " asc limit 1");
            if (cursor != null
                    && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("_group_address"));
                return ReverseGeocoder.convertToAddress(data);
            }

            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Copies every projected column of the row with this _id into a new ContentValues. Returns
     * null, not an empty object, when the cursor is null or no row matches.
     */
    public static ContentValues find(ContentResolver resolver, long id) {
        ContentValues values = null;

        Cursor cursor = null;
        try {
            cursor = resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION,
                    LocationTable._ID + '=' + id, null, LocationTable._ID + " asc limit 1");
            if (cursor != null
                    && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                values = new ContentValues();
                MediaStoreHelper.cursorValuesToContentValues(cursor, values);
            }

            return values;
        } finally {
            Utils.closeSilently(cursor);
        }

    }

    /**
     * A null selection matches every row, so this empties the location table.
     */
    public static void clear(ContentResolver resolver) {
        resolver.delete(LocationTable.CONTENT_URI, null, null);
    }

    /**
     * Looks up a row by its _data path, bound as a selection argument rather than concatenated.
     * Because the sort order ends in limit 1, a match yields exactly one row when the provider
     * applies it. On no match the preallocated values are dropped and null is returned.
     */
    private static ContentValues find(ContentResolver resolver, String data) {
        ContentValues values = new ContentValues();

        Cursor cursor = null;
        try {
            cursor = resolver.query(LocationTable.CONTENT_URI,
                    LocationTable.PROJECTION,
                    "_data" + '=' + '?', new String[]{data},
                    LocationTable._ID + " asc limit 1");

            if (cursor != null
                    && 1 == cursor.getCount()
                    && cursor.moveToFirst()) {
                MediaStoreHelper.cursorValuesToContentValues(cursor, values);
            } else {
                values = null;
            }

            return values;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Rename step for location rows: each operation built here targets rows whose _data equals the
     * old path, rewrites both _id and _data, and then adds the extra values fixed at construction.
     */
    public static final class RenameResolver extends AbstractRenameResolver {

        private final ContentValues mExtraValues;

        public RenameResolver(ContentValues newExtraValues) {
            super(LocationTable.CONTENT_URI);
            mExtraValues = newExtraValues;
        }

        @Override
        protected void initOperationBuilder(ContentProviderOperation.Builder builder,
                                            Info info) {
            builder.withSelection("_data=    ?", new String[]{info.oldAbsPath});
            builder.withValue(LocationTable._ID, info.newMediaStoreId);
            builder.withValue("_data", info.newAbsPath);
            // Applied after the two withValue calls, so an _id or _data key in the extra values
            // replaces the value just set.
            builder.withValues(mExtraValues);
        }
    }

    /**
     * Adds the three group columns to the caller's ContentValues, so that object is changed and
     * keeps them after the call. The inserted row's URI from the resolver is discarded.
     */
    public static void insert(ContentResolver resolver, ContentValues newValues, int groupType,
                              String groupName, String address) {
        newValues.put("_group_type", groupType);
        newValues.put("_group_name", groupName);
        newValues.put("_group_address", address);
        resolver.insert(LocationTable.CONTENT_URI, newValues);
    }

    public static int update(ContentResolver resolver, int _id, ContentValues newValues) {
        return resolver.update(LocationTable.CONTENT_URI, newValues, LocationTable._ID + '=' + _id, null);
    }

    /**
     * Like insert, this writes the group columns into the passed ContentValues before updating the
     * row with this _id.
     */
    public static int update(ContentResolver resolver, long _id, ContentValues newValues,
                             int groupType, String groupName, String address) {
        newValues.put("_group_type", groupType);
        newValues.put("_group_name", groupName);
        newValues.put("_group_address", address);
        return resolver.update(LocationTable.CONTENT_URI, newValues, LocationTable._ID + '=' + _id, null);
    }

    /**
     * Moves a row to a new path and media id. It finds the row by oldPath, copies all its columns,
     * swaps in mediaId and newPath, then updates by the old _id. Returns -1 when no row has
     * oldPath, otherwise the provider's updated-row count. Example: for a row with _id 5 at
     * /a.jpg, mediaId 9 and /b.jpg update where _id=5, setting _id 9 and _data /b.jpg.
     */
    public static int updateDataAndMediaId(ContentResolver resolver, long mediaId, String oldPath, String newPath) {

        ContentValues newValues = find(resolver, oldPath);
        if (null == newValues) {
            Log.w(TAG, "update failed, data not found:" + oldPath);
            return -1;
        }

        // The old id must be read before the put below overwrites _id in the same ContentValues.
        // Reversing these lines would update the row matching mediaId instead.
        long _id = newValues.getAsLong(LocationTable._ID);
        newValues.put(LocationTable._ID, mediaId);
        newValues.put("_data", newPath);

        return resolver.update(LocationTable.CONTENT_URI, newValues, LocationTable._ID + '=' + _id, null);
    }

    public static void notifyChange(ContentResolver resolver) {
        resolver.notifyChange(LocationTable.CONTENT_URI, null);
    }

    public static int delete(ContentResolver resolver, long _id) {
        return resolver.delete(LocationTable.CONTENT_URI, LocationTable._ID + '=' + _id, null);
    }

    /**
     * The id list text comes from StampUtils.getImageIdSelection and is wrapped in an IN clause.
     * Returns the deleted-row count.
     */
    public static int delete(ContentResolver resolver, List<Long> ids) {
        return resolver.delete(LocationTable.CONTENT_URI,
                LocationTable._ID + " IN (" + StampUtils.getImageIdSelection(ids) + ')', null);
    }


}
