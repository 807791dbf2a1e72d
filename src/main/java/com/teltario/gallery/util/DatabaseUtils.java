/*
 * Finds which keys of a caller's map already exist in one content provider column, and moves those
 * entries into a new map. Each public method picks a typed CursorConsumer that reads the column
 * back as the key type. The shared worker then queries with an IN clause, removes each returned
 * value from the input map and puts its ContentValues in the result. After a call, the input map
 * holds only the keys that were not found, and the returned map holds the ones that were.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.teltario.gallery.common.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DatabaseUtils {
    /**
     * Typed readers for the lookup column; klass also decides whether keys are inlined into the
     * query or bound as arguments.
     */
    private final static CursorConsumer<Integer> sIntCursorConsumer = new CursorConsumer<Integer>(Integer.class) {
        @Override
        protected Integer consume(final Cursor cursor, final int columnIndex) {
            return klass.cast(cursor.getInt(columnIndex));
        }
    };

    private final static CursorConsumer<Float> sFloatCursorConsumer = new CursorConsumer<Float>(Float.class) {
        @Override
        protected Float consume(final Cursor cursor, final int columnIndex) {
            return klass.cast(cursor.getFloat(columnIndex));
        }
    };

    private final static CursorConsumer<String> sStringCursorConsumer = new CursorConsumer<String>(String.class) {
        @Override
        protected String consume(final Cursor cursor, final int columnIndex) {
            return klass.cast(cursor.getString(columnIndex));
        }
    };

    /**
     * This call changes contentValuesMap: matched entries are removed from it and returned in the
     * new map.
     */
    public static Map<Integer, ContentValues> extractExistingValuesWithUniqueInt(
            final ContentResolver contentResolver, final Uri uri,
            final String columnName, final Map<Integer, ContentValues> contentValuesMap) {
        return extractExistingValues(contentResolver, uri, sIntCursorConsumer, columnName, contentValuesMap);
    }

    public static Map<String, ContentValues> extractExistingValuesWithUniqueString(
            final ContentResolver contentResolver, final Uri uri,
            final String columnName, final Map<String, ContentValues> contentValuesMap) {
        return extractExistingValues(contentResolver, uri, sStringCursorConsumer, columnName, contentValuesMap);
    }

    private static <T> Map<T, ContentValues> extractExistingValues(
            final ContentResolver contentResolver, final Uri uri, final CursorConsumer<T> cursorConsumer,
            final String columnName, final Map<T, ContentValues> contentValuesMap) {
        final Map<T, ContentValues> result = new ArrayMap<>();

        // Integer and Float keys are joined straight into the IN clause as text. They are queried
        // in a single call, with no selection arguments and no batching.
        if (cursorConsumer.klass.equals(Integer.class) || cursorConsumer.klass.equals(Float.class)) {
            extractExistingValues(contentValuesMap, result, contentResolver, uri, cursorConsumer, columnName,
                    contentValuesMap.keySet(), null);
            return result;
        }

        // String keys are bound as "?" arguments in batches of at most 500. Example: 1200 keys run
        // three queries of 500, 500 and 200.
        final List<String> rows = new ArrayList<>(Math.min(500, contentValuesMap.size()));
        int count = 0;
        // matched entries are removed from the map per batch, so iterate over a snapshot
        final int total = contentValuesMap.size();
        for (final T row : new ArrayList<>(contentValuesMap.keySet())) {
            rows.add(String.valueOf(row));

            ++count;
            // count == total flushes the final partial batch. With an empty map the loop never
            // runs, so no query is made.
            if (rows.size() >= 500 || count == total) {
                final Object[] rowsArray = rows.toArray(new String[0]);
                final List<String> placeholders = Collections.nCopies(rows.size(), "?");
                // placeholders is a list of "?" the same size as the batch, so the IN clause and
                // the limit both match the number of arguments.
                extractExistingValues(contentValuesMap, result, contentResolver, uri, cursorConsumer, columnName,
                        placeholders, (String[]) rowsArray);
                rows.clear();
            }
        }
        return result;
    }

    private static <T> void extractExistingValues(
            final Map<T, ContentValues> columnValuesMap, final Map<T, ContentValues> result,
            final ContentResolver contentResolver, final Uri uri,
            final CursorConsumer<T> cursorConsumer, final String columnName,
            final Collection placeholders, final String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // The column is sorted ascending, and the limit equals the number of keys requested in
            // this call.
            cursor = contentResolver.query(uri,
                    new String[]{columnName},
                    columnName + " IN (" + TextUtils.join(", ", placeholders) + ")",
                    selectionArgs,
                    columnName + " ASC limit " + placeholders.size());
            if (cursor != null) {
                final int columnIndex = cursor.getColumnIndex(columnName);
                while (cursor.moveToNext()) {
                    final T row = cursorConsumer.consume(cursor, columnIndex);

                    // Entries are removed rather than read, so a value returned twice is recorded
                    // only once. A value that does not equal any map key is ignored.
                    final ContentValues columnValues = columnValuesMap.remove(row);
                    if (columnValues != null) {
                        result.put(row, columnValues);
                    }
                }
            }
        } finally {
            // Closes the cursor even when the query or a getter throws.
            Utils.closeSilently(cursor);
        }
    }

    private static abstract class CursorConsumer<T> {
        final Class<T> klass;

        private CursorConsumer(final Class<T> klass) {
            this.klass = klass;
        }

        protected abstract T consume(final Cursor cursor, final int columnIndex);
    }
}
