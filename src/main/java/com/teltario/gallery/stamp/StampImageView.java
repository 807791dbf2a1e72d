package com.teltario.gallery.stamp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The stamp's image, drawn through a matrix: a scale (up to the maximum zoom) and a translation.
 */
public class StampImageView extends ImageView {
    private final Matrix mMatrix = new Matrix();
    private float mMaxZoom = 1f;

    public StampImageView(Context context) {
        super(context);
    }

    public StampImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the unscaled, unmoved image; with apply, the view takes it at once. */
    public void resetMatrix(boolean apply) {
        mMatrix.reset();
        if (apply) {
            setImageMatrix(mMatrix);
        }
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /** Scales by scale (no more than the maximum zoom) and moves by translate. */
    public void setMatrixValue(boolean apply, float scale, PointF translate) {
        float s = Math.min(scale, mMaxZoom);
        mMatrix.setScale(s, s);
        mMatrix.postTranslate(translate.x, translate.y);
        if (apply) {
            setImageMatrix(mMatrix);
        }
    }
}
