/*
 * Static helpers around the scene content provider: writing and reading per-image scene rows,
 * listing album keys for the scene album set, mapping sort codes to ORDER BY clauses, tracking the
 * language scene names were built in, and handling merged scene types. RequestTask is the shared
 * future that SceneAlbumSet hands out and repoints at each new sync job. loadEntries groups scene
 * rows by merged type and keeps only types that SceneTag marks as shown, in the order the sort
 * clause yields.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SceneProviderHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.gallery.util.DngUtil;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SceneUtils {
    private static final String TAG = "SceneUtils";

    /**
     * jc must not be null. Returns false only when cancelled before writing; otherwise it inserts
     * only if no row exists for this image and type, so repeated calls add no duplicates, and
     * returns true either way.
     */
    public static boolean writeToSceneProvider(ThreadPool.JobContext jc, Context context, long imageID, int type, int apply) {
        ContentResolver contentResolver = context.getContentResolver();

        // write the result to sceneProvider if it is not recorded yet
        if (jc.isCancelled()) {
            Log.w(TAG, "writeToSceneProvider jc cancel before update db");
            return false;
        }

        if (SceneProviderHelper.find(contentResolver, imageID, type) == null) {
            SceneProviderHelper.insert(contentResolver, MediaStoreHelper.find(contentResolver, imageID), type, apply);
        }

        return true;
    }

    /**
     * Holds one row's _scene_type and _apply values.
     */
    public static class SceneType {
        public int mType;
        public int mApply;
        public SceneType(int type, int apply) {
            mType = type;
            mApply = apply;
        }
    }

    /**
     * Returns null, not an empty list, when the image has no scene rows; otherwise one SceneType
     * per row in cursor order.
     */
    public static List<SceneType> querySceneTag(ThreadPool.JobContext jc, Context context, MediaItem mediaItem) {
        List<SceneType> mergeSceneLables;
        Cursor cursor = null;

        try {
            String selection = "_id = " + mediaItem.getImageId();
            ContentResolver contentResolver = context.getContentResolver();
            cursor =  contentResolver.query(SceneTable.CONTENT_URI, new String[]{"_id", "_scene_type", "_apply"}, selection, null, null);
            if (cursor.getCount() > 0) {
                mergeSceneLables = new ArrayList<SceneType>();
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex("_scene_type"));
                    int apply = cursor.getInt(cursor.getColumnIndex("_apply"));
                    mergeSceneLables.add(new SceneType(type, apply));
                }
            } else {
                mergeSceneLables = null;
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return mergeSceneLables;
    }

    /**
     * Forwards cancel and isCancelled to the current task under its lock; with no task set,
     * isCancelled reports true.
     */
    public static class RequestTask implements Future<Integer> {
        private Future<Integer> mTask = null;

        public synchronized void setTask(Future<Integer> task) {
            mTask = task;
        }

        public synchronized void cancel() {
            if (mTask != null) {
                mTask.cancel();
            }
        }

        public synchronized boolean isCancelled() {
            if (mTask != null) {
                return mTask.isCancelled();
            }
            return true;
        }

        public boolean isDone() {
            return false;
        }

        public void waitDone() {
        }

        public Integer get() {
            return null;
        }
    }

    /**
     * Returns distinct shown scene keys in the order of the sort clause.
     */
    public static ArrayList<Integer> loadEntries(Context context, int sort) {
        ContentResolver contentResolver = context.getContentResolver();
        final ArrayList<Integer> entries = new ArrayList<Integer>();
        Cursor cursor = null;
        String sortOrder = getSortOrder(sort);

        try {
            String whereClause = DngUtil.getWhereClause(context);
            if (whereClause == null) {
                // Without a DNG clause the always-true 1 stands in as the condition so the GROUP
                // BY can follow.
                whereClause = "1";
            }
            String groupBy = "_merge_scene_type";
            whereClause += "  GROUP BY " + groupBy;
            cursor = SceneProviderHelper.query_with_count(contentResolver, whereClause, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The grouped value is mapped again, so several groups can share one key; the
                    // contains check keeps only the first, e.g. two groups mapping to key A give a
                    // single A at the first group's position.
                    int type = SceneTag.getMergeSceneType(cursor.getInt(cursor.getColumnIndex("_merge_scene_type")));
                    boolean isShow = SceneTag.isShow(type);

                    if (isShow && !entries.contains(type)) {
                        entries.add(type);
                    }
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return entries;
    }

    /**
     * For a merged type the result is "_scene_type IN (t, m)" with m from getMergeTypeMember;
     * otherwise a plain equality on t.
     */
    public static String getMergeSceneTypeSelection(int sceneType) {
        int mergeType = sceneType;
        return (SceneTag.isMergeSceneType(mergeType) ?
                "_scene_type IN (" + sceneType + ", " + SceneTag.getMergeTypeMember(mergeType) + ")" :
                "_scene_type = " + sceneType);
    }

    /**
     * Date orders break ties on _id in the same direction; any unknown code falls back to the same
     * clause as 30.
     */
    private static String getSortOrder(int sort) {
        if (sort == 21) {
            return "datetaken DESC" + ", " + "_id" + " DESC";
        }
        if (sort == 22) {
            return "datetaken ASC" + ", " + "_id" + " ASC";
        }
        if (sort == 29) {
            return "name ASC";
        }
        if (sort == 20) {
            return "name DESC";
        }
        if (sort == 30) {
            return "_group_count DESC";

        }
        if (sort == 31) {
            return "_group_count ASC";
        }

        Log.w(TAG, "getSortOrder failed, redirect to sort by number desc");
        return "_group_count DESC";
    }

    /**
     * Covers every SCENE_TYPE value; if two share a type value, the later name overwrites the
     * earlier.
     */
    public static Map<Integer, String> getSceneTypeMap(Context context) {
        Map<Integer, String> typeNameMap = new HashMap<>();
        SceneTag.SCENE_TYPE[] sceneTypes = SceneTag.SCENE_TYPE.values();
        for (SceneTag.SCENE_TYPE scene : sceneTypes) {
            int type = scene.getTypeValue();
            String name = SceneTag.getSceneName(context, type);
            typeNameMap.put(type, name);
        }
        return typeNameMap;
    }

    /**
     * The first call seeds the preference with the current display language, so the first
     * comparison reports no change.
     */
    public static String getSceneNameLanguage(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "current_language",
                Context.MODE_PRIVATE);

        if (!preferences.contains("language")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("language", Locale.getDefault().getDisplayLanguage());
            editor.apply();
        }

        preferences.getString("language", Locale.getDefault().getDisplayLanguage());
        return preferences.getString("language", Locale.getDefault().getDisplayLanguage());
    }

    /**
     * apply writes to disk in the background, but the new value is visible to the next read at
     * once.
     */
    public static void resetSceneNameLanguage(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "current_language", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language", Locale.getDefault().getDisplayLanguage());
        editor.apply();
    }

    /**
     * Acts only on merged types, on the row for origImageId with the member type. Returns true
     * when no row is found or exactly one row is affected, and false when the delete or update
     * touches any other count.
     */
    public static boolean removeMergeMemberScene(ContentResolver contentRsevler, String origImageId, int sceneType, boolean sceneShow, boolean forceRemove) {
        boolean success = true;
        if (!SceneTag.isMergeSceneType(sceneType)) {
            return success;
        }

        String selection = "_id=? AND _scene_type=?";
        String[] selectionArgs = new String[]{origImageId, String.valueOf(SceneTag.getMergeTypeMember(sceneType))};
        Cursor cursor = null;
        try {
            cursor = contentRsevler.query(SceneTable.CONTENT_URI, new String[]{"_id", "_scene_type"}, selection, selectionArgs, null);
            if (cursor.getCount() == 0) {
                // no data found, ignore it, do nothing
            } else if (sceneShow || forceRemove) {
                boolean isDelete = contentRsevler.delete(SceneTable.CONTENT_URI, selection, selectionArgs) == 1;
                if (!isDelete) {
                    success = false;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("_scene_type", -3);
                boolean isUpdate = (contentRsevler.update(SceneTable.CONTENT_URI, values, selection, selectionArgs) == 1);
                if (!isUpdate) {
                    success = false;
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return success;
    }
}
