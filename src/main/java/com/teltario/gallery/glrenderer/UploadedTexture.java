/*
 * Gets its bitmap from the subclass's onGetBitmap only when the size or the content is first
 * needed. If no size was set, the bitmap's size is used. invalidateContent frees the bitmap and
 * clears the size so the next access fetches both again, while recycle only frees the bitmap.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;

/**
 * A texture whose bitmap comes from onGetBitmap(), asked for once and kept until
 * invalidateContent() or recycle().
 */
public abstract class UploadedTexture extends BasicTexture {
    protected Bitmap mBitmap;
    /**
     * This is false from invalidateContent until the next fetch.
     */
    private boolean mContentValid = true;

    protected abstract Bitmap onGetBitmap();

    protected abstract void onFreeBitmap(Bitmap bitmap);

    private Bitmap getBitmap() {
        if (mBitmap == null) {
            mBitmap = onGetBitmap();
            // The bitmap's size is used only when none was set, so a size set earlier wins.
            if (mBitmap != null && mWidth == UNSPECIFIED) {
                setSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
            mContentValid = true;
        }
        return mBitmap;
    }

    @Override
    public int getWidth() {
        // Reading the size may load the bitmap; if onGetBitmap returns null, the size stays
        // UNSPECIFIED.
        if (mWidth == UNSPECIFIED) getBitmap();
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mWidth == UNSPECIFIED) getBitmap();
        return mHeight;
    }

    protected void invalidateContent() {
        freeBitmap();
        mContentValid = false;
        // The size is cleared so the next bitmap supplies it again.
        mWidth = UNSPECIFIED;
        mHeight = UNSPECIFIED;
    }

    public boolean isContentValid() {
        return mBitmap != null && mContentValid;
    }

    @Override
    protected Bitmap getContentBitmap() {
        return getBitmap();
    }

    private void freeBitmap() {
        if (mBitmap != null) {
            // The subclass gets the bitmap before the reference is dropped, and the null check
            // makes a second free do nothing.
            onFreeBitmap(mBitmap);
            mBitmap = null;
        }
    }

    @Override
    public void recycle() {
        freeBitmap();
    }
}
