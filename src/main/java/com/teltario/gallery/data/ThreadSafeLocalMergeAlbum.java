package com.teltario.gallery.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A LocalMergeAlbum that the loader and the render threads may read while it reloads: a reload
 * holds the write lock, reads hold the read lock. A subclass that needs its own fields set before
 * the first reload passes reloadNow false and calls updateOnReloadChanged at the end of its
 * constructor.
 */
public class ThreadSafeLocalMergeAlbum extends LocalMergeAlbum {

    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public ThreadSafeLocalMergeAlbum(Path path, Comparator<MediaItem> comparator,
            MediaSet[] sources, int bucketId, boolean reloadNow) {
        super(path, comparator, sources, bucketId, reloadNow);
    }

    /** Reloads now, so that what the subclass derives from the items is brought up to date. */
    protected void updateOnReloadChanged() {
        reload();
    }

    @Override
    public long reload() {
        if (mLock == null) {
            // Called from the parent constructor before this object is shared with any thread.
            return super.reload();
        }
        mLock.writeLock().lock();
        try {
            return super.reload();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public int getMediaItemCount() {
        mLock.readLock().lock();
        try {
            return super.getMediaItemCount();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        mLock.readLock().lock();
        try {
            return super.getMediaItem(start, count, sortType);
        } finally {
            mLock.readLock().unlock();
        }
    }
}
