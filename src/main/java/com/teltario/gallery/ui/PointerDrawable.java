/*
 * Draws a filled rounded box with an optional border and a triangular pointer rising from the
 * middle of its top edge, all as one merged Path. The path is rebuilt whenever the bounds change,
 * and draw only fills and strokes it, so alpha and the color filter apply equally to fill and
 * border.
 */
package com.teltario.gallery.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The background of PointerDialog: a rounded box with a border and a pointer on its top edge,
 * at its middle. updatePath rebuilds the outline for the current bounds.
 */
public class PointerDrawable extends Drawable {
    private final int mRoundRadius;
    private final int mBorderWidth;
    private final int mPointerWidth;
    private final int mPointerHeight;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public PointerDrawable(int roundRadius, int borderWidth, int pointerWidth, int pointerHeight,
            int backgroundColor, int borderColor) {
        mRoundRadius = roundRadius;
        mBorderWidth = borderWidth;
        mPointerWidth = pointerWidth;
        mPointerHeight = pointerHeight;
        mFillPaint.setColor(backgroundColor);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(borderWidth);
    }

    /** The outline for the current bounds: the box below the pointer, the pointer in the middle. */
    public void updatePath() {
        Rect b = getBounds();
        // Insetting by half the border keeps the stroke, which is centered on the path, inside the
        // bounds; e.g. bounds 0,0,200,100 with border 2 and pointer 20x10 give box 1,11,199,99 and
        // a pointer from (90,11) up to (100,1) and down to (110,11).
        float inset = mBorderWidth / 2f;
        RectF box = new RectF(b.left + inset, b.top + mPointerHeight + inset, b.right - inset,
                b.bottom - inset);
        mPath.reset();
        mPath.addRoundRect(box, mRoundRadius, mRoundRadius, Path.Direction.CW);
        float middle = b.exactCenterX();
        Path pointer = new Path();
        pointer.moveTo(middle - mPointerWidth / 2f, box.top);
        pointer.lineTo(middle, b.top + inset);
        pointer.lineTo(middle + mPointerWidth / 2f, box.top);
        pointer.close();
        // Path.op merges the triangle with the box, so the border follows one outline with no line
        // across the pointer's base.
        mPath.op(pointer, Path.Op.UNION);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updatePath();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mFillPaint);
        // A zero border is skipped because a stroke width of 0 would still draw a hairline.
        if (mBorderWidth > 0) canvas.drawPath(mPath, mBorderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mFillPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mBorderPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners and the areas beside the pointer stay
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
