/*
 * Wraps a media cursor so that a null bucket display name is filled in: the root bucket gets the
 * localized internal storage title and the SD root bucket gets the last element of its root path.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import com.teltario.gallery.R;

import java.io.File;

public class BucketCursorWrapper extends CursorWrapper {
    private final String mRootName;
    public BucketCursorWrapper(Context cxt, Cursor cursor) {
        super(cursor);

        mRootName = cxt.getResources().getString(R.string.internal_storage_title);
    }

    @Override
    public String getString(int columnIndex) {
        String value = super.getString(columnIndex);
        // Any other column, non-null value or bucket passes through unchanged; the bucket id is
        // read from the current row, so the cursor must include BUCKET_ID.
        if (value == null && columnIndex == getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) {
            int bucketID = getInt(getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
            if (bucketID == MediaSetUtils.getRootBucketId()) {
                return mRootName;
            } else if (bucketID == MediaSetUtils.getSDRootBucketId()) {
                return new File(MediaSetUtils.getSDRootPath()).getName();
            }
        }
        return value;
    }
}
