/*
 * Holds one border's picture paths by frame ratio and decodes each picture on first request,
 * keeping the bitmap until destroyBitmap.
 */
package com.teltario.microfilm.item;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * A downloaded border: one picture a frame ratio, read when first asked for.
 */
public class BorderItem {
    private final Activity mActivity;
    private final long mID;
    private final SparseArray<String> mPaths = new SparseArray<String>();
    private final SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();

    public BorderItem(Activity activity, long id) {
        mActivity = activity;
        mID = id;
    }

    public long getID() {
        return mID;
    }

    public void addItem(int ratio, String path) {
        mPaths.put(ratio, path);
    }

    public Bitmap getBitmap(int ratio) {
        Bitmap bitmap = mBitmaps.get(ratio);
        // A ratio without a path gives null. A decode that returns null is stored as null and is
        // tried again on the next call.
        if (bitmap == null && mPaths.get(ratio) != null) {
            bitmap = BitmapFactory.decodeFile(mPaths.get(ratio));
            mBitmaps.put(ratio, bitmap);
        }
        return bitmap;
    }

    public void destroyBitmap() {
        for (int i = 0; i < mBitmaps.size(); i++) {
            if (mBitmaps.valueAt(i) != null) {
                mBitmaps.valueAt(i).recycle();
            }
        }
        // The paths stay, so a later getBitmap decodes the picture again.
        mBitmaps.clear();
    }
}
