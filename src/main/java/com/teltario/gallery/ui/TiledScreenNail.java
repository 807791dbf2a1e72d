package com.teltario.gallery.ui;

import android.graphics.Bitmap;

import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.TiledTexture;

/**
 * The screen-sized picture of the photo page: the placeholder colour at the picture's size
 * until its bitmap is there, then the bitmap. Its size is kept within the largest side that
 * EPhotoUtils sets from the display.
 */
public class TiledScreenNail {
    private static final String TAG = "TiledScreenNail";

    private static int sMaxSide = 640;
    private static int sPlaceholderColor = 0xFF222222;

    private int mWidth;
    private int mHeight;
    private TiledTexture mTexture;

    public static void setPlaceholderColor(int color) {
        sPlaceholderColor = color;
    }

    public static void setMaxSide(int size) {
        sMaxSide = size;
    }

    public TiledScreenNail(Bitmap bitmap) {
        setSize(bitmap.getWidth(), bitmap.getHeight());
        mTexture = new TiledTexture(bitmap, true);
    }

    /** A placeholder of the picture's size, until the bitmap comes. */
    public TiledScreenNail(int width, int height) {
        setSize(width, height);
    }

    private void setSize(int width, int height) {
        if (width == 0 || height == 0) {
            width = sMaxSide;
            height = sMaxSide * 3 / 4;
        }
        float scale = Math.min(1, (float) sMaxSide / Math.max(width, height));
        mWidth = Math.round(scale * width);
        mHeight = Math.round(scale * height);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isShowingPlaceholder() {
        return mTexture == null || !mTexture.isReady();
    }

    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        if (isShowingPlaceholder()) {
            canvas.fillRect(x, y, width, height, sPlaceholderColor);
        } else {
            mTexture.draw(canvas, x, y, width, height);
        }
    }

    public void recycle() {
        if (mTexture != null) {
            mTexture.recycle();
            mTexture = null;
        }
    }
}
