package com.teltario.microfilm.roi;

import android.util.LongSparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * The order in which each theme shows the picked photos, with the per-photo edits kept in an
 * ImageEditorInfo, by theme id.
 */
public class MicroMovieOrder {
    private final LongSparseArray<ImageEditorInfo> mOrderList = new LongSparseArray<ImageEditorInfo>();

    /**
     * The theme's order, made in the picked order the first time it is asked for.
     */
    public ImageEditorInfo getImageEditorInfo(long themeId, ArrayList<String> imagePath) {
        ImageEditorInfo info = mOrderList.get(themeId);
        if (info == null && imagePath != null) {
            SparseIntArray mapping = new SparseIntArray(imagePath.size());
            for (int i = 0; i < imagePath.size(); i++) {
                mapping.put(i, i);
            }
            info = new ImageEditorInfo(imagePath.size(), true, mapping, imagePath);
            mOrderList.put(themeId, info);
        }
        return info;
    }

    public ImageEditorInfo getImageEditorInfo(long themeId) {
        return mOrderList.get(themeId);
    }

    public void removeOrderList(long themeId) {
        mOrderList.remove(themeId);
    }
}
