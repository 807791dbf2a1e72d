package com.teltario.gallery.ui;

import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.animation.DecelerateInterpolator;

/**
 * The overscroll effect of the slot views: pulling past an edge stretches the rows near that
 * edge apart; on release they spring back.
 */
public class Paper {
    private static final int RELEASE_DURATION = 300;
    private static final float MAX_STRETCH = 0.15f;

    private final float[] mMatrix = new float[16];
    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator();
    private float mDistance;
    private float mReleaseFrom;
    private long mReleaseStart = -1;
    private int mWidth;
    private int mHeight;

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void overScroll(float distance) {
        mReleaseStart = -1;
        mDistance += distance;
        float limit = mHeight * MAX_STRETCH;
        if (mDistance > limit) mDistance = limit;
        if (mDistance < -limit) mDistance = -limit;
    }

    public void edgeReached(float velocity) {
        overScroll(velocity / 60f);
        onRelease();
    }

    public void onRelease() {
        if (mDistance == 0) return;
        mReleaseFrom = mDistance;
        mReleaseStart = AnimationTime.get();
    }

    /** Returns true while the effect still moves. */
    public boolean advanceAnimation() {
        if (mReleaseStart < 0) return mDistance != 0;
        float t = (AnimationTime.get() - mReleaseStart) / (float) RELEASE_DURATION;
        if (t >= 1f) {
            mDistance = 0;
            mReleaseStart = -1;
            return false;
        }
        mDistance = mReleaseFrom * (1f - mInterpolator.getInterpolation(t));
        return true;
    }

    /**
     * The transform of one slot: rows are pushed away from the pulled edge, the more the nearer
     * they are to it.
     */
    public float[] getTransform(Rect rect, float scrollX) {
        Matrix.setIdentityM(mMatrix, 0);
        if (mDistance == 0 || mHeight == 0) return mMatrix;
        float y = rect.centerY();
        float weight = mDistance > 0 ? 1f - Math.min(1f, Math.max(0f, y / mHeight))
                : Math.min(1f, Math.max(0f, y / mHeight));
        Matrix.translateM(mMatrix, 0, 0, -mDistance * weight, 0);
        return mMatrix;
    }
}
