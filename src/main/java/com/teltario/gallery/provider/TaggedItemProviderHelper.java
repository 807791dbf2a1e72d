/*
 * Reads and writes the tagged-item table and the tag table, mostly through a ContentResolver and
 * in two overloads directly through an SQLiteDatabase. Adding a tag looks up the photo in the
 * media store, finds or creates the tag row, raises its used_count and inserts one item row for
 * that path and tag id only when the pair is absent. Removing deletes the matching item row, then
 * lowers the tag's count or deletes the tag row. After media-store changes, item rows are synced
 * with the media store and every tag's used_count is recounted from grouped item rows.
 * RenameResolver moves item rows from an old path to a new one.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.ui.TagFilterAdapter;
import com.teltario.gallery.util.MediaSetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class TaggedItemProviderHelper {
    private static final String TAG = TaggedItemProviderHelper.class.getSimpleName();

    private static final String[] MEDIA_STORE_PROJECT = new String[] {
            "_id",
            "_data",
            "title",
            "datetaken",
            "media_type",
    };

    /**
     * Queries the tagged-item table limited to rows whose _data starts with the primary external
     * storage root, or also the SD card root when one is mounted, and ANDs in any caller
     * selection. The path args come first in the merged array because the path placeholders come
     * first in the SQL text.
     */
    public static Cursor queryWithRestrictedPath(
            ContentResolver cr,
            String[] projection, String selection, String[] selectionArgs,
            String groupBy, String sortOrder) {
        String pathSelection = "_data like ?";
        // The number of placeholders built here must equal the number of path args built below:
        // one for internal storage only, two with the SD card.
        if (MediaSetUtils.isSDCardMounted()) {
            pathSelection += " or _data like ?";
        }
        String[] pathSelectionArgs;
        if (MediaSetUtils.isSDCardMounted()) {
            pathSelectionArgs = new String[] {
                    Environment.getExternalStorageDirectory().toString() + "%",
                    MediaSetUtils.getSDRootPath() + "%"
            };
        } else {
            pathSelectionArgs = new String[] {Environment.getExternalStorageDirectory().toString() + "%"};
        }
        if (!TextUtils.isEmpty(selection)) {
            // The parentheses keep the OR between the two roots from binding across the AND;
            // without them a row under the SD root would match whatever the caller's selection
            // says.
            pathSelection = "(" + pathSelection + ") AND (" + selection + ")";
        }
        if (!TextUtils.isEmpty(groupBy)) {
            // ContentResolver.query has no group-by parameter, so GROUP BY is appended to the
            // selection text; this relies on the selection ending the WHERE clause.
            pathSelection += " GROUP BY " + groupBy;
        }
        // Sized as path args plus caller args; for example, with the SD card mounted and one
        // caller arg the array is [storageRoot%, sdRoot%, arg].
        String[] finalSelectionArgs = new String[pathSelectionArgs.length
                                                + ((selectionArgs != null) ? selectionArgs.length : 0)];
        System.arraycopy(pathSelectionArgs, 0, finalSelectionArgs, 0, pathSelectionArgs.length);
        if (selectionArgs != null && selectionArgs.length > 0) {
            System.arraycopy(selectionArgs, 0, finalSelectionArgs, pathSelectionArgs.length,
                    selectionArgs.length);
        }
        return cr.query(TaggedItemTable.CONTENT_URI, projection,
                pathSelection,
                finalSelectionArgs,
                sortOrder);
    }

    /**
     * Returns the rows for exactly one path and tag id; add uses an empty result to decide that
     * the pair is not yet tagged.
     */
    public static Cursor query(ContentResolver cr,
            String sortOrder, String path, int tagId) {
        return cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION,
                "_data=?" + " AND " +
                "_tag_id=?",
                new String[] {
                   String.valueOf(path), String.valueOf(tagId)
                },
                sortOrder);
    }

    /**
     * With contains false, keeps rows at the path whose tag name differs from every key's name, or
     * whose type is CUSTOM.
     */
    public static Pair<String, String[]> sqlSelectionNotIn(
            String pathOrUri, List<TagTypeTable.UniqueKey> uniqueKeys) {
        return sqlSelectionWithList(pathOrUri, uniqueKeys, false);
    }

    /**
     * Each key adds one parenthesised term with two args, the key's name and the CUSTOM type
     * string; the key's own type is never used. For example, contains true with keys A and B gives
     * "_data=? and ((_tag_name=? and _tag_type!=?) or (_tag_name=? and _tag_type!=?))" with args
     * [path, A, CUSTOM, B, CUSTOM]. A null or empty list returns only the path condition.
     */
    public static Pair<String, String[]> sqlSelectionWithList(
            String pathOrUri, List<TagTypeTable.UniqueKey> uniqueKeys, boolean contains) {
        if (uniqueKeys != null && uniqueKeys.size() != 0) {
            // Two args per key plus one for the path, so two keys need five slots.
            String[] selectionArgs = new String[uniqueKeys.size() * 2 + 1];
            String selection = "_data=? and (";
            String query = contains
                    ? "("
                      + "_tag_name" + "=? " + "and "
                      + "_tag_type" + "!=?"
                      + ")"
                    : "("
                      + "_tag_name" + "!=? " + "or "
                      + "_tag_type" + "=?"
                      + ")";
            String combiner = contains ? " or " : " and ";
            int arrayIndex = 0;
            int queryNum = 0;
            selectionArgs[arrayIndex++] = pathOrUri;
            for (TagTypeTable.UniqueKey uk : uniqueKeys) {
                // The combiner goes only before the second and later terms, so the group never
                // starts with "or" or "and".
                selection += ((queryNum++ > 0) ? combiner + query : query);
                selectionArgs[arrayIndex++] = uk.first;
                selectionArgs[arrayIndex++] = TagTypeTable.Type.CUSTOM.toString();
            }
            selection += ")";
            return Pair.create(selection, selectionArgs);
        }
        return Pair.create("_data=?", new String[] {pathOrUri});
    }

    public static Cursor query(ContentResolver cr,
            String sortOrder, String path, TagTypeTable.Type tagType) {
        return cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION,
                "_data=?" + " AND " +
                "_tag_type=?",
                new String[] {
                    path, tagType.toString()
                },
                sortOrder);
    }

    public static String sqlOrderClause() {
        return "_tag_id DESC";
    }

    /**
     * Copies only the tag id, name and type of each item row at the path. It returns an empty list
     * when nothing matches or the cursor is null, and the cursor is closed even if reading throws.
     */
    public static ArrayList<ContentValues> getValuesByPath(ContentResolver cr, String path) {
        ArrayList<ContentValues> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION,
                    "_data=?",
                    new String[] {String.valueOf(path) },
                    null);
            if (c != null && c.moveToFirst()) {
                do {
                    int tagId = c.getInt(c.getColumnIndex("_tag_id"));
                    String tagName = c.getString(c.getColumnIndex("_tag_name"));
                    String tagType = c.getString(c.getColumnIndex("_tag_type"));
                    ContentValues cv = new ContentValues();
                    cv.put("_tag_id", tagId);
                    cv.put("_tag_name", tagName);
                    cv.put("_tag_type", tagType);
                    list.add(cv);
                } while (c.moveToNext());
            }
        } finally {
            Utils.closeSilently(c);
        }
        return list;
    }

    /**
     * Media-store values carry the media-store id under _id. It is moved to _media_store_id so the
     * item table assigns its own _id on insert, and this happens only if _media_store_id is not
     * already set. The caller's ContentValues is changed in place.
     */
    public static void insert(
                   ContentResolver cr, ContentValues cv,
                   String absPath) {
        if (!cv.containsKey("_media_store_id")
                && cv.containsKey("_id")) {
            int value = cv.getAsInteger("_id");
            cv.put("_media_store_id", value);
            cv.remove("_id");
        }
        cv.put("_data", absPath);
        cr.insert(TaggedItemTable.CONTENT_URI, cv);
    }

    /**
     * Same _id move as above, then adds the tag fields; the caller's cv keeps these changes after
     * the call.
     */
    public static void insert(
            ContentResolver cr, ContentValues cv,
            int tagId, String tagName, String tagType) {
        if (!cv.containsKey("_media_store_id")
                && cv.containsKey("_id")) {
            int value = cv.getAsInteger("_id");
            cv.put("_media_store_id", value);
            cv.remove("_id");
        }
        cv.put("_tag_id", tagId);
        cv.put("_tag_name", tagName);
        cv.put("_tag_type", tagType);
        cr.insert(TaggedItemTable.CONTENT_URI, cv);
    }

    /**
     * Does the same as the resolver overload but writes straight to the taggeditems table,
     * bypassing the content provider.
     */
    public static void insert(
                SQLiteDatabase TagsDatabase, ContentValues cv,
                int tagId, String tagName, String tagType) {
        if (!cv.containsKey("_media_store_id")
                && cv.containsKey("_id")) {
            int value = cv.getAsInteger("_id");
            cv.put("_media_store_id", value);
            cv.remove("_id");
        }
        cv.put("_tag_id", tagId);
        cv.put("_tag_name", tagName);
        cv.put("_tag_type", tagType);
        TagsDatabase.insert("taggeditems", null, cv);
    }

    /**
     * For each item row under the storage roots, looks up its media-store entry by id. When the
     * entry is gone, every item row with that id is deleted. When the path or orientation differs,
     * those rows are overwritten with the media store's values. Tag counts are recomputed at the
     * end.
     */
    public static void updateAllOnMediaStoreChanged(ContentResolver cr) {
        Cursor c = null;
        ContentValues cv;

        try {
            c = queryWithRestrictedPath(cr, TaggedItemTable.PROJECTION  , null, null, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    int mediaStoreId = c.getInt(c.getColumnIndex("_media_store_id"));
                    String data = c.getString(c.getColumnIndex("_data"));

                    cv = MediaStoreHelper.find(cr, (long) mediaStoreId);
                    if (cv == null) {
                        // Rows with a path outside both roots are kept even when the media store
                        // has no entry; a null path falls through to the delete.
                        if (data != null && !(data.startsWith(Environment.getExternalStorageDirectory().toString()) || data.startsWith(MediaSetUtils.getSDRootPath()))) {
                            continue;
                        }
                        Log.d(TAG, "Delete from TaggedItemTable: " + data + ", id=" + mediaStoreId);
                        // Deleting by media-store id removes every item row of that photo, one per
                        // tag it carries.
                        delete(cr, (long) mediaStoreId);
                        continue;
                    }

                    // A missing orientation counts as 0, so it compares with the orientation
                    // stored in the item row.
                    int orientation = cv.getAsInteger("orientation") == null ? 0
                            : cv.getAsInteger("orientation");
                    // Check if there are something changed.
                    if (c.getString(c.getColumnIndex("_data"))
                                    .equals(cv.getAsString("_data"))
                            && c.getInt(c.getColumnIndex("orientation")) == orientation) {
                        continue;
                    }

                    // The media-store _id is removed so the update does not write it into the item
                    // table's own _id, and the id is stored back under _media_store_id.
                    cv.remove("_id");
                    cv.put("_media_store_id", mediaStoreId);
                    // Updates all rows of the photo at once, one per tag, and sends a change
                    // notice for each changed photo.
                    cr.update(TaggedItemTable.CONTENT_URI,
                            cv,
                            "_media_store_id=?",
                            new String[] { "" + mediaStoreId });
                    cr.notifyChange(TaggedItemTable.CONTENT_URI, null);
                }
            }
        } finally {
            Utils.closeSilently(c);
        }
        updateTagCountOnSdcardMounted(cr);
    }

    /**
     * Counts item rows per tag id under the current storage roots and writes each count into the
     * tag's used_count. Tags with no visible item rows are then set to 0; for example, a tag whose
     * photos are all on an unmounted card drops to 0. A change notice is sent only when some
     * update matched a row.
     */
    public static void updateTagCountOnSdcardMounted(ContentResolver cr) {
        Cursor tagItemCursor = null;
        ArrayList<Integer> ids = new ArrayList<>();
        int count = 0;
        try {
            tagItemCursor = TaggedItemProviderHelper.queryWithRestrictedPath(cr,
                                    new String[] {
                                            "_tag_id",
                                            "_tag_name",
                                            "count(*) as TAG_SUM" }, null, null, "_tag_id", null);
            if (tagItemCursor != null && tagItemCursor.getCount() > 0) {
                while (tagItemCursor.moveToNext()) {
                    // The column indexes follow the projection order: tag id, name, then the
                    // count.
                    int tagId = tagItemCursor.getInt(0);
                    String tagName = tagItemCursor.getString(1);
                    final int sum = tagItemCursor.getInt(2);
                    Log.v(TAG, "TagId=" + tagId + ", TagName=" + tagName + ", sum=" + sum);
                    ContentValues cv = new ContentValues();
                    cv.put("used_count", sum);
                    String where = "_id" + "=" + tagId;
                    String[] args = null;
                    count += cr.update(TagTypeTable.CONTENT_URI, cv, where, args);
                    ids.add(tagId);
                }
            }
        } finally {
            Utils.closeSilently(tagItemCursor);
        }
        ContentValues cv = new ContentValues();
        cv.put("used_count", 0);
        // For ids [3, 7] this gives "_id NOT IN (3,7) AND used_count!=0". The "!=0" test skips
        // tags that are already zero, so they do not add to count.
        String where = "_id" +
                " NOT IN (" + TextUtils.join(",", ids) + ")" +
                " AND " + "used_count" + "!=0";
        String[] args = null;
        count += cr.update(TagTypeTable.CONTENT_URI, cv, where, args);
        if (count != 0) {
            cr.notifyChange(TagTypeTable.CONTENT_URI, null);
        }
    }

    /**
     * Removes every tag of one path and returns the number of item rows deleted.
     */
    public static int delete(ContentResolver cr, String path) {
        return cr.delete(TaggedItemTable.CONTENT_URI,
                "_data=?",
                new String[] { path });
    }

    /**
     * Matches one tag by name and type on one path. Because of the string concatenation, a null
     * name or type becomes the text "null" rather than a null arg.
     */
    public static int delete(ContentResolver cr, String tagName, String path, String tagType) {
        return cr.delete(TaggedItemTable.CONTENT_URI,
                "_data=?" + " AND " +
                "_tag_name=?" + " AND " +
                "_tag_type=?",
                new String[] { path, "" + tagName, "" + tagType });
    }

    /**
     * Removes every item row that refers to the given media-store id.
     */
    public static int delete(ContentResolver cr, long mediaStoreId) {
        return cr.delete(TaggedItemTable.CONTENT_URI,
                "_media_store_id=?",
                new String[] { "" + mediaStoreId });
    }

    /**
     * Counts every item row by loading the full projection; returns 0 when the cursor is null.
     */
    public static int size(ContentResolver cr) {
        int sizeOfTagItemTable = 0;
        Cursor cursor = null;
        try {
            cursor = cr.query(TaggedItemTable.CONTENT_URI,
                    TaggedItemTable.PROJECTION, null, null, null);
            sizeOfTagItemTable = (cursor == null) ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sizeOfTagItemTable;
    }

    /**
     * Counts the rows of the cursor built by TagFilterAdapter.createAlbumSetCursor, or returns 0
     * when it is null.
     */
    public static int sizeOfValidTagTypes(ContentResolver cr) {
        int sizeOfTagTypeTable = 0;
        Cursor cursor = null;
        try {
            cursor = TagFilterAdapter.createAlbumSetCursor(cr);
            if (cursor != null)
                sizeOfTagTypeTable = cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }
        return sizeOfTagTypeTable;
    }

    /**
     * A non-CUSTOM key whose name is a merged suggestion name is removed under both its DEFAULT
     * and SCENE types, and the item rows deleted are summed. Any other key is removed once, as
     * given.
     */
    public static int remove(Context c, TagTypeTable.UniqueKey uniqueKey, String path) {
        if (!uniqueKey.second.toString().equals(TagTypeTable.Type.CUSTOM.toString())
                && TagTypeTable.isMergedSuggestionTagName(c, uniqueKey.first)) {
            Log.v(TAG, "Removal for merged tags: " + uniqueKey.first);
            TagTypeTable.UniqueKey defaultKey = new TagTypeTable.UniqueKey(
                    uniqueKey.first, TagTypeTable.Type.DEFAULT);
            TagTypeTable.UniqueKey sceneKey = new TagTypeTable.UniqueKey(
                    uniqueKey.first, TagTypeTable.Type.SCENE);
            return 0
                    + removeInternal(c, defaultKey, path)
                    + removeInternal(c, sceneKey, path);
        } else {
            return removeInternal(c, uniqueKey, path);
        }
    }

    /**
     * Deletes the item row for this name, type and path. If nothing is deleted, the tag table is
     * left alone and 0 is returned; otherwise the tag row's used_count is lowered by one.
     */
    private static int removeInternal(Context c, TagTypeTable.UniqueKey uniqueKey, String path) {
        Log.v(TAG, "remove " + uniqueKey + ", " + path);
        ContentResolver cr = c.getContentResolver();
        // 1. delete photo from the item table which exists both.
        int deletedCount = delete(cr, uniqueKey.first, path,
                uniqueKey.second.toString());
        if (deletedCount < 1) {
            return 0;
        }
        // 2. check if we should delete tag from tag table.
        // 3. update the related tag type count value in tag table.
        Cursor cursor = null;
        // If no tag row is found, nextCount stays 0, which leads to the delete branch for
        // non-DEFAULT keys.
        int nextCount = 0;
        try {
            cursor = cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION,
                    "name = ? AND " +
                    "type = ? ",
                    uniqueKey.toStringArray(), null);

            if (cursor != null && cursor.moveToFirst()) {
                int currentCount = cursor.getInt(cursor.getColumnIndex("used_count"));
                nextCount = currentCount - 1;
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        // Tags other than DEFAULT are deleted once their count reaches zero; DEFAULT tag rows stay
        // and get the lowered count.
        if (nextCount <= 0 && !uniqueKey.second.equals(TagTypeTable.Type.DEFAULT)) {
            cr.delete(TagTypeTable.CONTENT_URI, "name = ? AND " +
                    "type = ? ", uniqueKey.toStringArray());
        } else {
            ContentValues values = new ContentValues();
            values.put("used_count", nextCount);
            cr.update(TagTypeTable.CONTENT_URI, values,
                    "name = ? AND " +
                    "type = ? ", uniqueKey.toStringArray());
        }
        // Reached only when an item row was deleted, so the tracker event matches a real removal.
        AsusGalleryTracker.sendAddRemoveTag(false, uniqueKey.first);
        return deletedCount;
    }

    /**
     * Returns -1 when the path is not in the media store, 0 when the tag row already existed and 1
     * when a new tag row was created. The values built here are also used to update an existing
     * tag, so that update also sets created_at to the current time.
     */
    public static int add(Context c, TagTypeTable.UniqueKey uniqueKey, String path) {
        ContentResolver cr = c.getContentResolver();
        ContentValues cv = MediaStoreHelper.find(cr, path);
        if (cv == null) {
            Log.w(TAG, "photo not found: " + path);
            return -1; // an invalid path
        }
        Log.v(TAG, "add " + uniqueKey + ", " + path);
        // 1. insert a tag into item table.
        long ts = (new Date()).getTime();
        ContentValues values = new ContentValues();
        values.put("created_at", ts);
        values.put("last_used_date", ts);
        values.put("type", uniqueKey.second.toString());
        values.put("name", uniqueKey.first);

        // 2. insert into tag table if tag does not exists.
        // 3. update the currentCount value in tag table.
        Cursor cursor = null;
        Cursor tagCheckCursor = null;
        int result;
        try {
            cursor = cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION,
                    "name = ? AND " +
                    "type = ? ",
                    uniqueKey.toStringArray(), null);
            int tagId;
            // For an existing tag, used_count is raised and the item row inserted only when this
            // path is not yet tagged with the id; a repeat add changes nothing but still returns
            // 0.
            if (cursor != null && cursor.moveToFirst()) {
                tagId = cursor.getInt(cursor.getColumnIndex("_id"));
                int currentCount = cursor.getInt(cursor.getColumnIndex("used_count"));
                values.put("used_count", currentCount + 1);
                try {
                    tagCheckCursor = query(cr,
                            TaggedItemProviderHelper.sqlOrderClause(), path, tagId);
                    if (tagCheckCursor.getCount() == 0) {
                        cr.update(TagTypeTable.CONTENT_URI, values,
                                "name = ? AND " +
                                "type = ? ",
                                uniqueKey.toStringArray());

                        insert(cr, cv, tagId, uniqueKey.first, uniqueKey.second.toString());
                    }
                     result = 0;
                } finally {
                    Utils.closeSilently(tagCheckCursor);
                }
            } else {
                // For a new tag, used_count starts at 1 and the tag id is parsed from the last
                // segment of the URI that insert returns.
                values.put("used_count", 1);
                Uri uri = cr.insert(TagTypeTable.CONTENT_URI, values);
                tagId = (int) ContentUris.parseId(uri);
                try {
                    tagCheckCursor = query(cr,
                            TaggedItemProviderHelper.sqlOrderClause(), path, tagId);
                    if (tagCheckCursor.getCount() == 0) {
                        insert(cr, cv, tagId, uniqueKey.first, uniqueKey.second.toString());
                    }
                    result = 1;
                } finally {
                    Utils.closeSilently(tagCheckCursor);
                }
            }
            // The tracker event fires for any positive tag id, including a repeat add that
            // inserted nothing.
            if (tagId > 0) {
                AsusGalleryTracker.sendAddRemoveTag(true, uniqueKey.first);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Follows the same flow as the resolver overload but on the database's TAGS and taggeditems
     * tables. It returns -1 for an unknown path, 0 for an existing tag and 1 for a new one, and
     * sends no tracker event.
     */
    public static int add(Context c, SQLiteDatabase TagsDatabase, TagTypeTable.UniqueKey uniqueKey, String path) {
        ContentResolver cr = c.getContentResolver();
        ContentValues cv = MediaStoreHelper.find(cr, path);
        if (cv == null) {
            Log.w(TAG, "photo not found: " + path);
            return -1; // an invalid path
        }
        Log.v(TAG, "add " + uniqueKey + ", " + path);
        // 1. insert a tag into item table.
        long ts = (new Date()).getTime();
        ContentValues values = new ContentValues();
        values.put("created_at", ts);
        values.put("last_used_date", ts);
        values.put("type", uniqueKey.second.toString());
        values.put("name", uniqueKey.first);

        // 2. insert into tag table if tag does not exists.
        // 3. update the currentCount value in tag table.
        Cursor cursor = null;
        Cursor tagCheckCursor = null;
        int result = 0;
        try {
            cursor = TagsDatabase.query("TAGS", TagTypeTable.PROJECTION,
                    "name = ? AND " +
                    "type = ? ",
                    uniqueKey.toStringArray(), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int tagId = cursor.getInt(cursor.getColumnIndex("_id"));
                int currentCount = cursor.getInt(cursor.getColumnIndex("used_count"));
                values.put("used_count", currentCount + 1);
                try {
                    tagCheckCursor = TagsDatabase.query("taggeditems",
                                        TaggedItemTable.PROJECTION, "_data=?" + " AND " + "_tag_id=?",
                                        new String[] {path, String.valueOf(tagId)},
                                        null, null, sqlOrderClause());
                    if (tagCheckCursor.getCount() == 0) {
                        TagsDatabase.update("TAGS", values,
                                "name = ? AND " +
                                "type = ? ",
                                uniqueKey.toStringArray());

                        insert(TagsDatabase, cv, tagId, uniqueKey.first, uniqueKey.second.toString());
                    }
                } finally {
                    Utils.closeSilently(tagCheckCursor);
                }
            } else {
                values.put("used_count", 1);
                // The row id returned by insert becomes the tag id for the item row.
                int tagId = (int) TagsDatabase.insert("TAGS", null, values);
                try {
                    tagCheckCursor = TagsDatabase.query("taggeditems",
                                                TaggedItemTable.PROJECTION, "_data=?" + " AND " + "_tag_id=?",
                                                new String[] {path, String.valueOf(tagId)},
                                                null, null, sqlOrderClause());
                    if (tagCheckCursor.getCount() == 0) {
                        insert(TagsDatabase, cv, tagId, uniqueKey.first, uniqueKey.second.toString());
                    }
                    result = 1;
                } finally {
                    Utils.closeSilently(tagCheckCursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds an operation that matches item rows by the old path and rewrites the media-store id,
     * title, path and display name. For a new path /x/y/pic.jpg the title is "pic" and
     * _display_name is "pic.jpg". The extra values are added last, so for the same key they
     * override these.
     */
    public static final class RenameResolver extends AbstractRenameResolver {
        private final ContentValues mExtraValues;

        public RenameResolver(ContentValues extraValues) {
            super(TaggedItemTable.CONTENT_URI);
            mExtraValues = extraValues;
        }

        @Override
        protected void initOperationBuilder(ContentProviderOperation.Builder builder, Info info) {
            builder.withSelection(
                        "_data=?",
                        new String[]{ info.oldAbsPath })
                    .withValue("_media_store_id", info.newMediaStoreId)
                    .withValue("title", FilenameUtils.getBaseName(info.newAbsPath))
                    .withValue("_data", info.newAbsPath)
                    .withValue("_display_name", FilenameUtils.getName(info.newAbsPath))
                    .withValues(mExtraValues);
        }
    }
}
