/*
 * Custom view that paints a playback progress bar with markers at theme boundaries. onMeasure
 * fixes the size, and the setters store the played fraction, the total time and the per-theme
 * durations. onDraw renders one vertical line per pixel column, coloured by whether the column
 * lies before the played fraction, then draws thick marker lines at the cumulative end time of
 * each theme except the last. None of the setters calls invalidate, so new values appear only on
 * the next draw.
 */
package com.teltario.microfilm.preview;

import com.teltario.microfilm.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

public class MaskSeekbarView extends View {

    // seekbar register play time
    private ArrayList<Integer> mThemeBreakTime = new ArrayList<Integer>();
    /**
     * Denominator for marker positions; it must use the same unit as the break durations.
     */
    private int mThemeTotalTime = 0;
    /**
     * Fraction of the width already played, expected in 0..1; 0.5 fills the first half.
     */
    private float mPlaybackIdicator = 0;

    // MaskSeekbar size
    private int mWidth, mHeight;

    public MaskSeekbarView(Context context) {
        super(context);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // paint
        Paint paint = new Paint();

        // clear with transparent color
        paint.setColor(0x00000000);
        canvas.drawPaint(paint);
        for (int i = 0; i < mWidth; i++) {
            // A column counts as played when its x is below mWidth times the fraction; with width
            // 200 and fraction 0.25, columns 0 to 49 get the played colour.
            if ((float) i < mWidth * mPlaybackIdicator) { // draw record time
                                                          // seekbar
                // draw user action playback seek bar
                paint.setColor(Color.argb(180, 124, 73, 145));

                // The five columns at each end use half-heights 1, 3, 5, 7 and 9 instead of 10,
                // which rounds off the bar's ends; the start checks come first, so they take
                // priority on a bar narrower than ten columns.
                if (i == 0) {// first line
                    canvas.drawLine(i, mHeight / 2 - 1, i, mHeight / 2 + 1, paint);
                } else if (i == 1) {
                    canvas.drawLine(i, mHeight / 2 - 3, i, mHeight / 2 + 3, paint);
                } else if (i == 2) {
                    canvas.drawLine(i, mHeight / 2 - 5, i, mHeight / 2 + 5, paint);
                } else if (i == 3) {
                    canvas.drawLine(i, mHeight / 2 - 7, i, mHeight / 2 + 7, paint);
                } else if (i == 4) {
                    canvas.drawLine(i, mHeight / 2 - 9, i, mHeight / 2 + 9, paint);
                } else if (i == mWidth - 1) {// last line
                    canvas.drawLine(i, mHeight / 2 - 1, i, mHeight / 2 + 1, paint);
                } else if (i == mWidth - 2) {
                    canvas.drawLine(i, mHeight / 2 - 3, i, mHeight / 2 + 3, paint);
                } else if (i == mWidth - 3) {
                    canvas.drawLine(i, mHeight / 2 - 5, i, mHeight / 2 + 5, paint);
                } else if (i == mWidth - 4) {
                    canvas.drawLine(i, mHeight / 2 - 7, i, mHeight / 2 + 7, paint);
                } else if (i == mWidth - 5) {
                    canvas.drawLine(i, mHeight / 2 - 9, i, mHeight / 2 + 9, paint);
                } else {
                    canvas.drawLine(i, mHeight / 2 - 10, i, mHeight / 2 + 10, paint);
                }
            } else { // draw waited playback time seek bar
                // Same tapered shape as the played part; only the colour differs.
                paint.setColor(Color.argb(180, 255, 255, 255));

                if (i == 0) {// first line
                    canvas.drawLine(i, mHeight / 2 - 1, i, mHeight / 2 + 1, paint);
                } else if (i == 1) {
                    canvas.drawLine(i, mHeight / 2 - 3, i, mHeight / 2 + 3, paint);
                } else if (i == 2) {
                    canvas.drawLine(i, mHeight / 2 - 5, i, mHeight / 2 + 5, paint);
                } else if (i == 3) {
                    canvas.drawLine(i, mHeight / 2 - 7, i, mHeight / 2 + 7, paint);
                } else if (i == 4) {
                    canvas.drawLine(i, mHeight / 2 - 9, i, mHeight / 2 + 9, paint);
                } else if (i == mWidth - 1) {
                    canvas.drawLine(i, mHeight / 2 - 1, i, mHeight / 2 + 1, paint);
                } else if (i == mWidth - 2) {
                    canvas.drawLine(i, mHeight / 2 - 3, i, mHeight / 2 + 3, paint);
                } else if (i == mWidth - 3) {
                    canvas.drawLine(i, mHeight / 2 - 5, i, mHeight / 2 + 5, paint);
                } else if (i == mWidth - 4) {
                    canvas.drawLine(i, mHeight / 2 - 7, i, mHeight / 2 + 7, paint);
                } else if (i == mWidth - 5) {
                    canvas.drawLine(i, mHeight / 2 - 9, i, mHeight / 2 + 9, paint);
                } else {
                    canvas.drawLine(i, mHeight / 2 - 10, i, mHeight / 2 + 10, paint);
                }
            }
        }
        if (mThemeBreakTime != null && !mThemeBreakTime.isEmpty()) {
            // draw theme break point
            paint.setColor(Color.argb(200, 133, 46, 125));
            // Markers sit at running sums of the durations, skipping the last sum, which is the
            // end of the bar. Example: durations [2000, 3000, 5000], a total of 10000 and a width
            // of 500 put markers at x 100 and 250.
            for (int i = 0; i < mThemeBreakTime.size() - 1; i++) {
                int breakPointCurrentTime = 0;
                for (int k = 0; k < i + 1; k++) {
                    breakPointCurrentTime = breakPointCurrentTime + mThemeBreakTime.get(k);
                }
                float breakPointCurrentPosition = mWidth
                        * ((float) breakPointCurrentTime / (float) mThemeTotalTime);
                // Each marker is 11 columns wide, from 7 left to 3 right of its position, drawn
                // over the bar.
                for (int move = -7; move < 4; move++) {
                    canvas.drawLine(breakPointCurrentPosition + move, mHeight / 2 - 10,
                            breakPointCurrentPosition + move, mHeight / 2 + 10, paint);
                }
            }
        }
        canvas.save();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the offered size minus 20 pixels; the MeasureSpec mode is ignored.
        mWidth = MeasureSpec.getSize(widthMeasureSpec) - 20;
        // height taken from the seekbar mask drawable
        mHeight = getResources().getDrawable(R.drawable.seekbar_mask).getIntrinsicWidth();
        setMeasuredDimension(mWidth, mHeight);
    }

    public void setPlayBackIndicator(float indicator) {
        mPlaybackIdicator = indicator;
    }

    public void setThemeTotalTime(int totaltime) {
        mThemeTotalTime = totaltime;
    }

    /**
     * Copies the values into the view's own list, so later edits to the caller's list do not show;
     * null or empty input leaves no markers.
     */
    public void setThemeBreakTime(ArrayList<Integer> breaktime) {
        if (mThemeBreakTime != null && !mThemeBreakTime.isEmpty()) {
            mThemeBreakTime.clear();
        }
        if (breaktime != null && !breaktime.isEmpty()) {
            for (int i = 0; i < breaktime.size(); i++) {
                mThemeBreakTime.add(breaktime.get(i));
            }
        }
    }
}
