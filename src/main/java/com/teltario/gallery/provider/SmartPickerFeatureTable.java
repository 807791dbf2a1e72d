/*
 * Answers a feature query with a one-row in-memory cursor that reports, through the is_enable
 * column, whether the smart picker is on for this device. No database is read.
 */
package com.teltario.gallery.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;

public class SmartPickerFeatureTable {
    private static final String[] SMART_PICKER_WHITE_LIST = new String[]{ };

    private static final Uri CONTENT_URI = Uri.parse(
                "content://com.teltario.gallery.stamp.provider/smart_picker_feature_table");

    /**
     * The cursor always has exactly one row with the requested columns. Only is_enable gets a
     * value (1 or 0), every other column is null, and selection, selectionArgs and sortOrder are
     * ignored. projection must not be null.
     */
    public Cursor query(Context context, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];

        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (column.equals("is_enable")) {
                row[i] = isInDeviceWhiteList(context) ? 1 : 0;
            }
        }

        cursor.addRow(row);
        return cursor;
    }

    /**
     * Returns false when smart gallery is not supported. Once that check passes, every path
     * returns true; the device list and the develop setting only return earlier.
     */
    private boolean isInDeviceWhiteList(Context context) {
        if (!EPhotoUtils.isSupportSmartGallery()) return false;
        String[] whiteList = SMART_PICKER_WHITE_LIST;
        for (String device : whiteList) {
            if (Build.DEVICE.equals(device)) {
                return true;
            }
        }
        if (SettingUtils.isDevelopSmartPicker(context)) {
            return true;
        }
        return true;
    }
}
