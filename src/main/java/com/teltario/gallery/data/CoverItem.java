package com.teltario.gallery.data;

import android.graphics.Bitmap;
import android.net.Uri;

import com.teltario.gallery.util.ThreadPool.Job;

/**
 * The item an album shows as its cover. It stands under its own path (the item's path and
 * "cover"), so the item itself stays what its path names, and it shows the item's picture.
 */
public class CoverItem extends MediaItem {
    private final MediaItem mItem;

    public CoverItem(MediaItem item) {
        super(item.getPath().getChild("cover"), item.getDataVersion());
        mItem = item;
    }

    /** The item shown as the cover. */
    public MediaItem getMediaItem() {
        return mItem;
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        return mItem.requestImage(type);
    }

    @Override
    public String getMimeType() {
        return mItem.getMimeType();
    }

    @Override
    public int getWidth() {
        return mItem.getWidth();
    }

    @Override
    public int getHeight() {
        return mItem.getHeight();
    }

    @Override
    public int getRotation() {
        return mItem.getRotation();
    }

    @Override
    public String getName() {
        return mItem.getName();
    }

    @Override
    public long getDateInMs() {
        return mItem.getDateInMs();
    }

    @Override
    public int getMediaType() {
        return mItem.getMediaType();
    }

    @Override
    public Uri getContentUri() {
        return mItem.getContentUri();
    }
}
