/*
 * Stores BorderItem objects under long ids and releases them on destroy; a later addBorder with
 * the same id replaces the earlier entry.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.item.BorderItem;

public class BorderManager {

    private boolean mIsPrepared;

    @SuppressWarnings("unused")
    private final String TAG = "BorderManager";
    private Activity mActivity;

    private LongSparseArray<BorderItem> mBorder = new LongSparseArray<BorderItem>();

    public BorderManager(Activity context) {
        mIsPrepared = false;
        mActivity = context;
    }

    public void PrepareBorder() {
        mIsPrepared = true;
    }

    public void addBorder(long id, BorderItem item) {
        mBorder.put(id, item);
    }

    /**
     * Calls destroyBitmap on every stored item before clearing, so the map is empty afterwards.
     */
    public void destroy() {
        for (int i = 0; i < mBorder.size(); i++) {
            mBorder.valueAt(i).destroyBitmap();
        }
        mBorder.clear();
    }
}
