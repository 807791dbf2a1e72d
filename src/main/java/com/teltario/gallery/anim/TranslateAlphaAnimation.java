/*
 * Moves a canvas from one point to another while fading its alpha. onCalculate interpolates both
 * linearly from progress, and apply applies them.
 */
package com.teltario.gallery.anim;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.glrenderer.GLCanvas;

public class TranslateAlphaAnimation extends CanvasAnimation {
    private final int mStartX;
    private final int mStartY;
    private final int mEndX;
    private final int mEndY;

    private final float mStartAlpha;
    private final float mEndAlpha;

    private int mDx;
    private int mDy;

    private float mCurrentAlpha;


    public TranslateAlphaAnimation(int sx, int sy, int ex, int ey, float sa, float ea) {
        mStartX = sx;
        mStartY = sy;
        mEndX = ex;
        mEndY = ey;

        // Until the first onCalculate, apply translates by zero rather than by the start point.
        mDx = 0;
        mDy = 0;

        mStartAlpha = sa;
        mEndAlpha = ea;
        mCurrentAlpha = sa;
    }

    @Override
    protected void onCalculate(float progress) {
        // The int cast truncates: start 0, end 10 and progress 0.55 give 5. Alpha is clamped to
        // 0..1 even if the given ends lie outside that range.
        mDx = mStartX + (int) ((mEndX - mStartX) * progress);
        mDy = mStartY + (int) ((mEndY- mStartY) * progress);
        mCurrentAlpha = Utils.clamp(mStartAlpha + (mEndAlpha - mStartAlpha) * progress, 0, 1);
    }

    @Override
    public void apply(GLCanvas canvas) {
        canvas.multiplyAlpha(mCurrentAlpha);
        canvas.translate(mDx, mDy);
    }

    @Override
    public int getCanvasSaveFlags() {
        return -1;
    }
}
