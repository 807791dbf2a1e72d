/*
 * Combines face filters so a face is kept only if every added filter keeps it, checking them in
 * insertion order and stopping at the first rejection.
 */
package com.sensetime.faceapi.filter;

import android.util.Log;

import com.sensetime.faceapi.model.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceFilterGroup implements IFaceFilter {
    private static final String TAG = "FaceFilterGroup";
    private static final boolean DEBUG = true;

    /**
     * Duplicates are allowed; adding the same filter twice runs it twice.
     */
    private List<IFaceFilter> mFaceFilters = new ArrayList<>();

    public void addFilter(IFaceFilter filter) {
        if (filter == null) {
            Log.w(TAG, "addFilter filter is null !");
            return;
        }

        mFaceFilters.add(filter);
    }

    public void removeFilter(IFaceFilter filter) {
        if (filter == null) {
            Log.w(TAG, "removeFilter filter is null !");
            return;
        }

        // Removes only the first equal entry; an absent filter changes nothing.
        mFaceFilters.remove(filter);
    }

    @Override
    public boolean onFilter(FaceInfo faceInfo, int modifyWidth, int modifyHeight) {
        if (mFaceFilters == null || mFaceFilters.size() == 0) {
            Log.w(TAG, "onFilter mFaceFilters is empty !");
            // No filters means every face is kept.
            return true;
        }

        for (IFaceFilter filter : mFaceFilters) {
            boolean isKeep = filter.onFilter(faceInfo, modifyWidth, modifyHeight);
            if (!isKeep) {
                // With filters A, B, C, if B rejects then C never runs.
                return false;
            }
        }
        return true;
    }
}
