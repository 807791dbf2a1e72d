/*
 * Base list adapter for the micro movie preview whose item count is the number of scripts in the
 * activity's ScriptManager. It keeps shared state for subclasses: a selected id, a grid cell size,
 * a pool of AsyncTasks, an LRU cache of drawables and per-position update flags. InitialAdapter
 * readies the scripts and resets the flags and cache. SendMSG posts a code to a Handler that
 * forwards a translated code to the MicroMovieListener, and onDestroy cancels the tasks and drops
 * the cache.
 */
package com.teltario.microfilm.preview;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MicroMovieAdapter extends BaseAdapter {
    protected MicroMovieActivity mActivity;
    /**
     * Static, so it is shared by every adapter instance.
     */
    protected static int mStartPosition = 1;
    protected long SelectedID = -1;
    private String TAG = "MicroMovieAdapter";

    protected MicroMovieListener mUpdatelistener;

    /** The edge of a grid cell, in pixels. */
    protected int mGridItemSize;

    public MicroMovieAdapter() {
    }

    public MicroMovieAdapter(MicroMovieActivity activity, int size) {
        mActivity = activity;
        mGridItemSize = size;
    }

    public static int getStartPosition() {
        return mStartPosition;
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Returns the recycled view unchanged, because this base adapter builds no views itself.
        return convertView;
    }

    public void InitialAdapter() {
        // Does nothing until the manager reports that it is prepared; after that, each script gets
        // one false update flag and cached drawables are evicted.
        if (mActivity.mScriptManager.IsPrePared() == false) {
            return;
        } else {
            mActivity.mScriptManager.InitialScript();
        }
        mIsNeedUpdate.clear();
        for (int i = 0; i < getCount(); i++) {
            mIsNeedUpdate.add(false);
        }
        if (mMemoryCache != null)
            mMemoryCache.evictAll();
    }

    public void setUpdateLintener(MicroMovieListener listener) {
        mUpdatelistener = listener;
    }

    @Override
    public int getCount() {
        return mActivity.mScriptManager.getScriptSize();
    }

    /**
     * Created without a Looper argument, it runs on the thread that built the adapter; codes 0 to
     * 4 become listener codes 4, 5, 6, 3 and 7, and other codes are dropped.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mUpdatelistener != null)
                        mUpdatelistener.doUpdate(4);
                    break;
                case 1:
                    if (mUpdatelistener != null)
                        mUpdatelistener.doUpdate(5);
                    break;
                case 2:
                    if (mUpdatelistener != null)
                        mUpdatelistener.doUpdate(6);
                    break;
                case 3:
                    if (mUpdatelistener != null)
                        mUpdatelistener.doUpdate(3);
                    break;
                case 4:
                    if (mUpdatelistener != null)
                        mUpdatelistener.doUpdate(7);
                    break;
                default:
                    break;
            }
        }
    };

    public void SendMSG(int pType) {
        Message message = new Message();
        message.what = pType;
        mHandler.sendMessage(message);
    }

    // Task Pool
    protected SparseArray<AsyncTask> mTaskPool = new SparseArray<AsyncTask>();

    // LRU Cache
    protected int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
    /**
     * Sizes are in bytes because sizeOf returns bitmap byte counts, so the cache holds about a
     * tenth of the maximum heap; the min call caps the value so it fits an int.
     */
    protected int cacheSize = maxMemory / 10;
    protected LruCache<Long, Drawable> mMemoryCache = new LruCache<Long, Drawable>(cacheSize) {
        @Override
        protected int sizeOf(Long key, Drawable drawable) {
            // Every cached value must be a BitmapDrawable, or this cast fails.
            return ((BitmapDrawable) drawable).getBitmap().getByteCount();
        }
    };

    // Update check
    protected ArrayList<Boolean> mIsNeedUpdate = new ArrayList<Boolean>();

    public long getSelectedID() {
        return SelectedID;
    }

    public void setSelectedID(long selectedID) {
        SelectedID = selectedID;
    }

    public void onDestroy() {
        if (mTaskPool != null) {
            // Walks backwards so that removeAt does not shift entries not yet visited.
            for (int i = mTaskPool.size() - 1; i >= 0; i--) {
                if (mTaskPool.valueAt(i) != null && mTaskPool.valueAt(i).isCancelled() == false) {
                    mTaskPool.valueAt(i).cancel(true);
                    mTaskPool.removeAt(i);
                }
            }
            // The pool and the cache are null after this call; InitialAdapter already checks the
            // cache for null.
            mTaskPool = null;
        }

        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            mMemoryCache = null;
        }
    }

}
