/*
 * Wraps a media cursor so that a date-taken value of 0 is replaced by date_modified multiplied by
 * 1000 in every numeric getter. getString applies the same fallback to a null or "0" value, and
 * all other columns pass through unchanged.
 */
package com.teltario.gallery.util;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore.Images.ImageColumns;

public class CursorWrapperForDateTime extends CursorWrapper {
    private final int mTargetColumnIndex;
    private final int mAlternativeColumnIndex;

    /**
     * getColumnIndexOrThrow throws if the cursor lacks either column, so callers must project both
     * date columns.
     */
    public CursorWrapperForDateTime(Cursor cursor) {
        super(cursor);
        // when datetaken is 0, fall back to date_modified * 1000
        mTargetColumnIndex = getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
        mAlternativeColumnIndex = getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED);
    }

    @Override
    public double getDouble(int columnIndex) {
        final double res = super.getDouble(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            // Example: with date_taken 0 and date_modified 5, the result is 5000.0.
            return res != 0 ? res : 1E3 * super.getDouble(mAlternativeColumnIndex);
        } else {
            return res;
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        final float res = super.getFloat(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            // getFloat, getInt and getShort fall back through getDouble or getLong, so the
            // multiply-by-1000 rule lives only in those two.
            return res != 0 ? res : (float) getDouble(columnIndex);
        } else {
            return res;
        }
    }

    @Override
    public int getInt(int columnIndex) {
        final int res = super.getInt(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            return res != 0 ? res : (int) getLong(columnIndex);
        } else {
            return res;
        }
    }

    @Override
    public long getLong(int columnIndex) {
        final long res = super.getLong(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            return res != 0 ? res : 1000 * super.getLong(mAlternativeColumnIndex);
        } else {
            return res;
        }
    }

    @Override
    public short getShort(int columnIndex) {
        final short res = super.getShort(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            return res != 0 ? res : (short) getLong(columnIndex);
        } else {
            return res;
        }
    }

    @Override
    public String getString(int columnIndex) {
        final String res = super.getString(columnIndex);
        if (columnIndex == mTargetColumnIndex) {
            // Both null and the text "0" trigger the fallback, which is formatted from the long
            // value, for example "5000".
            return res == null || res.equals("0")
                    ? String.valueOf(1000 * super.getLong(mAlternativeColumnIndex)) : res;
        } else {
            return res;
        }
    }
}
