package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;

/**
 * A large bitmap shown as one texture. Tiles exist for GL upload limits; drawn on a canvas the
 * bitmap is ready as soon as it is given.
 */
public class TiledTexture implements Texture {
    private final BitmapTexture mTexture;
    private boolean mReady;

    public TiledTexture(Bitmap bitmap, boolean opaque) {
        mTexture = new BitmapTexture(bitmap);
        mTexture.setOpaque(opaque);
        mReady = bitmap != null;
    }

    public boolean isReady() {
        return mReady;
    }

    public void recycle() {
        mReady = false;
        mTexture.recycle();
    }

    @Override
    public int getWidth() {
        return mTexture.getWidth();
    }

    @Override
    public int getHeight() {
        return mTexture.getHeight();
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (mReady) mTexture.draw(canvas, x, y, w, h);
    }

    @Override
    public boolean isOpaque() {
        return mTexture.isOpaque();
    }
}
