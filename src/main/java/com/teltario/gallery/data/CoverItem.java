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

    /** The cover of an album that is just its first item (an Omlet chat's): no face, no label. */
    public CoverItem(MediaItem item) {
        this(null, item.getDataVersion(), null, item, 0);
    }

    /** The face in the image, null when the stored rectangle doesn't parse. */
    public Rect getFaceRect() {
        return mFaceRect;
    }

    /** The cover's face as the event covers read it: empty when there is none. */
    public java.util.List<com.teltario.gallery.cluster.SmartFace> getmCoverFaces() {
        java.util.List<com.teltario.gallery.cluster.SmartFace> faces = new java.util.ArrayList<>();
        if (mFaceRect != null) {
            faces.add(new com.teltario.gallery.cluster.SmartFace(0, getFilePath(), mFaceRect.flattenToString(),
                    null, 0, 0, 0, 0, null));
        }
        return faces;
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
