/*
 * Static helpers over a ContentResolver that query and count MediaStore images, query and delete
 * face rows through SmartFaceProviderHelper, and delete and bulk insert rows at SmartAlbumTable's
 * URI. No state is kept between calls. Every cursor returned to a caller is the caller's to close,
 * while the count helpers close their own.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.teltario.gallery.common.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the face clustering service reads and writes: the images to scan, the face rows
 * (SMART_FACE_TABLE) and the labelled face rows (SUCH_SMART_TABLE).
 */
public class FaceTable {

    /**
     * The images, ordered as text by id and path so that they join with queryFaces.
     */
    public static Cursor queryImages(ContentResolver resolver) {
        // The path column comes back under the name "min(_data)", so readers must look it up by
        // that name. Casting _id to text sorts ids as strings, so id 10 comes before id 9.
        return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data AS \"min(_data)\"", "title", "datetaken"},
                null, null, "cast(_id as text) collate binary asc, _data collate binary asc");
    }

    /**
     * One row per scanned image (image_id, image_file_path), in the order of queryImages.
     */
    public static Cursor queryFaces(ContentResolver resolver) {
        return SmartFaceProviderHelper.queryMediaStore(resolver);
    }

    public static Cursor queryFacesSorted(ContentResolver resolver, String order) {
        return SmartFaceProviderHelper.query(resolver, order);
    }

    public static int countImages(ContentResolver resolver) {
        // Counts every row at the images URI by fetching only _id.
        return count(resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, null));
    }

    public static int countFaceRows(ContentResolver resolver) {
        return count(resolver.query(SmartFaceTable.CONTENT_URI, new String[] {SmartFaceTable._ID},
                null, null, null));
    }

    public static int deleteFacesForImage(ContentResolver resolver, int imageId) {
        return SmartFaceProviderHelper.delete(resolver, imageId);
    }

    /**
     * Removes the labelled rows of the extracted ids listed under every key.
     */
    public static void deleteFaceIds(ContentResolver resolver, Map<Integer, Collection<Integer>> ids) {
        // The ids under all keys are merged into one list; the keys themselves are ignored and
        // duplicate ids are kept.
        List<Integer> all = new ArrayList<Integer>();
        for (Collection<Integer> list : ids.values()) {
            all.addAll(list);
        }
        // An empty list returns early, so no statement with an empty "IN ()" is ever built.
        if (all.isEmpty()) {
            return;
        }
        // Batches of 999 keep each statement within SQLite's default limit of 999 bound
        // parameters; for example, 2500 ids run as three deletes of 999, 999 and 502.
        for (int start = 0; start < all.size(); start += 999) {
            List<Integer> part = all.subList(start, Math.min(start + 999, all.size()));
            String[] args = new String[part.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(part.get(i));
            }
            // The clause gets one "?" per id in the batch, so three ids give "extracted_id IN
            // (?,?,?)" with the ids bound as strings.
            resolver.delete(SmartAlbumTable.CONTENT_URI, "extracted_id IN ("
                    + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")", args);
        }
    }

    /**
     * Deletes all labelled rows of one image and returns how many were removed.
     */
    public static int deleteSmartRows(ContentResolver resolver, int imageId) {
        return resolver.delete(SmartAlbumTable.CONTENT_URI, "image_id=?",
                new String[] {String.valueOf(imageId)});
    }

    public static void insertSmartRows(ContentResolver resolver, List<ContentValues> rows) {
        // An empty list skips the provider call altogether.
        if (!rows.isEmpty()) {
            resolver.bulkInsert(SmartAlbumTable.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
        }
    }

    /**
     * A null cursor counts as zero. The finally block closes the cursor even if getCount throws,
     * so these counts never leak a cursor.
     */
    private static int count(Cursor c) {
        try {
            return c == null ? 0 : c.getCount();
        } finally {
            Utils.closeSilently(c);
        }
    }
}
