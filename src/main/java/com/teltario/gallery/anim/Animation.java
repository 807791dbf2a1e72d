package com.teltario.gallery.anim;

import android.view.animation.Interpolator;

/**
 * A time-driven value for the page tree: start() arms it, calculate(now) turns the elapsed time
 * into a progress from 0 to 1 (through the interpolator) and hands it to onCalculate.
 */
public abstract class Animation {
    public static final int ABSOLUTE = 0;

    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;

    private long mStartTime = NO_ANIMATION;
    private int mDuration;
    private Interpolator mInterpolator;

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public void setStartTime(long time) {
        mStartTime = time;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    public void forceStop() {
        mStartTime = NO_ANIMATION;
    }

    public void cancel() {
        forceStop();
    }

    /** Moves to the given share of the duration, as if that much time had passed. */
    public void setElapsedPercentage(float percentage) {
        if (percentage >= 1f) {
            onCalculate(mInterpolator == null ? 1f : mInterpolator.getInterpolation(1f));
            mStartTime = NO_ANIMATION;
        } else {
            mStartTime = com.teltario.gallery.ui.AnimationTime.get() - (long) (mDuration * percentage);
        }
    }

    /** Returns true while the animation still runs after this frame. */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        int elapse = (int) (currentTimeMillis - mStartTime);
        float x = mDuration <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) elapse / mDuration));
        Interpolator i = mInterpolator;
        onCalculate(i != null ? i.getInterpolation(x) : x);
        if (elapse >= mDuration) mStartTime = NO_ANIMATION;
        return mStartTime != NO_ANIMATION;
    }

    protected abstract void onCalculate(float progress);
}
