/*
 * Keeps seven keyframe tracks for shift, scale and rotation and caches their values at one point
 * in time. Callers fill tracks through the interpolator accessors, call update with a time, and
 * then read the cached values through the getters. The getters return whatever the last update
 * stored, and 0 before any update. A track with no keys falls back to a neutral value: 0 for shift
 * and rotation, 1 for scale.
 */
package com.teltario.microfilm.engine.controller;

public class MatrixController {
    private transient FloatInterpolator mShiftX;
    private transient FloatInterpolator mShiftY;
    private transient FloatInterpolator mScaleX;
    private transient FloatInterpolator mScaleY;
    private transient FloatInterpolator mRotationX;
    private transient FloatInterpolator mRotationY;
    private transient FloatInterpolator mRotationZ;
    private transient float mNowShiftX;
    private transient float mNowShiftY;
    private transient float mNowScaleX;
    private transient float mNowScaleY;
    private transient float mNowRotationX;
    private transient float mNowRotationY;
    private transient float mNowRotationZ;

    public MatrixController() {
        mShiftX = new FloatInterpolator();
        mShiftY = new FloatInterpolator();
        mScaleX = new FloatInterpolator();
        mScaleY = new FloatInterpolator();
        mRotationX = new FloatInterpolator();
        mRotationY = new FloatInterpolator();
        mRotationZ = new FloatInterpolator();
    }

    /**
     * The time is passed straight to each track, so it must be in the same unit as the keys'
     * times.
     */
    public void update(float timeUs) {
        mNowShiftX = mShiftX.getParams(timeUs);
        mNowShiftY = mShiftY.getParams(timeUs);
        mNowScaleX = mScaleX.getParams(timeUs);
        mNowScaleY = mScaleY.getParams(timeUs);
        mNowRotationX = mRotationX.getParams(timeUs);
        mNowRotationY = mRotationY.getParams(timeUs);
        mNowRotationZ = mRotationZ.getParams(timeUs);
        // Float.MIN_VALUE is what an empty track returns, and it is replaced here with the
        // identity value for that component.
        mNowShiftX = mNowShiftX == Float.MIN_VALUE ? 0.0f : mNowShiftX;
        mNowShiftY = mNowShiftY == Float.MIN_VALUE ? 0.0f : mNowShiftY;
        // Scale defaults to 1 rather than 0, so an unkeyed scale track leaves size unchanged.
        mNowScaleX = mNowScaleX == Float.MIN_VALUE ? 1.0f : mNowScaleX;
        mNowScaleY = mNowScaleY == Float.MIN_VALUE ? 1.0f : mNowScaleY;
        mNowRotationX = mNowRotationX == Float.MIN_VALUE ? 0.0f : mNowRotationX;
        mNowRotationY = mNowRotationY == Float.MIN_VALUE ? 0.0f : mNowRotationY;
        mNowRotationZ = mNowRotationZ == Float.MIN_VALUE ? 0.0f : mNowRotationZ;
    }

    public float getShiftX() {
        return mNowShiftX;
    }

    public float getShiftY() {
        return mNowShiftY;
    }

    public float getScaleX() {
        return mNowScaleX;
    }

    public float getScaleY() {
        return mNowScaleY;
    }

    public float getRotationX() {
        return mNowRotationX;
    }

    public float getRotationY() {
        return mNowRotationY;
    }

    public float getRotationZ() {
        return mNowRotationZ;
    }

    /**
     * Returns the live track, so keys added to it affect the next update.
     */
    public FloatInterpolator shiftXInterpolator() {
        return mShiftX;
    }

    public FloatInterpolator shiftYInterpolator() {
        return mShiftY;
    }

    public FloatInterpolator scaleXInterpolator() {
        return mScaleX;
    }

    public FloatInterpolator scaleYInterpolator() {
        return mScaleY;
    }

    public FloatInterpolator rotationXInterpolator() {
        return mRotationX;
    }

    public FloatInterpolator rotationYInterpolator() {
        return mRotationY;
    }

    public FloatInterpolator rotationZInterpolator() {
        return mRotationZ;
    }
}
