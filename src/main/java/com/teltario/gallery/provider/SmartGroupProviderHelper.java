/*
 * Static helpers for rows of SUCH_SMART_TABLE_GROUP, each holding a group_name and a JSON
 * label_list of member labels. updateGroupLabel reads every group and, when a merged label leaves
 * a group, rewrites its label_list through getGroupListArray and getGroupListString. A group is
 * deleted once fewer than two labels remain.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.common.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartGroupProviderHelper {
    private static final String TAG = SmartGroupProviderHelper.class.getSimpleName();

    /**
     * The selection has one placeholder, so filter must hold exactly one value, the group _ID.
     */
    public static Cursor query(ContentResolver resolver, String[] filter, String order) {
        final Cursor gCursor = resolver.query(SmartGroupTable.CONTENT_URI,
            SmartGroupTable.PROJECTION,
            SmartGroupTable._ID + "=?",
            filter,
            order);

        return gCursor;
    }

    public static Cursor query(ContentResolver resolver, String order) {
        return resolver.query(SmartGroupTable.CONTENT_URI, SmartGroupTable.PROJECTION, null, null, order);
    }

    public static Uri insert(ContentResolver resolver, ContentValues value) {
        return resolver.insert(SmartGroupTable.CONTENT_URI, value);
    }

    public static int delete(ContentResolver resolver, long groupId) {
        return resolver.delete(SmartGroupTable.CONTENT_URI, SmartGroupTable._ID+"=?",
            new String[]{""+groupId});
    }

    public static int updateGroupName(ContentResolver resolver, long groupId, String newGroupName) {
        ContentValues cv = new ContentValues();
        cv.put("group_name", newGroupName);
        return resolver.update(SmartGroupTable.CONTENT_URI, cv, SmartGroupTable._ID+"=?", new String[]{""+groupId});
    }

    public static int update(ContentResolver resolver, long groupId, ContentValues cv) {
        return resolver.update(SmartGroupTable.CONTENT_URI, cv, SmartGroupTable._ID+"=?", new String[]{""+groupId});
    }

    /**
     * Columns 0 and 1 are _ID and label_list, following PROJECTION order. For example, [3,5,7]
     * with merged 5, selected 3 and isMergeAll becomes [3,7] and is updated. By contrast, [5,7]
     * with merged 5 and selected 7 becomes [7], and the group is deleted.
     */
    public static void updateGroupLabel(ContentResolver resolver,
                                           int merged_label,
                                           int selected_label,
                                           boolean isMergeAll) {
        Cursor cursor = null;
        try {
            cursor = query(resolver, null);
            while (cursor != null && cursor.moveToNext()) {
                final int groupId = cursor.getInt(0);
                final String labelListJS = cursor.getString(1);
                final ArrayList<Integer> modifiedGroupList = getGroupListArray(labelListJS);
                if (modifiedGroupList.contains(merged_label)) {
                    // Boxing the label makes remove work by value; a bare int would remove by
                    // index.
                    modifiedGroupList.remove(Integer.valueOf(merged_label));
                    if (isMergeAll && !modifiedGroupList.contains(Integer.valueOf(selected_label))) {
                        modifiedGroupList.add(Integer.valueOf(selected_label));
                    }
                    if (modifiedGroupList.size() < 2) {
                        Log.w(TAG, "group only contains one people, delete!");
                        delete(resolver, groupId);
                        continue;
                    }
                    final ContentValues values = new ContentValues();
                    values.put("label_list", getGroupListString(modifiedGroupList));
                    update(resolver, groupId, values);
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

    }

    /**
     * Parses {"label_list":[...]} into integers; on a JSON error it returns the labels read before
     * the error, possibly none.
     */
    public static ArrayList<Integer> getGroupListArray(String mJSONString) {
        ArrayList<Integer> mList = new ArrayList<Integer>();
        try {
            JSONObject json = new JSONObject(mJSONString);
            final JSONArray array = json.getJSONArray("label_list");
            for (int i = 0; i < array.length(); ++i) {
                mList.add(Integer.valueOf(array.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * Builds the form that getGroupListArray reads, so [3,7] gives {"label_list":[3,7]}.
     */
    public static String getGroupListString(ArrayList<Integer> groupList) {
        JSONArray array = new JSONArray();
        for (int id : groupList) {
            array.put(id);
            Log.d(TAG, "json array put "+id);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("label_list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
