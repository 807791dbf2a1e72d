/*
 * Holds the search answer's Bundles in arrival order and serves item N from the Bundle at index N.
 * Each item has the path "item/N" next to the album's own path. Each later page is appended, the
 * version is raised, and listeners are told of the change. reload only reports that version, so
 * the album changes only as pages arrive.
 */
package com.teltario.gallery.data;

import android.os.Bundle;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;

import java.util.ArrayList;

/**
 * The photos or videos of a nearby media server: the items of the search answer that
 * EPhotoAppImpl keeps (EPhotoStampManager.addPlayFromDataListForL), one Bundle each
 * (key_dataitem_uri, _title, _size, _lastmodifydate ...). The answer comes in pages: the album is
 * made on the first, and each later one (PlayFromDataListener.queryDataBack) is added to it.
 */
public class PlayFromAlbum extends MediaSet implements EPhotoAppImpl.PlayFromDataListener {
    private static final String TAG = "PlayFromAlbum";

    private final EPhotoApp mApplication;
    private final boolean mIsVideo;
    private final Path mItemPath;
    private final ArrayList<Bundle> mData = new ArrayList<Bundle>();

    public PlayFromAlbum(Path path, EPhotoApp application, boolean isVideo) {
        super(path, nextVersionNumber());
        mApplication = application;
        mIsVideo = isVideo;
        // "/playfrom/video/0" gives the item parent "/playfrom/video/item".
        mItemPath = path.getParent().getChild("item");
        ArrayList<Bundle> page = application.getEPhotoStampManager().getPlayFromDataListForL();
        if (page != null) mData.addAll(page);
        // The album registers for later pages only when the application is an EPhotoAppImpl.
        if (application instanceof EPhotoAppImpl) {
            ((EPhotoAppImpl) application).setPlayFromDataListener(this);
        }
    }

    @Override
    public void queryDataBack() {
        // The page is fetched outside the lock; it is appended and the version raised together
        // under it, so readers see the count and the version change at once.
        ArrayList<Bundle> page = mApplication.getEPhotoStampManager().getPlayFromDataListForL();
        if (page == null) return;
        synchronized (this) {
            mData.addAll(page);
            mDataVersion = nextVersionNumber();
        }
        // Listeners are told after the lock is let go.
        notifyContentChanged();
    }

    @Override
    public synchronized ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        for (int i = start; i < Math.min(mData.size(), start + count); i++) {
            Path path = mItemPath.getChild(i);
            // Under DataManager.LOCK an item already made for the path is reused; only a missing
            // one is built from the Bundle at that index.
            synchronized (DataManager.LOCK) {
                PlayFromItem item = (PlayFromItem) path.getObject();
                if (item == null) {
                    item = new PlayFromItem(path, mApplication, mData.get(i), mIsVideo);
                }
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public synchronized int getMediaItemCount() {
        return mData.size();
    }

    @Override
    public String getName() {
        // Entry 1 of the array names the video album, entry 0 the photo album.
        return mApplication.getResources().getStringArray(R.array.content_from_list_item)[mIsVideo ? 1 : 0];
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public synchronized long reload() {
        // Changes come only through queryDataBack, so reload just reports the version.
        return mDataVersion;
    }
}
