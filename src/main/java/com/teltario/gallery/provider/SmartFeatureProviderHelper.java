/*
 * Static helpers that read, add and remove SMART_FEATURE_TABLE rows through the content provider,
 * keyed by extracted_id.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;

public class SmartFeatureProviderHelper {
    private static final String TAG = SmartFeatureProviderHelper.class.getSimpleName();

    /**
     * Both bounds are inclusive and the rows come highest extracted_id first, so 5 to 8 returns 8,
     * 7, 6, 5; a start above the end yields no rows.
     */
    public static Cursor queryFeatureByExtractedIdRange(ContentResolver resolver,
                                                               int startExtractId,
                                                               int endExtractId) {
        Log.d(TAG, "query feature from: " + startExtractId + " to " + endExtractId);
        final Cursor fCursor = resolver.query(SmartFeatureTable.CONTENT_URI,
                                     SmartFeatureTable.PROJECTION,
                                     "extracted_id>=? and extracted_id<=?",
                                     new String[] {String.valueOf(startExtractId),
                                                   String.valueOf(endExtractId)},
                                     "extracted_id DESC");
        return fCursor; // caller should check null!!
    }

    public static void insert(ContentResolver resolver, ContentValues values) {
        resolver.insert(SmartFeatureTable.CONTENT_URI, values);
    }

    /**
     * Builds an IN list from the ids, so {4, 9} becomes extracted_id IN (4, 9); returns the number
     * of rows removed.
     */
    public static int delete(ContentResolver resolver, Collection<Integer> extractedIds) {
        return resolver.delete(SmartFeatureTable.CONTENT_URI,
                               "extracted_id"
                               + " IN ("
                               + TextUtils.join(", ", extractedIds)
                               + ")",
                               null);
    }
}
