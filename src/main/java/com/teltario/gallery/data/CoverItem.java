package com.teltario.gallery.data;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.teltario.gallery.util.ThreadPool.Job;

/**
 * The cover of an album: for a people album (SmartAlbum.getCoverMediaItem) the chosen image with
 * the rectangle of the person's face in it and the label of the album. It shows and decodes as the
 * image does.
 */
public class CoverItem extends MediaItem {

    private final String mFilePath;
    private final Rect mFaceRect;
    private final MediaItem mItem;
    private final int mLabel;

    public CoverItem(String filePath, long version, Rect faceRect, MediaItem item, int label) {
        super(Path.fromString("/smart/cover").getChild(label).getChild(nextVersionNumber()), version);
        mFilePath = filePath;
        mFaceRect = faceRect;
        mItem = item;
        mLabel = label;
    }

    /**
     * The item an album shows as its cover (an Omlet chat's): it stands under its own path (the
     * item's path and "cover"), so the item itself stays what its path names.
     */
    public CoverItem(MediaItem item) {
        super(item.getPath().getChild("cover"), item.getDataVersion());
        mFilePath = null;
        mFaceRect = null;
        mItem = item;
        mLabel = 0;
    }

    /** The face in the image, null when the stored rectangle doesn't parse. */
    public Rect getFaceRect() {
        return mFaceRect;
    }

    public int getLabel() {
        return mLabel;
    }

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
    public String getFilePath() {
        return mFilePath != null ? mFilePath : mItem.getFilePath();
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
    public long getItemId() {
        return mItem.getItemId();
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
