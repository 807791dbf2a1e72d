/*
 * Samples an alpha keyframe track at a given time and caches the result for getAlpha until the
 * next update.
 */
package com.teltario.microfilm.engine.controller;

public class VisibilityController {
    private transient FloatInterpolator mAlphaController;
    private transient float mAlpha;

    public VisibilityController() {
        mAlphaController = new FloatInterpolator();
    }

    public void update(float timeUs) {
        mAlpha = mAlphaController.getParams(timeUs);
        // An empty track gives a fully opaque alpha of 1.
        mAlpha = mAlpha == Float.MIN_VALUE ? 1.0f : mAlpha;
    }

    public FloatInterpolator getInterpolator() {
        return mAlphaController;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
