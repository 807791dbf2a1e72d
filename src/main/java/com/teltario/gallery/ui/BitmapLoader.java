/*
 * Tracks one load through four states: startLoad moves INIT to REQUESTED and submits, and
 * cancelLoad moves REQUESTED back to INIT and cancels. onFutureDone settles into LOADED, ERROR or
 * INIT, then calls onLoadComplete outside the lock. The lock on this guards state, task and bitmap
 * between the pool thread and callers.
 */
package com.teltario.gallery.ui;

import android.graphics.Bitmap;

import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

/**
 * Loads one bitmap in the background: startLoad submits the task that submitBitmapTask gives,
 * and onLoadComplete hears the result (null when it failed or was cancelled).
 */
public abstract class BitmapLoader implements FutureListener<Bitmap> {
    private static final String TAG = "BitmapLoader";

    private static final int STATE_INIT = 0;
    private static final int STATE_REQUESTED = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;

    private Future<Bitmap> mTask;
    private Bitmap mBitmap;
    private int mState = STATE_INIT;

    @Override
    public void onFutureDone(Future<Bitmap> future) {
        synchronized (this) {
            mTask = null;
            mBitmap = future.get();
            // A cancelled load whose state is REQUESTED again means startLoad ran after cancelLoad
            // while the old task was still out. The load is resubmitted, and onLoadComplete is not
            // called for the cancelled one.
            if (mBitmap == null && future.isCancelled() && mState == STATE_REQUESTED) {
                mTask = submitBitmapTask(this);
                return;
            }
            if (mBitmap == null && !future.isCancelled()) {
                mState = STATE_ERROR;
            } else if (mBitmap != null) {
                mState = STATE_LOADED;
            } else {
                mState = STATE_INIT;
            }
        }
        onLoadComplete(mBitmap);
    }

    public synchronized void startLoad() {
        if (mState == STATE_INIT) {
            mState = STATE_REQUESTED;
            // A task still out, such as a cancelled one not yet done, is not doubled; onFutureDone
            // resubmits in its place.
            if (mTask == null) mTask = submitBitmapTask(this);
        }
    }

    public synchronized void cancelLoad() {
        if (mState == STATE_REQUESTED) {
            mState = STATE_INIT;
            if (mTask != null) mTask.cancel();
        }
    }

    public synchronized boolean isRequestInProgress() {
        return mState == STATE_REQUESTED;
    }

    public synchronized boolean isError() {
        return mState == STATE_ERROR;
    }

    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }

    protected abstract Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener);

    protected abstract void onLoadComplete(Bitmap bitmap);
}
