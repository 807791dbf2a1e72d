/*
 * Static helpers over the scene table: most reach it through a ContentResolver at
 * SceneTable.CONTENT_URI, while containsAsVisibleScene queries a SQLiteDatabase directly. One file
 * can have several rows, one per scene type, identified by _id and _data, so lookups filter by id,
 * path or either with the scene type. Inserts attach the scene type and apply flag to the caller's
 * values, renames rewrite _id and _data together either by a direct update or through
 * RenameResolver operations, and deletes go by _id. Cursors opened here are closed before return,
 * except those the two query methods hand to the caller.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.SceneUtils;
import com.teltario.gallery.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class SceneProviderHelper {
    private static final String TAG = "SceneProviderHelper";

    /**
     * Paging is appended to the sort text, so the sort string must reach the ORDER BY clause
     * unchanged; for example sortOrder "datetaken DESC", offset 0, limit 30 gives " datetaken DESC
     * limit 30 offset 0".
     */
    public static Cursor query(final ContentResolver resolver, String selection, String[] selectionArgs, int offset, int limit,
                               String sortOrder) {
        return resolver.query(SceneTable.CONTENT_URI,
                SceneTable.PROJECTION,
                selection,
                selectionArgs,
                String.format(Locale.US, " %s limit %d offset %d", sortOrder, limit, offset));
    }

    /**
     * Uses PROJECTION_WITH_COUNT, which adds the merged scene type as _merge_scene_type and
     * count(*) as _group_count; no limit is added.
     */
    public static Cursor query_with_count(final ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
        return resolver.query(SceneTable.CONTENT_URI,
                             SceneTable.PROJECTION_WITH_COUNT,
                             selection,
                             selectionArgs,
                             sortOrder);
    }

    /**
     * The two selection pieces are joined as plain text with no parentheses and no bind arguments,
     * so an OR inside either piece binds looser than the added AND; the result is the number of
     * _id rows returned, or 0 for a null cursor.
     */
    public static int queryGroupCount(ContentResolver resolver, int sceneType, String imageSelection) {
        String selection = SceneUtils.getMergeSceneTypeSelection(sceneType);
        if (imageSelection != null) {
            selection += " and " + imageSelection;
        }

        Cursor cursor = null;
        try {
            cursor = resolver.query(SceneTable.CONTENT_URI,
                    SceneTable.PROJECTION_ID_ONLY,
                    selection,
                    null,
                    null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Returns every PROJECTION column of the lowest-_id row with this id and scene type, or null
     * when none matches.
     */
    public static ContentValues find(ContentResolver resolver, long fileId, int sceneType) {
        ContentValues values;
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { String.valueOf(fileId), String.valueOf(sceneType) };
            cursor = resolver.query(SceneTable.CONTENT_URI, SceneTable.PROJECTION,
                    "_id=? AND " + SceneTable.SCENE_TYPE + "=?",
                    selectionArgs, "_id ASC limit " + 1);
            if(cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return null;
            }

            values = new ContentValues();
            MediaStoreHelper.cursorValuesToContentValues(cursor, values);
        } finally {
            Utils.closeSilently(cursor);
        }
        return values;
    }

    /**
     * Returns one ContentValues per matching row holding only the scene type and apply flag; the
     * list is empty, never null, on a null cursor or no match.
     */
    public static List<ContentValues> find(ContentResolver resolver, String selection, String [] argas) {
        List<ContentValues> valueses = new ArrayList<ContentValues>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(SceneTable.CONTENT_URI, new String[]{SceneTable.SCENE_TYPE, SceneTable.APPLY},
                    selection, argas, null);
            if (cursor == null || cursor.getCount() == 0) {
                return valueses;
            }

            int typeIndex = cursor.getColumnIndex(SceneTable.SCENE_TYPE);
            final int applyIndex = cursor.getColumnIndex(SceneTable.APPLY);
            while(cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(SceneTable.SCENE_TYPE, cursor.getInt(typeIndex));
                values.put(SceneTable.APPLY, cursor.getInt(applyIndex));
                valueses.add(values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return valueses;
    }

    /**
     * check data if it is in scene table
     */
    public static boolean contains(final ContentResolver resolver, final String data) {
        // True when any row has this path, whatever its scene type.
        Cursor cursor = null;
        try {
            cursor = resolver.query(SceneTable.CONTENT_URI,
                    SceneTable.PROJECTION_ID_ONLY,
                    "_data" + "=?",
                    new String[]{data},
                    null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Narrows the path check to one scene type, since the same file can have rows under several
     * types.
     */
    public static boolean contains(final ContentResolver resolver, final String data, final int sceneType) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(SceneTable.CONTENT_URI,
                    SceneTable.PROJECTION_ID_ONLY,
                    "_data" + "=? AND " + SceneTable.SCENE_TYPE + "=?",
                    new String[]{data, String.valueOf(sceneType)},
                    null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * check data if it is in scene table and select those types of scenes showed in the HomePage
     */
    public static boolean containsAsVisibleScene(final SQLiteDatabase sqLiteDatabase, final String data) {
        Cursor cursor = null;
        try {
            // Queries the table directly, so _scene_type here is the stored value, not the merged
            // value SceneTable.query would give; the types from SceneTag.getNotShowList are joined
            // with commas into the NOT IN list as literal SQL.
            String selection = "_data=? AND _scene_type NOT IN (" + StringUtils.join(",", SceneTag.getNotShowList()) + ")";
            cursor = sqLiteDatabase.query(SceneTable.SCENE_TABLE_NAME,
                    SceneTable.PROJECTION_ID_ONLY,
                    selection,
                    new String[]{data},
                    null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Writes the scene type and apply flag into the caller's values before inserting, so the
     * passed ContentValues is changed.
     */
    public static void insert(ContentResolver resolver, ContentValues values, int scene, int apply) {
        values.put(SceneTable.SCENE_TYPE, scene);
        values.put(SceneTable.APPLY, apply);
        resolver.insert(SceneTable.CONTENT_URI, values);
    }

    /**
     * Does nothing when either common or the list is empty; otherwise every item gets all common
     * values, replacing any key of the same name it already had, so the caller's ContentValues are
     * changed.
     */
    public static void insert(ContentResolver resolver, ContentValues common, List<ContentValues> listValues) {
        if (common.size() == 0 || listValues.size() == 0) {
            return;
        }

        for (ContentValues v : listValues) {
            v.putAll(common);
        }
        int count = resolver.bulkInsert(SceneTable.CONTENT_URI, listValues.toArray(new ContentValues[listValues.size()]));
        // A short count is only reported by printing a stack trace and no exception is thrown; for
        // example three values with two inserted print expected count:3, inserted count:2.
        if (listValues.size() != count) {
            new RuntimeException("Something wrong in bulkInsert: expected count:" + listValues.size() + ", inserted count:" + count).printStackTrace();
        }
    }

    /**
     * Returns -1 when no row has oldAbsPath, otherwise the number of rows rewritten; every row
     * with the old path, one per scene type, gets the new path and id in one update, and observers
     * of the scene URI are told afterwards.
     */
    public static int updateDataAndMediaId(final ContentResolver resolver, final long newMediaId, final String oldAbsPath, final String newAbsPath) {
        if(!contains(resolver, oldAbsPath)) {
            Log.w(TAG, "update failed, data not found:"+oldAbsPath);
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("_data", newAbsPath);
        values.put("_id", newMediaId);

        int updateCount = resolver.update(SceneTable.CONTENT_URI, values, "_data=?", new String[]{oldAbsPath});
        resolver.notifyChange(SceneTable.CONTENT_URI, null);
        return updateCount;
    }

    public static int delete(ContentResolver resolver, long fileId) {
        // fileId is a long, so the concatenated selection holds only digits and a sign.
        return resolver.delete(SceneTable.CONTENT_URI, "_id=" + fileId, null);
    }

    public static int delete(ContentResolver resolver, List<Long> fileIdList) {
        // Rows are matched by _id against the IN list StampUtils builds from fileIdList.
        String selection = "_id IN (" + StampUtils.getImageIdSelection(fileIdList) + ")";
        return resolver.delete(SceneTable.CONTENT_URI, selection, null);
    }

    /**
     * Supplies AbstractRenameResolver with the scene URI and adds the caller's extra values to
     * each rename operation it builds.
     */
    public static final class RenameResolver extends AbstractRenameResolver {
        private final ContentValues mExtraValues;

        public RenameResolver(ContentValues extraValues) {
            super(SceneTable.CONTENT_URI);
            mExtraValues = extraValues;
        }

        @Override
        protected void initOperationBuilder(ContentProviderOperation.Builder builder, AbstractRenameResolver.Info info) {
            // Each operation matches rows by old path and sets the new id, path, title and display
            // name, e.g. a new path DCIM/a.jpg gives title "a" and display name "a.jpg";
            // withValues runs last, so an extra value with one of these keys replaces the one set
            // here.
            builder.withSelection("_data" + "=    ?", new String[] { info.oldAbsPath })
                    .withValue("_id",            info.newMediaStoreId)
                    .withValue("title",          FilenameUtils.getBaseName(info.newAbsPath))
                    .withValue("_data",          info.newAbsPath)
                    .withValue("_display_name",  FilenameUtils.getName   (info.newAbsPath))
                    .withValues(mExtraValues);
        }
    }
}
