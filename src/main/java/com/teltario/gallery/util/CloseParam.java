/*
 * Lets a caller block until the gallery data layer releases a latch for a file, then writes
 * pending column values to that file's media store row. The order is register, which hands a
 * one-shot latch and the file path to the DataManager. Then close waits on the latch for up to 2.5
 * seconds, unregisters, and updates the media provider row whose data column equals the path.
 * close does nothing unless register was called first.
 */
package com.teltario.gallery.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.provider.MediaStoreHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CloseParam {
    private static final String TAG = "CloseParam";

    private ContentValues mUpdatedContentValues;
    private Context mContext;
    private String mData;

    /**
     * One-shot latch with a count of 1; if the count is still 1 after the wait, close treats it as
     * a timeout.
     */
    private CountDownLatch mCountDownLatch;
    private boolean mIsRegister;

    public CloseParam(Context context, String data, ContentValues updatedContentValues) {
        mContext = context;
        mData = data;
        mUpdatedContentValues = updatedContentValues;
        mCountDownLatch = new CountDownLatch(1);
        mIsRegister = false;
    }
    public void register() {
        registerCountDownLatch(true);
        mIsRegister = true;
    }

    /**
     * Guarded by mIsRegister, so repeated calls, including the one inside close, clear the
     * DataManager registration at most once.
     */
    public void unregister() {
        if (mIsRegister) {
            mIsRegister = false;
            registerCountDownLatch(false);
        }
    }
    public void close() {
        boolean isTimeout = false;
        if (!mIsRegister) {
            Log.e(TAG, "skip close (need to call register)");
            return;
        }
        // On Q and later, paths containing a segment that starts with a dot are treated as outside
        // the media store and skipped without waiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mData != null && mData.contains("/.")) {
                Log.d(TAG,"not in media store, don't need to update");
                return;
            }
        }
        long start = System.currentTimeMillis();
        long end = 0;
        try {
            Log.v(TAG, "countDownLatch is await begin");
            // The await result is ignored, and timeout is read from the remaining count instead.
            // An interrupt leaves isTimeout false and carries on to the update.
            mCountDownLatch.await(2500, TimeUnit.MILLISECONDS);
            isTimeout = 1L == mCountDownLatch.getCount();
            Log.v(TAG, "countDownLatch is await end " + (isTimeout ? "(timeout)" : ""));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        end = System.currentTimeMillis();

        unregister();

        // No update is made when the values already carry an _ID column, or when the path or the
        // values are null; in that case close only waits.
        boolean needToUpdateMediaProvider =
                null != mData && null != mUpdatedContentValues && !mUpdatedContentValues.containsKey(MediaStore.Files.FileColumns._ID);
        int updateCount = 0;
        if (needToUpdateMediaProvider) {
            updateCount = mContext.getContentResolver().update(MediaStoreHelper.
                            getFilesContentUriFromFilePath(mData),
                    mUpdatedContentValues, MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[]{mData});
        }

        long gallaryDone = System.currentTimeMillis();

        Log.v(TAG, (needToUpdateMediaProvider?"update " + updateCount : "wait") + " media provider " + mData +
                " takes ("+(end-start) + "+" +(gallaryDone-end)+ ") ms " + (isTimeout?"(timeout)":""));

    }


    /**
     * Passing true gives the DataManager this latch and path; passing false clears the
     * registration with nulls. The cast requires the application context to be an EPhotoAppImpl.
     */
    private void registerCountDownLatch(boolean isRegister) {
        Log.v(TAG, "countDownLatch " + (isRegister?"register": "unregister"));
        final DataManager dm = ((EPhotoAppImpl)
                mContext.getApplicationContext())
                .getDataManager();
        if (dm != null) {
            if (isRegister) {
                dm.registerCountDownLatch(mCountDownLatch, mData);
            } else {
                dm.registerCountDownLatch(null, null);
            }
        }
    }
}
