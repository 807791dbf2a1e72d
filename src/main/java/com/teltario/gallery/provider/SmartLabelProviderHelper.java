/*
 * Static helpers that read and write the smart label table through a ContentResolver. Each row
 * maps an original label to the present label it is merged into, and also holds a name and the
 * time of naming. insert adds labels mapped to themselves, update and updatePresentLabel point
 * original labels at another present label, and undoLabel points them back. updateNameWithLabel
 * and its IfNull variant find their row by the original label column, while updateLabelNames
 * matches the present label. Cursors opened inside a method are closed in finally blocks, but
 * cursors returned to callers must be closed by them.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.DatabaseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SmartLabelProviderHelper {
    private final static String TAG = "SmartLabelProviderHelper";

    /**
     * Collects, in ascending order, the original labels of every row whose present label is
     * sourceLabel, as strings. A label that still maps to itself is included, so after insert of
     * label 5 alone the result for 5 is {"5"}.
     */
    public static String[] queryMergedLabels(ContentResolver resolver, int sourceLabel) {
        Cursor cursor = null;
        ArrayList<String> resultArray = new ArrayList<>();
        try {
            cursor = resolver.query(SmartLabelTable.CONTENT_URI,
                    SmartLabelTable.PROJECTION,
                    SmartLabelTable.PRESENT_LABEL+ "=?",
                    new String[]{String.valueOf(sourceLabel)},
                    SmartLabelTable.ORIGINAL_LABEL + " ASC");

            if (cursor != null && cursor.getCount() > 0) {
                int originalLabelIndex = cursor.getColumnIndex(SmartLabelTable.ORIGINAL_LABEL);

                while (cursor.moveToNext()) {
                    resultArray.add(String.valueOf(cursor.getInt(originalLabelIndex)));
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        // No matching row yields null rather than an empty array, so callers must check for null.
        if (resultArray.isEmpty()) return null;

        String[] array = new String[resultArray.size()];
        resultArray.toArray(array);
        return resultArray.toArray(array);
    }

    /**
     * Builds a map from original label to present label over the whole table; an empty or missing
     * cursor gives an empty map, never null.
     */
    public static Map<Integer, Integer> query(ContentResolver resolver) {
        Cursor cursor = null;
        Map<Integer, Integer> map = new HashMap<>();
        try {
            cursor = resolver.query(SmartLabelTable.CONTENT_URI,
                    SmartLabelTable.PROJECTION,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int originalLabelIndex = cursor.getColumnIndex(SmartLabelTable.ORIGINAL_LABEL);
                int presentLabelIndex = cursor.getColumnIndex(SmartLabelTable.PRESENT_LABEL);
                while (cursor.moveToNext()) {
                    // Should two rows share an original label, the later row's present label
                    // overwrites the earlier one in the map.
                    map.put(cursor.getInt(originalLabelIndex), cursor.getInt(presentLabelIndex));
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return map;
    }

    /**
     * Returns, largest first, each present label that covers more than two distinct images, with
     * its image count in column 0. The caller owns the cursor and must close it.
     */
    public static Cursor querySortedPresentLabels(ContentResolver resolver, boolean showAll) {
        ArrayList<Integer> resultArray = new ArrayList<>();
        Cursor cursor;
        // The literal "1" keeps the WHERE condition valid when nothing is filtered. Otherwise
        // files whose path ends in "dng" are dropped, and since SQLite LIKE ignores ASCII case by
        // default, ".DNG" is dropped too.
        String selection = showAll ? "1" : "image_file_path not like '%dng'";
        // The grouping is appended to the selection text, so once it is placed after WHERE it
        // groups the joined rows by present label. HAVING then keeps only groups with at least
        // three distinct image ids.
        selection += " GROUP BY " + SmartLabelTable.PRESENT_LABEL
                + " HAVING count(DISTINCT image_id) > 2";
        cursor = resolver.query(SmartAlbumTable.CONTENT_URI_JOIN_QUERY,
                SmartLabelTable.JOIN_COUNT_PROJECTION,
                selection, null,
                "count(DISTINCT image_id) DESC");

        return cursor;
    }

    /**
     * Runs the same grouped query as querySortedPresentLabels and reports whether at least one
     * present label covers three or more distinct images.
     */
    public static boolean hasSortedPresentLabels(ContentResolver resolver, boolean showAll) {
        ArrayList<Integer> resultArray = new ArrayList<>();
        Cursor cursor = null;
        String selection = showAll ? "1" : "image_file_path not like '%dng'";
        selection += " GROUP BY " + SmartLabelTable.PRESENT_LABEL
                + " HAVING count(DISTINCT image_id) > 2";
        try {
            // ContentResolver.query has no limit argument, so LIMIT 1 is appended to the sort
            // clause; one row is enough to answer yes.
            cursor = resolver.query(SmartAlbumTable.CONTENT_URI_JOIN_QUERY,
                    SmartLabelTable.JOIN_COUNT_PROJECTION,
                    selection, null,
                    "count(DISTINCT image_id) DESC"
                            + " LIMIT 1");

            if (cursor != null) {
                int presentLabelIndex = cursor.getColumnIndex(SmartLabelTable.PRESENT_LABEL);

                while (cursor.moveToNext()) {
                    resultArray.add(cursor.getInt(presentLabelIndex));
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        boolean result = false;
        if (resultArray.size() == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Despite the parameter name, this matches rows whose original label equals the given value.
     * The caller closes the cursor.
     */
    public static Cursor query(ContentResolver resolver, String orderBy, String presentLabel) {
        Cursor cursor;
        cursor = resolver.query(SmartLabelTable.CONTENT_URI,
                SmartLabelTable.PROJECTION,
                SmartLabelTable.ORIGINAL_LABEL + "=?",
                new String[]{presentLabel}, orderBy);
        return cursor;
    }

    /**
     * Runs a free-form selection on the label table with the full projection; the caller closes
     * the cursor.
     */
    public static Cursor query(ContentResolver resolver, String selection,
                               String[] selectionArgs, String orderBy) {
        Cursor cursor;
        cursor = resolver.query(SmartLabelTable.CONTENT_URI,
                SmartLabelTable.PROJECTION,
                selection,
                selectionArgs, orderBy);
        return cursor;
    }

    /**
     * Adds one row per label with present label equal to original label, so a new label starts
     * merged only into itself.
     */
    public static void insert(ContentResolver resolver, Collection<Integer> list) {
        // Keying by label collapses duplicate entries in list to one row.
        Map<Integer, ContentValues> values = new ArrayMap<>(list.size());
        for (Integer e : list) {
            ContentValues value = new ContentValues();
            value.put(SmartLabelTable.ORIGINAL_LABEL, e);
            value.put(SmartLabelTable.PRESENT_LABEL, e);
            values.put(e, value);
        }

        DatabaseUtils.extractExistingValuesWithUniqueInt(resolver, SmartLabelTable.CONTENT_URI,
                SmartLabelTable.ORIGINAL_LABEL, values);
        // Only what is left in the map after the DatabaseUtils call is bulk inserted; if the map
        // is empty, no insert runs.
        if (values.size() != 0) {
            resolver.bulkInsert(SmartLabelTable.CONTENT_URI,
                    values.values().toArray(new ContentValues[values.size()]));
        }
    }

    /**
     * Merges every label in originList into sourceLabel by setting their present label. It first
     * gives the row whose original label is sourceLabel the name source with the current time,
     * then sends one change notification for the table.
     */
    public static void update(ContentResolver resolver, ArrayList<Integer> originList,
                              String source, Integer sourceLabel) {
        ContentValues value = new ContentValues();
        value.put(SmartLabelTable.PRESENT_LABEL, sourceLabel);
        updateNameWithLabel(resolver, source, sourceLabel);
        for (Integer origin : originList) {
            Log.w(TAG, "Merge: origin = " + originList + ", present = " + sourceLabel);
            resolver.update(SmartLabelTable.CONTENT_URI, value,
                    SmartLabelTable.ORIGINAL_LABEL + "=?",
                    new String[]{origin + ""});
        }
        resolver.notifyChange(SmartLabelTable.CONTENT_URI, null);
    }

    /**
     * Reverses merges pair by pair: the row whose original label is sourceList[i] gets present
     * label originList[i], for example (origin 7, source 7) restores label 7 to itself. Afterwards
     * the row whose original label is integer is renamed to source.
     */
    public static void undoLabel(ContentResolver resolver, ArrayList<Integer> originList,
                                 ArrayList<Integer> sourceList, Integer integer, String source) {
        // Null lists, an empty originList or lists of different lengths return without touching
        // the table, since the pairs must line up by index.
        if (originList == null || originList.isEmpty() || sourceList == null
                || originList.isEmpty() || originList.size() != sourceList.size()) return;
        for (int i = 0; i < originList.size(); i++) {
            Log.w(TAG, "origin = " + String.valueOf(originList.get(i))
                    + ", present = " + String.valueOf(sourceList.get(i)));
            ContentValues value = new ContentValues();
            value.put(SmartLabelTable.PRESENT_LABEL, originList.get(i));
            resolver.update(SmartLabelTable.CONTENT_URI, value,
                    SmartLabelTable.ORIGINAL_LABEL + "=?",
                    new String[]{String.valueOf(sourceList.get(i)) + ""});
        }
        updateNameWithLabel(resolver, source, integer);
    }

    /**
     * Sets present to each original label in turn, with one update call per entry. The value is
     * stored as the given string.
     */
    public static void updatePresentLabel(ContentResolver resolver, String[] origin, String present) {
        ContentValues value = new ContentValues();
        value.put(SmartLabelTable.PRESENT_LABEL, present);
        for (String s : origin) {
            String which = SmartLabelTable.ORIGINAL_LABEL + "=?";
            resolver.update(SmartLabelTable.CONTENT_URI, value, which, new String[]{s});
        }
    }

    /**
     * Removes the rows whose original label equals labelId and returns how many were deleted.
     */
    public static int delete(ContentResolver resolver, long labelId) {
        return resolver.delete(SmartLabelTable.CONTENT_URI, SmartLabelTable.ORIGINAL_LABEL + "=?"
                , new String[]{labelId + ""});
    }

    /**
     * Writes name and the current time to the row whose original label equals presentLabel, so the
     * name lands on that label's own row and not on rows merged into it.
     */
    public static void updateNameWithLabel(ContentResolver resolver,
                                           String name, int presentLabel) {
        long time = System.currentTimeMillis();
        ContentValues value = new ContentValues();
        value.put(SmartLabelTable.LABEL_NAME, name);
        value.put(SmartLabelTable.NAME_TIME_STAMP, time);
        // A failed update is logged and swallowed, so callers get no signal that the name was not
        // written.
        try {
            resolver.update(SmartLabelTable.CONTENT_URI, value,
                    SmartLabelTable.ORIGINAL_LABEL + "=?",
                    new String[]{String.valueOf(presentLabel)});
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Gives every label merged into a present label (the map's key) that label's name.
     */
    public static void updateLabelNames(ContentResolver resolver, Map<Integer, String> names) {
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            // Only the name is set here; NAME_TIME_STAMP keeps its old value, unlike
            // updateNameWithLabel.
            ContentValues value = new ContentValues();
            value.put(SmartLabelTable.LABEL_NAME, entry.getValue());
            resolver.update(SmartLabelTable.CONTENT_URI, value,
                    SmartLabelTable.PRESENT_LABEL + "=?",
                    new String[]{String.valueOf(entry.getKey())});
        }
    }

    /**
     * Same as updateNameWithLabel, but the extra "isnull" condition leaves a row that already has
     * a name untouched. Callers can therefore set a default name without overwriting one the user
     * chose.
     */
    public static void updateNameWithLabelIfNull(ContentResolver resolver,
                                                 String name, int presentLabel) {
        long time = System.currentTimeMillis();
        ContentValues value = new ContentValues();
        value.put(SmartLabelTable.LABEL_NAME, name);
        value.put(SmartLabelTable.NAME_TIME_STAMP, time);
        try {
            resolver.update(SmartLabelTable.CONTENT_URI, value,
                    SmartLabelTable.ORIGINAL_LABEL + "=? and "
                            + SmartLabelTable.LABEL_NAME + " isnull",
                    new String[]{String.valueOf(presentLabel)});
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Returns the names stored for the given original labels, one per matching row, in no set
     * order. Labels with no row are absent, so the list can be shorter than origin, and a name can
     * be null.
     */
    public static ArrayList<String> getNameList(ContentResolver resolver, ArrayList<String> origin) {
        ArrayList<String> nameList = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        where.append(SmartLabelTable.ORIGINAL_LABEL + "=?");
        // One placeholder per entry: three labels give "original_label=? OR original_label=? OR
        // original_label=?". The clause always starts with one placeholder, so origin should hold
        // at least one label.
        for (int i = 1; i < origin.size(); i++) {
            where.append(" OR " + SmartLabelTable.ORIGINAL_LABEL + "=?");
        }
        String selection = where.toString();
        String[] selectionArgs = origin.toArray(new String[origin.size()]);
        Cursor cursor = null;
        try {
            cursor = resolver.query(SmartLabelTable.CONTENT_URI,
                    new String[]{SmartLabelTable.LABEL_NAME, SmartLabelTable.ORIGINAL_LABEL},
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 0 is LABEL_NAME, the first column of the projection built above.
                    nameList.add(cursor.getString(0));
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return nameList;
    }
}
