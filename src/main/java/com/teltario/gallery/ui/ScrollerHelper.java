package com.teltario.gallery.ui;

import android.content.Context;
import android.widget.OverScroller;

/** Position and fling of a one-dimensional scroll, advanced once a frame. */
public class ScrollerHelper {
    private final OverScroller mScroller;

    public ScrollerHelper(Context context) {
        mScroller = new OverScroller(context);
    }

    /** Returns true while the scroll still moves. */
    public boolean advanceAnimation(long currentTimeMillis) {
        return mScroller.computeScrollOffset();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void forceFinished() {
        mScroller.forceFinished(true);
    }

    public int getPosition() {
        return mScroller.getCurrX();
    }

    public float getCurrVelocity() {
        return mScroller.getCurrVelocity();
    }

    public void setPosition(int position) {
        mScroller.startScroll(position, 0, 0, 0, 0);
        // This forces the scroller to reach the final position.
        mScroller.abortAnimation();
    }

    public void fling(int velocity, int min, int max) {
        int currX = getPosition();
        mScroller.fling(currX, 0, velocity, 0, min, max, 0, 0, 0, 0);
    }

    /**
     * Moves by the given distance within min..max and returns how far past the limits it was
     * asked to go (0 inside them).
     */
    public int startScroll(int distance, int min, int max) {
        int currPosition = mScroller.getCurrX();
        int finalPosition = mScroller.isFinished() ? currPosition : mScroller.getFinalX();
        int newPosition = Math.max(min, Math.min(max, finalPosition + distance));
        if (newPosition != currPosition) {
            mScroller.startScroll(currPosition, 0, newPosition - currPosition, 0, 0);
        }
        return finalPosition + distance - newPosition;
    }
}
