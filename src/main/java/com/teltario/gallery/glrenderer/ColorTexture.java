/*
 * Fills a rectangle with one ARGB colour through GLCanvas.fillRect, which scales the colour by the
 * canvas alpha.
 */
package com.teltario.gallery.glrenderer;

/** A rectangle of one colour. */
public class ColorTexture implements Texture {
    private final int mColor;
    private int mWidth;
    private int mHeight;

    public ColorTexture(int color) {
        mColor = color;
        // 1 by 1 until setSize, so draw(canvas, x, y) before then fills one pixel.
        mWidth = 1;
        mHeight = 1;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, mWidth, mHeight);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.fillRect(x, y, w, h, mColor);
    }

    @Override
    public boolean isOpaque() {
        // Opaque only when the alpha byte is 0xFF: 0xFF336699 is opaque, 0x80336699 is not.
        return (mColor >>> 24) == 0xFF;
    }

    public void setSize(int width, int height) {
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
}
