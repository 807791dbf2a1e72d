/*
 * Draws a ring: a light grey full circle, with a blue arc over it that starts at the top and runs
 * clockwise through 360 × progress / 100 degrees. setProgress clamps the value and asks for a
 * redraw; onDraw works out the stroke from the current width each time.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress of one transfer in the progress list (progress_item): a ring filled by
 * the percent done.
 */
public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // The value is clamped so the arc neither goes past a full turn nor runs backwards: 130
        // becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the width, but at least 2 px; a view 100 px wide gets 10.
        float stroke = Math.max(2f, getWidth() / 10f);
        mPaint.setStrokeWidth(stroke);
        // The oval is inset by the stroke width on each side, which keeps the centred stroke
        // inside the view's bounds.
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(0xFFDDDDDD);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(0xFF2D6A9F);
        // -90 degrees is twelve o'clock; at 25 percent the arc sweeps 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }
}
