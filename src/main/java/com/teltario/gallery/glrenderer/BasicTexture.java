/*
 * Keeps a texture's size and opacity and draws through GLCanvas.drawTexture, which stretches the
 * subclass's content bitmap into the target rectangle; the size stays UNSPECIFIED until a subclass
 * calls setSize.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;

/** A texture whose content is a bitmap, drawn by GLCanvas. */
public abstract class BasicTexture implements Texture {
    /**
     * GLCanvas.drawTexture draws nothing for a width or height of zero or less, so a texture still
     * at -1 is skipped.
     */
    protected static final int UNSPECIFIED = -1;

    protected int mWidth = UNSPECIFIED;
    protected int mHeight = UNSPECIFIED;
    private boolean mOpaque = false;

    protected void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public void setOpaque(boolean isOpaque) {
        mOpaque = isOpaque;
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    public boolean isLoaded() {
        return getContentBitmap() != null;
    }

    /**
     * Draws at the texture's own size; before setSize that is -1 by -1, so nothing appears.
     */
    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        canvas.drawTexture(this, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    /** The bitmap that holds what this texture shows, made when first needed. */
    protected abstract Bitmap getContentBitmap();

    /**
     * Does nothing at this level, as does yield.
     */
    public void recycle() {
    }

    public void yield() {
    }
}
