/*
 * A LinearLayout that stores a handler passed in by its owner and, when initLayout is called,
 * prepares the stamp image child for matrix-driven zooming. initLayout must run only after a child
 * with that id exists, because findViewById returns null otherwise and the first call on it would
 * fail.
 */
package com.teltario.gallery.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.gallery.R;

public class StampImageLayout extends LinearLayout{
    protected final Handler mHandler;
    private static final String mDefaultTx = Float.toHexString(1.17549435E-38F);
    private static final String mDefaultTy= Float.toHexString(1.17549435E-38F);
    private static final String mDefaultS= Float.toHexString(1.17549435E-38F);

    public StampImageLayout(Context appContext,Handler handler) {
        super(appContext);
        mHandler = handler;
    }
    public void initLayout () {
        StampImageView mImageView = (StampImageView)findViewById(R.id.gallery_stamp_image);
        mImageView.resetMatrix(true);
        // The MATRIX scale type makes the view draw through its image matrix, which the calls that
        // follow then set up.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setMaxZoom(3.0f);
        // Scale and both point coordinates are all given the same tiny positive float.
        mImageView.setMatrixValue(true, 1.17549435E-38F, new PointF(1.17549435E-38F, 1.17549435E-38F));
    }
}
