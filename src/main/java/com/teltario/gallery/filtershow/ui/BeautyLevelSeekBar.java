/*
 * Seek bar that paints its own track as a row of evenly spaced filled circles, one per level from
 * 0 to getMax(). Circles before the thumb position take the theme accent colour and the rest are
 * white. The track is redrawn on every size change, using the current progress, and on every
 * touch, using the finger's x coordinate. Each redraw paints into a fresh bitmap that becomes the
 * view background.
 */
package com.teltario.gallery.filtershow.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AsusThemeUtility;

public class BeautyLevelSeekBar extends AbstractSeekBar {

    private Bitmap background;
    /**
     * Number of circles; zero until the first onSizeChanged sets it to getMax() + 1.
     */
    private int mLevel = 0;

    public BeautyLevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mLevel = getMax() + 1;
        int circleRadius = getResources().getDimensionPixelSize(R.dimen.beauty_seekbar_circle);
        int circleInterval = getResources().getDimensionPixelSize(R.dimen.beauty_seekbar_interval);
        // Spacing between circle centres is the width left after an interval and a radius on each
        // side, split into mLevel - 1 gaps. For example, width 400, interval 20, radius 10 and max
        // 4 give 5 circles spaced (400 - 40 - 20) / 4 = 85 px apart.
        float xPosition = ((float) (w - 2*circleInterval - 2*circleRadius)) / (mLevel - 1);
        updateSeekBarDot(circleInterval + circleRadius + getProgress() * xPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // The base class still updates progress from the touch; returning true keeps the rest of
        // the gesture coming to this view.
        super.onTouchEvent(touchEvent);
        updateSeekBarDot(touchEvent.getX());
        return true;
    }

    private void updateSeekBarDot(float progressX) {
        if (background != null) background.recycle();
        background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        int circleRadius = getResources().getDimensionPixelSize(R.dimen.beauty_seekbar_circle);
        int circleInterval = getResources().getDimensionPixelSize(R.dimen.beauty_seekbar_interval);
        float xPosition = ((float) (getWidth() - 2 * circleInterval - 2 * circleRadius)) / (mLevel - 1);
        for (int i = 0; i < mLevel; i++) {
            float tmpXPosition = circleInterval + circleRadius + i * xPosition;
            // The comparison is strict, so a circle lights only once the position passes its
            // centre. At progress p the position lands exactly on circle p, which leaves it white
            // and lights the p circles before it.
            if (progressX > tmpXPosition) {
                paint.setColor(AsusThemeUtility.getColorAttrInStyleHierarchy(
                        getContext(), android.R.attr.colorAccent));
            } else {
                paint.setColor(Color.WHITE);
            }

            canvas.drawCircle(tmpXPosition, getHeight() / 2, circleRadius, paint);
        }
        setBackground(new BitmapDrawable(getResources(), background));
    }
}
