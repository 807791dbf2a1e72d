/*
 * Shows a bottom toast after labels have been folded into one convergent label, so that the change
 * can be undone before it is applied to the group table. A tap on the undo area restores the
 * labels on the smart thread pool and reloads the album set. A tap elsewhere on the toast runs the
 * proceed listener, which is also given to the toast with its 5000 ms duration; it rewrites every
 * group that holds a merged label. Both listeners go through cancel, which succeeds only once, so
 * only the first of these events acts.
 */
package com.teltario.gallery.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.SmartAlbumSet;
import com.teltario.gallery.provider.SmartGroupProviderHelper;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.ui.ActivityToast;

import java.util.ArrayList;

public class MergeUndoSnackBar{

    private AbstractEPhotoActivity mActivity;

    /**
     * Labels as they were before the change; passed to undoLabel together with mLabels,
     * mConvergentLabel and mOldName so the provider can restore them.
     */
    private ArrayList<Integer> mStoredPreviousLabel;

    private ArrayList<Integer> mLabels;

    private Integer mConvergentLabel;

    private final String mOldName;

    /**
     * Paths of the affected items; the parent of the first one names the album set that is
     * reloaded after undo, so the list must not be empty when undo runs.
     */
    private ArrayList<Path> mIds;

    private ActivityToast mToast;

    public MergeUndoSnackBar(AbstractEPhotoActivity activity,
                             ArrayList<Integer> stored_previous_label,
                             ArrayList<Integer> labels,
                             Integer convergent_label,
                             ArrayList<Path> ids,
                             String old_name) {
        mActivity = activity;
        mStoredPreviousLabel = stored_previous_label;
        mLabels = labels;
        mConvergentLabel = convergent_label;
        mOldName = old_name;
        mIds = ids;
        mToast = null;

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View root = layoutInflater.inflate(R.layout.merge_undo_dialog, null);
        final View snackBar = root.findViewById(R.id.undo_area);
        // Measured without bounds before layout so its height is known. That height drives the
        // slide animations: showing moves the toast up from height pixels below to 0, and
        // cancelling moves it back down while fading it from 1.0 to 0.3 alpha.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = root.getMeasuredHeight();

        ActivityToast toast = new ActivityToast(activity, root, true);
        // animation
        TranslateAnimation showAnimation = new TranslateAnimation(0, 0, height, 0);
        TranslateAnimation cancelAnimation = new TranslateAnimation(0, 0, 0, height);
        AlphaAnimation alphaIn = new AlphaAnimation(0.3f, 1.0f);
        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.3f);
        AnimationSet showSet = new AnimationSet(false);
        showSet.addAnimation(showAnimation);
        showSet.addAnimation(alphaIn);
        AnimationSet cancelSet = new AnimationSet(false);
        cancelSet.addAnimation(cancelAnimation);
        cancelSet.addAnimation(alphaOut);
        toast.setShowAnimation(showSet);
        toast.setCancelAnimation(cancelSet);
        // The proceed listener serves both as the timeout callback and as the click handler for
        // the toast as a whole; only the undo area has its own listener.
        toast.setDuration((long) 5000, mProceedListener);
        toast.setOnClickListener(mProceedListener);
        snackBar.setOnClickListener(mUndoListener);
        toast.show();
        mToast = toast;
    }

    /**
     * Returns true only on the first call after the toast is shown, because mToast is cleared;
     * both listeners rely on this so that undo or proceed runs at most once.
     */
    public boolean cancel() {
        if (mToast != null)
        {
            mToast.cancel();
            mToast = null;
            return true;
        }
        return false;
    }

    private View.OnClickListener mUndoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.w("MergeUndoSnackBar", "onclick undo");
            if (cancel())
                onUndo();
        }
    };

    /**
     * Runs off the UI thread on the application's smart thread pool; the job returns null because
     * no result is used.
     */
    private void onUndo() {
        mActivity.getEPhotoApplication().getSmartThreadPool().submit(new ThreadPool.Job<Integer>() {
            @Override
            public Integer run(ThreadPool.JobContext jc) {
                SmartLabelProviderHelper.undoLabel( mActivity.getContentResolver(),
                        mStoredPreviousLabel, mLabels, mConvergentLabel, mOldName);
                MediaSet mediaSet = mActivity.getDataManager().getMediaSet(mIds.get(0).getParent());
                if (mediaSet instanceof SmartAlbumSet) {
                    ((SmartAlbumSet) mediaSet).requestReload(mIds);
                }
                return null;
            }
        });
    }

    private View.OnClickListener mProceedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.w("MergeUndoSnackBar", "onclick proceed");
            if (cancel())
                onProceed();
        }
    };

    public void onProceed() {
        Log.w("MergeUndoSnackBar", "should do group merge");
        Cursor cursor = null;
        // For each merged label, every group row has that label removed, gets the convergent label
        // if it lacks it, and is deleted when fewer than two labels remain. Example: merging 5
        // into 3 turns group [3, 5] into [3], which is deleted, and [3, 5, 7] into [3, 7], which
        // is updated.
        for (Integer label_index : mLabels) {
            try {
                // A fresh query for each label lets the next label see the rows rewritten for the
                // previous one; column 0 is read as the group ID and column 1 as its label-list
                // string.
                cursor = SmartGroupProviderHelper.query(mActivity.getContentResolver(), null);
                while (cursor != null && cursor.moveToNext()) {
                    int group_id = cursor.getInt(0);
                    String label_list = cursor.getString(1);
                    ArrayList<Integer> and_label_list = SmartGroupProviderHelper.getGroupListArray(label_list);
                    if (and_label_list.contains(label_index)) {
                        // remove receives an Integer, so it removes that value, not the element at
                        // that index.
                        and_label_list.remove(label_index);
                        if (!and_label_list.contains(mConvergentLabel)) {
                            and_label_list.add(mConvergentLabel);
                            Log.d("MergeUndoSnackBar", "remove " + label_index + " add " + mConvergentLabel);
                        }
                        if (and_label_list.size() < 2) {
                            Log.w("MergeUndoSnackBar", "group only contains one people, delete!");
                            SmartGroupProviderHelper.delete(mActivity.getContentResolver(), group_id);
                        } else {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("label_list", SmartGroupProviderHelper.getGroupListString(and_label_list));
                            SmartGroupProviderHelper.update(mActivity.getContentResolver(), group_id, contentValues);
                        }
                    }
                }
            } finally {
                // Closes each label's cursor before the next iteration's query replaces it.
                Utils.closeSilently(cursor);
            }
        }
        // restart loader to update UI
        mActivity.getLoaderManager().restartLoader(1,
                null, mActivity.getSmartGroupScrollView());
    }
}
