package com.teltario.gallery.app;

import android.os.Handler;

import com.teltario.gallery.data.ContentListener;
import com.teltario.gallery.data.MediaSet;

/**
 * Reads a page's media set on a thread of its own while the page is shown (AlbumPage,
 * AlbumSetPage): resume() listens to the set's changes and reads it, pause() stops listening.
 * A change or request that comes while a read runs makes one more read; each result goes to
 * onLoaded on the page's handler.
 */
abstract class MediaSetReloader<T> implements ContentListener {
    private final String mThreadName;
    private final Handler mHandler;
    private final MediaSet mMediaSet;
    private Thread mReloadThread;
    private volatile boolean mReloadRequested;

    MediaSetReloader(String threadName, Handler handler, MediaSet mediaSet) {
        mThreadName = threadName;
        mHandler = handler;
        mMediaSet = mediaSet;
    }

    /** Reads the set (on the reload thread). */
    protected abstract T load();

    /** Shows what load() read (on the page's handler). */
    protected abstract void onLoaded(T result);

    void resume() {
        if (mMediaSet != null) mMediaSet.addContentListener(this);
        request();
    }

    void pause() {
        if (mMediaSet != null) mMediaSet.removeContentListener(this);
    }

    @Override
    public void onContentDirty() {
        request();
    }

    synchronized void request() {
        mReloadRequested = true;
        if (mReloadThread != null || mMediaSet == null) return;
        mReloadThread = new Thread(mThreadName) {
            @Override
            public void run() {
                while (true) {
                    synchronized (MediaSetReloader.this) {
                        if (!mReloadRequested) {
                            mReloadThread = null;
                            return;
                        }
                        mReloadRequested = false;
                    }
                    final T result = load();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(result);
                        }
                    });
                }
            }
        };
        mReloadThread.start();
    }
}
