/*
 * Static helpers that keep promotion records at PromoteTable.CONTENT_URI, each row carrying an
 * integer promotion type, a creation time, an optional representative image id and a validity
 * flag. addPromotion creates a valid row, setPromotionInvalid clears the flag for every row of a
 * type and notifies observers, and removePromotion deletes them. Readers turn rows into
 * PromoteItem objects, mapping a null image id to -1, and close their cursors before returning.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.PromoteItem;

import java.util.ArrayList;
import java.util.List;

public class PromoteProviderHelper {
    public static String SHAREPREFS_PROMOTE = "moment-promotion";
    public static String SHAREPREFS_PROMOTE_SMARTPICKER = "promotion-smartpicker";
    public static String SHAREPREFS_PROMOTE_SMARTPICKER_CROPIMAGE = "promotion-smartpicker-cropimage";
    public static String SHAREPREFS_SETTING_SLIDESHOW_LAUNCHED = "setting-slide-show-launched";

    /**
     * Returns an empty list, never null, when the cursor is null or no row has _is_valid equal to
     * 1; a null projection fetches every column, and column indexes are looked up by name on each
     * row.
     */
    public static List<PromoteItem> queryAllValidPromoteInfo(ContentResolver resolver) {

        List<PromoteItem> promoteData = new ArrayList<>();
        Cursor cursor = null;

        try {
            Uri uri = PromoteTable.CONTENT_URI;
            String selection = "_is_valid=?";
            String[] selectionArgs = new String[]{"1"};

            cursor = resolver.query(uri, null, selection, selectionArgs, null);

            while (cursor != null && cursor.moveToNext()) {
                int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                // addPromotion never sets this column, so rows it creates come back with -1 here.
                int _represent_image_id = cursor.isNull(cursor.getColumnIndex("_represent_image_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("_represent_image_id"));
                long _create_time = cursor.getLong(cursor.getColumnIndex("_create_time"));
                int _promotion_type = cursor.getInt(cursor.getColumnIndex("_promotion_type"));
                boolean _is_valid = cursor.getInt(cursor.getColumnIndex("_is_valid")) == 1;

                PromoteItem promoteItem = new PromoteItem(_id, _represent_image_id, _create_time, _promotion_type, _is_valid);
                promoteData.add(promoteItem);
            }

        } finally {
            Utils.closeSilently(cursor);
        }

        return promoteData;
    }

    /**
     * Reads only the first row of the given type, whatever its validity, so when addPromotion has
     * run twice for one type the later rows are not seen; returns null when no row matches, and
     * the type in the result is the argument rather than a value read back.
     */
    public static PromoteItem getPromotion(ContentResolver resolver, int promotion_type) {
        Cursor cursor = null;
        int _id;
        int _represent_image_id;
        long _create_time;
        boolean _is_valid;

        try {
            Uri uri = PromoteTable.CONTENT_URI;
            String selection = "_promotion_type=?";
            String[] selectionArgs = new String[]{String.valueOf(promotion_type)};

            cursor = resolver.query(uri, null, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToNext()) {
                _id = cursor.getInt(cursor.getColumnIndex("_id"));
                _represent_image_id = cursor.isNull(cursor.getColumnIndex("_represent_image_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("_represent_image_id"));
                _create_time = cursor.getLong(cursor.getColumnIndex("_create_time"));
                _is_valid = cursor.getInt(cursor.getColumnIndex("_is_valid")) == 1;

                PromoteItem promoteItem = new PromoteItem(_id, _represent_image_id, _create_time, promotion_type, _is_valid);

                return promoteItem;
            } else {
                return null;
            }
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Inserts without checking for an existing row of the same type; SQLite binds the Boolean true
     * as 1, which is the value queryAllValidPromoteInfo selects.
     */
    public static void addPromotion(ContentResolver resolver, int promotion_type) {
        ContentValues values = new ContentValues();
        values.put("_create_time", System.currentTimeMillis());
        values.put("_promotion_type", promotion_type);
        values.put("_is_valid", true);

        Uri uri = PromoteTable.CONTENT_URI;
        resolver.insert(uri, values);
    }

    /**
     * Deletes every row of the type, valid or not.
     */
    public static void removePromotion(ContentResolver resolver, int promotion_type) {
        Uri uri = PromoteTable.CONTENT_URI;
        String selection = "_promotion_type=?";
        String[] selectionArgs = new String[]{String.valueOf(promotion_type)};
        resolver.delete(uri, selection, selectionArgs);
    }

    /**
     * Changes every row of the type, leaves the rows in place, and then signals observers of the
     * promote URI itself.
     */
    public static void setPromotionInvalid(ContentResolver resolver, int promotion_type) {
        Uri uri = PromoteTable.CONTENT_URI;
        String selection = "_promotion_type=?";
        String[] selectionArgs = new String[]{String.valueOf(promotion_type)};
        ContentValues values = new ContentValues();
        values.put("_is_valid", false);
        resolver.update(uri, values, selection, selectionArgs);
        resolver.notifyChange(PromoteTable.CONTENT_URI, null);
    }
}
