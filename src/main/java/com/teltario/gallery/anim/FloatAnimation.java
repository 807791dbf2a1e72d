package com.teltario.gallery.anim;

/**
 * A value that moves from one float to another; mForward runs it from start to end, otherwise
 * from end back to start.
 */
public class FloatAnimation extends Animation {
    private final float mFrom;
    private final float mTo;
    private float mCurrent;
    public boolean mForward = false;

    public FloatAnimation(float from, float to, int duration) {
        mFrom = from;
        mTo = to;
        mCurrent = from;
        setDuration(duration);
    }

    @Override
    protected void onCalculate(float progress) {
        mCurrent = mForward ? mFrom + (mTo - mFrom) * progress : mTo + (mFrom - mTo) * progress;
    }

    public float get() {
        return mCurrent;
    }
}
