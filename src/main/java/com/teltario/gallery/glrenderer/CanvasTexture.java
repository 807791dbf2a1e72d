/*
 * Gives subclasses an ARGB_8888 bitmap to paint: onGetBitmap makes a new bitmap and canvas on each
 * call and runs onDraw on them, and onFreeBitmap recycles the bitmap.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** A texture of a fixed size whose content a subclass draws with onDraw. */
public abstract class CanvasTexture extends UploadedTexture {
    /**
     * The canvas of the latest bitmap made by onGetBitmap; each call replaces it.
     */
    protected Canvas mCanvas;
    private final Bitmap.Config mConfig;

    public CanvasTexture(int width, int height) {
        mConfig = Bitmap.Config.ARGB_8888;
        setSize(width, height);
        setOpaque(false);
    }

    @Override
    protected Bitmap onGetBitmap() {
        // Bitmap.createBitmap rejects sides below 1, so an unset (-1) or zero side becomes 1: a 0
        // by 20 size gives a 1 by 20 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mWidth), Math.max(1, mHeight), mConfig);
        mCanvas = new Canvas(bitmap);
        onDraw(mCanvas, bitmap);
        return bitmap;
    }

    @Override
    protected void invalidateContent() {
        // The size is read before the superclass call and set again after it, so invalidating
        // keeps the texture's size.
        int w = mWidth;
        int h = mHeight;
        super.invalidateContent();
        setSize(w, h);
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    protected abstract void onDraw(Canvas canvas, Bitmap backing);
}
