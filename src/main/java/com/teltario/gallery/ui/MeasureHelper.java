/*
 * Computes a GLView's measured size from its preferred content size, its paddings and the parent's
 * measure specs, and stores the result with setMeasuredSize. A single shared instance is rebound
 * to a new view by each getInstance call, so callers chain getInstance, setPreferredContentSize
 * and measure in that order.
 */
package com.teltario.gallery.ui;

import android.view.View.MeasureSpec;

/** Resolves a GLView's measure specs against its preferred content size plus padding. */
public class MeasureHelper {
    private static MeasureHelper sInstance = new MeasureHelper(null);

    private GLView mComponent;
    /**
     * getInstance does not reset the preferred size, so a caller that skips
     * setPreferredContentSize measures with the previous caller's values.
     */
    private int mPreferredWidth;
    private int mPreferredHeight;

    private MeasureHelper(GLView component) {
        mComponent = component;
    }

    public static MeasureHelper getInstance(GLView component) {
        sInstance.mComponent = component;
        return sInstance;
    }

    public MeasureHelper setPreferredContentSize(int width, int height) {
        mPreferredWidth = width;
        mPreferredHeight = height;
        return this;
    }

    public void measure(int widthSpec, int heightSpec) {
        android.graphics.Rect p = mComponent.getPaddings();
        mComponent.setMeasuredSize(
                getLength(widthSpec, mPreferredWidth + p.left + p.right),
                getLength(heightSpec, mPreferredHeight + p.top + p.bottom));
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the preferred length, and any other mode returns
     * the preferred length; e.g. preferred 120 under AT_MOST 100 gives 100.
     */
    private static int getLength(int measureSpec, int prefered) {
        int specLength = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY: return specLength;
            case MeasureSpec.AT_MOST: return Math.min(prefered, specLength);
            default: return prefered;
        }
    }
}
