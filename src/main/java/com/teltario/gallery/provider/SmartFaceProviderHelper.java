/*
 * Static helpers that read and change face rows through the provider's SMART_FACE_TABLE URIs via a
 * ContentResolver, keeping the matching rows of SMART_FEATURE_TABLE in step. When faces are
 * deleted by image, or their ids are listed under type 0 in setFaceType, the helpers first collect
 * the face _ID values and delete the features whose extracted_id is in that set. Only after that
 * are the face rows changed. Cursors opened for internal reads are closed in finally blocks, while
 * queryMediaStore and query return theirs open for the caller to close.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.gallery.common.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SmartFaceProviderHelper {
    private static final String TAG = SmartFaceProviderHelper.class.getSimpleName();

    /**
     * For each rename, updates every face row whose image_file_path equals the old absolute path,
     * setting the new path and media store id taken from the Info passed in.
     */
    public static final AbstractRenameResolver sRenameResolver =
            new AbstractRenameResolver(SmartFaceTable.CONTENT_URI) {
        @Override
        protected void initOperationBuilder(
                ContentProviderOperation.Builder builder, AbstractRenameResolver.Info info) {
            builder.withSelection("image_file_path" + "=?",
                                    new String[] {info.oldAbsPath})
                    .withValue("image_id", info.newMediaStoreId)
                    .withValue("image_file_path", info.newAbsPath);
        }
    };

    /**
     * Counts rows with emotion_type 1 via count() on that column; a null or empty cursor yields 0.
     */
    public static int getUnclusteredCount(ContentResolver resolver) {
        Cursor cur = null;
        try {
            cur = resolver.query(SmartFaceTable.CONTENT_URI,
                                 SmartFaceTable.PROJECTION_TYPE_COUNT,
                                 "emotion_type" + "=" + 1,
                                 null, null);
            return (cur != null && cur.moveToFirst()) ?  cur.getInt(0) : 0;
        } finally {
            Utils.closeSilently(cur);
        }
    }

    /**
     * Same as getUnclusteredCount, but counts emotion_type 2.
     */
    public static int getClusteredCount(ContentResolver resolver) {
        Cursor cur = null;
        try {
            cur = resolver.query(SmartFaceTable.CONTENT_URI,
                                 SmartFaceTable.PROJECTION_TYPE_COUNT,
                                 "emotion_type" + "=" + 2,
                                 null, null);
            return (cur != null && cur.moveToFirst()) ?  cur.getInt(0) : 0;
        } finally {
            Utils.closeSilently(cur);
        }
    }

    /**
     * The selection "1 GROUP BY image_id" makes the WHERE test always true and then groups the
     * rows, giving one row per image. Casting image_id to TEXT sorts it as a string, so 10 comes
     * before 9, and the file path breaks ties.
     */
    public static Cursor queryMediaStore(ContentResolver resolver) {
        return resolver.query(SmartFaceTable.CONTENT_URI,
                              SmartFaceTable.MEDIA_STORE_PROJECTION,
                              "1 " + "GROUP BY " + "image_id",
                              null,
                              "cast ("
                              + "image_id"
                              + " as TEXT) collate binary asc, "
                              + "image_file_path"
                              + " collate binary asc");
    }

    /**
     * Deletes rows whose path starts with the given prefix: substr takes the first length(path)
     * characters and compares them to path, so both placeholders bind the same value. For
     * "/sdcard", the path "/sdcard/DCIM/a.jpg" matches.
     */
    public static int deleteMediaStoreSDcard(ContentResolver resolver, String path) {
        final String whereClause = "substr(" + "image_file_path" + ", 1, length(?)) = ?";
        return resolver.delete(SmartFaceTable.CONTENT_URI, whereClause, new String[] {path, path});
    }

    /**
     * Reads the joined face URI for rows with emotion_type above 0 whose feature_label is either
     * NULL or non-negative; the cursor is returned open.
     */
    public static Cursor query(ContentResolver resolver, String order) {
        return resolver.query(SmartFaceTable.CONTENT_URI_JOIN_QUERY,
                              SmartFaceTable.STORED_FACE_PROJECTION ,
                              "SMART_FACE_TABLE" + "." + "emotion_type" + " > 0"
                              + " and (" + "feature_label" + " isnull or "
                              + "feature_label" + " >= 0)",
                              null,
                              order);

    }

    public static long insert(ContentResolver resolver, ContentValues value) {
        Uri uri = null;
        uri = resolver.insert(SmartFaceTable.CONTENT_URI, value);
        return Long.valueOf(uri.toString().split("/")[4]);
    }

    /**
     * Returns one ContentValues per face row with exactly this path. Every column is read through
     * getString, so numbers come back as strings and NULL stays null; a null or empty cursor gives
     * an empty list.
     */
    public static ArrayList<ContentValues> getLabelsByPath(ContentResolver resolver, String inputPath) {
        ArrayList<ContentValues> labelList = new ArrayList<ContentValues>();
        final Cursor cursor;
        cursor = resolver.query(SmartFaceTable.CONTENT_URI, SmartFaceTable.FULL_PROJECTION,
                                "image_file_path" + "=?",
                                new String[]{String.valueOf(inputPath)}, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    String[] column = cursor.getColumnNames();
                    for (int i = 0; i < column.length; ++i) {
                        cv.put(column[i], cursor.getString(i));
                    }
                    labelList.add(cv);
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return labelList;
    }

    /**
     * typeMap maps a target emotion_type to face _ID values. For key 0, the listed ids that still
     * exist have their feature rows deleted first, and then one batch sets each entry's faces to
     * its key. For example, {0:[4,9], 2:[7]} deletes the features with extracted_id 4 and 9 if
     * those faces exist, then sets faces 4 and 9 to type 0 and face 7 to type 2.
     */
    public static void setFaceType(ContentResolver resolver,
                                        Map<Integer, Collection<Integer>> typeMap) {
        if (typeMap.isEmpty()) return;

        final Collection<Integer> prevExtractedIds = typeMap.get(0);
        if (prevExtractedIds != null && prevExtractedIds.size() != 0) {
            Cursor cur = null;
            final List<Integer> ids =
                    new ArrayList<Integer>(prevExtractedIds.size());

            try {
                // Narrows the given ids to those present in the table, so only existing faces
                // drive the feature delete.
                cur = resolver.query(
                    SmartFaceTable.CONTENT_URI,
                    new String[] {SmartFaceTable._ID},
                    SmartFaceTable._ID
                    + " IN ("
                    + TextUtils.join(", ", prevExtractedIds)
                    + ")",
                    null,
                    null);
                if (cur != null) {
                    final int idx = cur.getColumnIndex(SmartFaceTable._ID);
                    while (cur.moveToNext()) {
                        ids.add(cur.getInt(idx));
                    }
                }
            } finally {
                Utils.closeSilently(cur);
            }
            if (ids.size() != 0) {
                SmartFeatureProviderHelper.delete(resolver, ids);
            }
        }

        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        for (Map.Entry<Integer, Collection<Integer>> entry : typeMap.entrySet()) {
            final ContentProviderOperation op =
                    ContentProviderOperation.newUpdate(SmartFaceTable.CONTENT_URI)
                    .withSelection(SmartFaceTable._ID
                    + " IN ("
                    + TextUtils.join(", ", entry.getValue())
                    + ")", null)
                    .withValue("emotion_type", entry.getKey())
                    .build();
            ops.add(op);
        }

        try {
            // applyBatch runs the operations in list order; a failure is logged rather than thrown
            // to the caller.
            resolver.applyBatch("com.teltario.gallery.stamp.provider", ops);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public static void updatePathAndImageId(ContentResolver resolver, ContentValues values) {
        // The row is matched by the _ID held in values, and the same values, _ID included, are
        // written back to it.
        final String[] selectionArgs = new String[]{String.valueOf(values.get(SmartFaceTable._ID))};
        try {
            resolver.update(SmartFaceTable.CONTENT_URI, values,
                            SmartFaceTable._ID+" = ? ", selectionArgs);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Feature rows are removed before the faces because their extracted_id values are read from
     * the face _IDs, which cannot be queried once the face rows are deleted. Returns the number of
     * face rows deleted.
     */
    public static int delete(ContentResolver resolver, long imgId) {
        Cursor fCursor = null;
        try {
            final String whereClause = "image_id" + "=?";
            fCursor = resolver.query(SmartFaceTable.CONTENT_URI,
                                     new String[] {SmartFaceTable._ID},
                                     whereClause,
                                     new String[] {String.valueOf(imgId)},
                                     null);
            if (fCursor != null) {
                final List<Integer> ids =
                    new ArrayList<Integer>(fCursor.getCount());
                final int idx = fCursor.getColumnIndex(SmartFaceTable._ID);
                while (fCursor.moveToNext()) {
                    ids.add(fCursor.getInt(idx));
                }
                SmartFeatureProviderHelper.delete(resolver, ids);
            }
        } finally {
            Utils.closeSilently(fCursor);
        }
        
        return resolver.delete(SmartFaceTable.CONTENT_URI,
                    "image_id" +"=?",
                    new String[] {""+imgId});
    }

    /**
     * Returns the cover of the single face matching image id, path and rect; no match, several
     * matches or any exception yield 0.
     */
    public static float getCover(ContentResolver resolver, int imageId, String filePath, String faceRect) {
        Cursor cursor = null;
        float cover = 0;
        try {
            String[] selectionArguments = new String[] {String.valueOf(imageId), filePath, faceRect};

            cursor = resolver.query(SmartFaceTable.CONTENT_URI, SmartFaceTable.PROJECTION_COVER,
                "image_id" + "=? AND " + "image_file_path" + "=?" +
                " AND " + "face_rect" + "=?",
                selectionArguments, null);
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                cover = cursor.getFloat(cursor.getColumnIndexOrThrow("cover"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return cover;
    }
}
