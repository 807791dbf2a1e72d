/*
 * Blends from a solid colour to a wrapped texture over the 180 ms after construction: draw hands
 * GLCanvas.drawMixed a ratio falling from 1 to 0, and once isAnimating turns false it draws the
 * texture alone. Size and opacity come from the wrapped texture, not the colour.
 */
package com.teltario.gallery.glrenderer;

import android.os.SystemClock;

/** A bitmap that appears out of a placeholder colour over a short time after it is made. */
public class FadeInBitmapTexture implements Texture {
    private static final long DURATION = 180;

    private final int mColor;
    private final BasicTexture mTexture;
    /**
     * Taken in the constructor, so the fade runs from creation, not from the first draw.
     */
    private final long mStartTime;
    private boolean mAnimating = true;

    public FadeInBitmapTexture(int color, BasicTexture texture) {
        mColor = color;
        mTexture = texture;
        mStartTime = SystemClock.uptimeMillis();
    }

    public boolean isAnimating() {
        // Latches off: once 180 ms have passed the flag stays false and later calls skip the clock
        // check.
        if (mAnimating && SystemClock.uptimeMillis() - mStartTime >= DURATION) {
            mAnimating = false;
        }
        return mAnimating;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (isAnimating()) {
            // The colour's share still showing: 90 ms in gives 1 - 0.5 = 0.5; min keeps the ratio
            // from going below 0.
            float ratio = 1f - Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) DURATION);
            canvas.drawMixed(mTexture, mColor, ratio, x, y, w, h);
        } else {
            mTexture.draw(canvas, x, y, w, h);
        }
    }

    @Override
    public boolean isOpaque() {
        return mTexture.isOpaque();
    }

    @Override
    public int getWidth() {
        return mTexture.getWidth();
    }

    @Override
    public int getHeight() {
        return mTexture.getHeight();
    }
}
