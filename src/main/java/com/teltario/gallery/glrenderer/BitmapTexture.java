package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;

/** A texture over a bitmap its caller owns. */
public class BitmapTexture extends UploadedTexture {
    protected Bitmap mContentBitmap;

    public BitmapTexture(Bitmap bitmap) {
        mContentBitmap = bitmap;
    }

    public BitmapTexture(Bitmap bitmap, boolean hasBorder) {
        this(bitmap);
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // the caller owns the bitmap
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mContentBitmap;
    }

    public Bitmap getBitmap() {
        return mContentBitmap;
    }
}
