/*
 * Watches the registered URIs for a media set and keeps one dirty flag, which isDirty reads and
 * clears in a single atomic step.
 */
package com.teltario.gallery.data;

import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;

import java.util.concurrent.atomic.AtomicBoolean;

// This handles change notification for media sets.
public class ChangeNotifier {

    private MediaSet mMediaSet;
    /**
     * Starts true, so the first isDirty call reports a change and the set loads once.
     */
    private AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri uri, EPhotoApp application) {
        mMediaSet = set;
        application.getDataManager().registerChangeNotifier(uri, this);
    }

    public ChangeNotifier(MediaSet set, Uri[] uris, EPhotoApp application) {
        mMediaSet = set;
        for (int i = 0; i < uris.length; i++) {
            application.getDataManager().registerChangeNotifier(uris[i], this);
        }
    }

    // Returns the dirty flag and clear it.
    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    public void clearDirty() {
        mContentDirty.set(false);
    }

    public void fakeChange() {
        onChange(false);
    }

    /**
     * Only the change from clean to dirty notifies the set, so several changes before the next
     * isDirty cause one notification.
     */
    protected void onChange(boolean selfChange) {
        if (mContentDirty.compareAndSet(false, true)) {
            mMediaSet.notifyContentChanged();
        }
    }
}
