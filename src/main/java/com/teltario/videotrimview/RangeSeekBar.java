/*
 * A horizontal range slider view with a min thumb, a max thumb and an optional seek thumb, all
 * kept on a normalized 0..100 scale. The constructor reads styled attributes, and prepareLayout
 * turns them into bitmaps, sizes, gap and fixed-distance percentages and starting positions. It
 * runs again on every size change and on apply(), because the bar padding depends on the view
 * width. onDraw maps each normalized value to pixels with valueToPixel, and touch handling maps
 * pixels back with pixelToScaledValue. The setters keep min <= seek <= max and apply the gap or
 * fixed-distance rule, then the range or SeekBar listener is notified. A zoom around scaleAnchor,
 * driven by scaleFactor, stretches the drawn positions and the touch mapping.
 */
package com.teltario.videotrimview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.DrawableCompat;

import res.DimenRes;
import res.RangeSeekBarStyleable;

/**
 * Slider widget with a min thumb, a max thumb and an optional seek thumb between them.
 */
public class RangeSeekBar extends View {

    @SuppressWarnings("unused")
    private final float defaultStepValue = -1f;
    @SuppressWarnings("unused")
    private final float defaultOffsetValue = -1f;

    /**
     * One density-independent pixel in pixels. Field initializers run after the View super
     * constructor, so getResources() is already usable here.
     */
    @SuppressWarnings("unused")
    private final float unitPx = dpToPx(1);
    /**
     * Drawables as read from attributes. prepareLayout converts each one into the matching bitmap
     * below, and the drawing and sizing code uses only those bitmaps.
     */
    private Drawable minThumbDrawable, maxThumbDrawable, seekThumbDrawable;
    private Drawable minPressedDrawable, maxPressedDrawable, seekPressedDrawable, inactiveTickDrawable, activeTickDrawable;
    // Bitmap for the specific seek bar thumbs.
    private Bitmap minThumbBitmap, maxThumbBitmap, seekThumbBitmap;
    /**
     * Bitmaps shown while the matching thumb is pressed. When no pressed drawable is set,
     * prepareLayout falls back to the normal thumb bitmap.
     */
    private Bitmap minPressedBitmap, maxPressedBitmap, seekPressedBitmap;

    /**
     * drawSeekThumb draws the seek thumb only while this equals VISIBLE.
     */
    private int seekThumbVisibility = View.VISIBLE;

    /**
     * Thumb positions as percentages of the range, from 0 to 100. The setters keep normalizedMin
     * <= normalizedSeek <= normalizedMax. normalizedMax starts at 100, so with no attributes the
     * whole range is selected.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 100d;
    private double normalizedSeek = 0d;

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec. The height comes from the thumb sizes that
        // prepareLayout stored during construction.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d("test","onLayout: "+ new RectF(left,top,right,bottom));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // getBarPadding reads getWidth(), which is 0 during construction, so positions, padding
        // and rects are computed again once a real size is known. This also resets the thumbs to
        // minValue and maxValue whenever refreshMinNormalized or refreshMaxNormalized accept those
        // values.
        prepareLayout();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // The drawing order sets the layering: range band, tick tracks, then the min and max
        // thumbs with their dimmed outside areas, then the frame strokes, and the seek thumb on
        // top. barRect is shared, and each draw step rewrites its bounds.
        drawBarBackground(canvas, paint, barRect);
        if (activeTickDrawable != null) {
            drawActiveTrack(canvas, paint, barRect);
        }
        if (inactiveTickDrawable != null) {
            drawInactiveTrack(canvas, paint, barRect);
        }
        drawMinThumb(canvas, paint, barRect);
        drawMaxThumb(canvas, paint, barRect);
        // frame lines along the top and bottom between the two thumbs
        if (trackStrokeWidth > 0) {
            Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(trackStrokeWidth);
            strokePaint.setColor(trackStrokeColor);
            // The strokes read minThumbRect and maxThumbRect after drawMinThumb and drawMaxThumb
            // have updated them for this frame. With a bitmap, minThumbRect.left was shifted left
            // by the bitmap width, so left plus thumbWidth lands back on the min value pixel.
            float strokeLeft = minThumbRect.left + thumbWidth;
            float top = minThumbRect.top;
            canvas.drawRect(strokeLeft, top, maxThumbRect.left, top + trackStrokeWidth, strokePaint);
            strokeLeft = minThumbRect.left + thumbWidth;
            float bottom = minThumbRect.bottom;
            canvas.drawRect(strokeLeft, bottom - trackStrokeWidth, maxThumbRect.left, bottom, strokePaint);
        }
        drawSeekThumb(canvas, paint, barRect);
    }

    /**
     * Active tick spacing is 16 dp plus its remainder mod 3. At density 2.0 that is 32 + 2 = 34
     * px, which makes the inactive spacing 34 / 3 ≈ 11.33 px.
     */
    private float activeTickSpacing = dpToPx(16) + dpToPx(16) % 3;
    private float inactiveTickSpacing = activeTickSpacing/3;
    /**
     * Ticks are laid out from rect.left at a fixed pitch, so they do not move with the thumbs.
     * Only ticks whose left edge lies between the min and max pixels are drawn. For example, with
     * rect.left 100, spacing 34 and min at 150, the ticks at 100 and 134 are skipped and the first
     * one drawn is at 168.
     */
    protected void drawActiveTicks(Canvas canvas, Paint paint, RectF rect) {

        float min, max;
        min = valueToPixel(normalizedMin);
        max = valueToPixel(normalizedMax);

        Drawable drawable = DrawableCompat.wrap(activeTickDrawable);
        DrawableCompat.setTint(drawable, activeTickColor);
        int width = drawable.getIntrinsicWidth();
        // The tick is centered vertically on the track using half its intrinsic height, with
        // integer division.
        int h2 = drawable.getIntrinsicHeight() / 2;

        for (float left = rect.left; left < rect.right; left += activeTickSpacing) {
            if ((left < min) || (left > max)) {
                continue;
            }
            drawable.setBounds((int) left, (int) rect.centerY() - h2,
                    (int) left + width, (int) rect.centerY() + h2);
            drawable.draw(canvas);
        }
    }

    /**
     * The complement of drawActiveTicks: it walks the denser inactive pitch and draws only the
     * ticks whose left edge lies outside the selected pixel range.
     */
    protected void drawInactiveTicks(Canvas canvas, Paint paint, RectF rect) {
        float min, max;
        min = valueToPixel(normalizedMin);
        max = valueToPixel(normalizedMax);

        Drawable drawable = DrawableCompat.wrap(inactiveTickDrawable);
        DrawableCompat.setTint(drawable, inactiveTickColor);
        int width = drawable.getIntrinsicWidth();
        int h2 = drawable.getIntrinsicHeight() / 2;

        for (float left = rect.left; left < rect.right; left += inactiveTickSpacing) {
            if ((left < min) || (left > max)) {
                drawable.setBounds((int) left, (int) rect.centerY() - h2,
                        (int) left + width, (int) rect.centerY() + h2);
            } else {
                continue;
            }
            drawable.draw(canvas);
        }
    }

    /**
     * The height is the taller of the thumb height and the seek drawable's intrinsic height. Under
     * AT_MOST and also EXACTLY it is capped at the spec size, so it never grows beyond the thumbs.
     * In edit mode thumbHeight is never set and stays 0.
     */
    protected int measureHeight(int measureSpec) {
        int size;
        Log.d("test", "thumbHeight: " + thumbHeight + ", seekHeight: "
                + (seekThumbDrawable == null ? 0 : seekThumbDrawable.getIntrinsicHeight()));

        if (seekThumbDrawable == null) {
            size = Math.round(thumbHeight);
        } else {
            size = Math.max(Math.round(thumbHeight), seekThumbDrawable.getIntrinsicHeight());
        }

        if (View.MeasureSpec.getMode(measureSpec) != View.MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, View.MeasureSpec.getSize(measureSpec));
        }
        return size;
    }

    /**
     * The width takes the spec size for EXACTLY and AT_MOST alike. Only UNSPECIFIED falls back to
     * 200 px.
     */
    protected int measureWidth(int measureSpec) {
        int size;

        if (View.MeasureSpec.getMode(measureSpec) != View.MeasureSpec.UNSPECIFIED) {
            size = View.MeasureSpec.getSize(measureSpec);
        } else {
            size = 200;
        }
        Log.d("test", "getMeasureSpecWith: " + size);
        return size;
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        // The absolute bounds are read before minValue and maxValue because readMinValue and
        // readMaxValue use absoluteMin and absoluteMax as their defaults. The TypedArray is
        // recycled in finally, even when a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, RangeSeekBarStyleable.ATTRS);
        try {
            defaultValue = readDefaultValue(a);
            absoluteMin = readAbsoluteMin(a);
            absoluteMax = readAbsoluteMax(a);
            minValue = readMinValue(a);
            maxValue = readMaxValue(a);
            steps = readSteps(a);
            gapValue = readMinGap(a);
            fixedDistanceValue = readFixedDistance(a);

            barColor = readBarColor(a);
            inactiveTickColor = readInactiveTickColor(a);
            activeTickColor = readActiveTickColor(a, context);

            minThumbColor = readMinThumbColor(a, context);
            maxThumbColor = readMaxThumbColor(a, context);
            seekThumbColor = readSeekThumbColor(a);

            minThumbPressedColor = readMinPressedColor(a, context);
            maxThumbPressedColor = readMaxPressedColor(a, context);
            seekThumbPressedColor = readSeekPressedColor(a);

            minThumbDrawable = readMinThumbDrawable(a);
            maxThumbDrawable = readMaxThumbDrawable(a);
            seekThumbDrawable = readSeekThumbDrawable(a);

            minPressedDrawable = readMinPressedDrawable(a);
            maxPressedDrawable = readMaxPressedDrawable(a);
            seekPressedDrawable = readSeekPressedDrawable(a);

            valueType = readValueType(a);

            seekEnabled = readSeekEnabled(a);

            trackStrokeWidth = readTrackStrokeWidth(a);
            trackStrokeColor = readTrackStrokeColor(a);
        } finally {
            a.recycle();
        }

        // work with the attribute values
        prepareLayout();
    }
    /**
     * Selects the Number type that convertNumber returns for the selected values. The default 2
     * from readValueType gives a rounded long.
     */
    private int valueType;
    /**
     * Step size in absolute units used to snap the selected values. -1 means no snapping, and any
     * other value must be in (0, rangeMax / 2] or the getters throw.
     */
    private float steps;

    @SuppressWarnings("unused")
    protected float readDefaultValue(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.DEFAULT_VALUE, 0);
    }

    @SuppressWarnings("unused")
    protected int readValueType(TypedArray a) {
        return a.getInt(RangeSeekBarStyleable.VALUE_TYPE, 2);
    }

    @SuppressWarnings("unused")
    protected float readFixedDistance(TypedArray a) { return a.getFloat(RangeSeekBarStyleable.FIXED_DISTANCE, -1f) ;}

    protected float readMinGap(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.MIN_GAP, 0);
    }

    protected float readMaxValue(TypedArray a) {
        // Defaults to absoluteMax, which must already have been read.
        return a.getFloat(RangeSeekBarStyleable.MAX_VALUE, absoluteMax);
    }

    protected float readAbsoluteMax(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.ABSOLUTE_MAX, 100f);
    }

    protected float readMinValue(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.MIN_VALUE, absoluteMin);
    }

    protected float readAbsoluteMin(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.ABSOLUTE_MIN, 0);
    }

    protected float readSteps(TypedArray a) {
        return a.getFloat(RangeSeekBarStyleable.STEPS, -1f);
    }

    protected Drawable readMinThumbDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.MIN_THUMB_DRAWABLE);
    }

    protected Drawable readMinPressedDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.MIN_PRESSED_DRAWABLE);
    }

    /**
     * Without the attribute, the theme's colorAccent is used, or black if the theme has none, as
     * decided by resolveColorAttr.
     */
    protected int readMinThumbColor(TypedArray a, Context context) {
        return a.getColor(RangeSeekBarStyleable.MIN_THUMB_COLOR, resolveColorAttr(context, android.R.attr.colorAccent));
    }
    /**
     * Draws a bar thumbWidth wide around rect.centerX(). Because rect.right was set to left +
     * thumbWidth / 2 + barPadding, the center lies right of the value pixel. For example, with
     * left 100, thumbWidth 20 and barPadding 40, right is 150, the center is 125 and the bar spans
     * 115..135.
     */
    protected void drawMaxThumbRect(Canvas canvas, Paint paint, RectF rect) {
        float half = thumbWidth / 2f;
        canvas.drawRect(rect.centerX() - half,rect.top,rect.centerX() + half, rect.bottom, paint);
    }

    protected int readMinPressedColor(TypedArray a, Context context) {
        return a.getColor(RangeSeekBarStyleable.MIN_PRESSED_COLOR, resolveColorAttr(context,android.R.attr.colorAccent));
    }

    protected int readMaxThumbColor(TypedArray a, Context context) {
        return a.getColor(RangeSeekBarStyleable.MAX_THUMB_COLOR, resolveColorAttr(context,android.R.attr.colorAccent));
    }

    protected int readMaxPressedColor(TypedArray a, Context context) {
        return a.getColor(RangeSeekBarStyleable.MAX_PRESSED_COLOR,resolveColorAttr(context,android.R.attr.colorAccent));
    }

    protected int readSeekThumbColor(TypedArray a) {
        return a.getColor(RangeSeekBarStyleable.SEEK_THUMB_COLOR, Color.WHITE);
    }

    protected int readSeekPressedColor(TypedArray a) {
        return a.getColor(RangeSeekBarStyleable.SEEK_PRESSED_COLOR, Color.RED);
    }

    protected Drawable readMaxThumbDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.MAX_THUMB_DRAWABLE);
    }

    protected Drawable readMaxPressedDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.MAX_PRESSED_DRAWABLE);
    }

    protected Drawable readSeekThumbDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.SEEK_THUMB_DRAWABLE);
    }

    protected Drawable readSeekPressedDrawable(TypedArray a) {
        return a.getDrawable(RangeSeekBarStyleable.SEEK_PRESSED_DRAWABLE);
    }
    protected void drawSeekThumbRect(Canvas canvas, Paint paint, RectF rect) {
        float half = thumbWidth / 2f;
        canvas.drawRect(rect.centerX() - half,rect.top,rect.centerX() + half, rect.bottom, paint);
    }

    /**
     * Draws the bitmap with its top-left corner at the rect's top-left. The callers have already
     * shifted rect.left to place it.
     */
    protected void drawMinBitmap(Canvas canvas, Paint paint, RectF rect, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, rect.left, rect.top, paint);

    }

    @SuppressWarnings("unused")
    protected void drawMaxBitmap(Canvas canvas, Paint paint, RectF rect, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, rect.left, rect.top, paint);
    }

    @SuppressWarnings("unused")
    protected void drawSeekBitmap(Canvas canvas, Paint paint, RectF rect, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, rect.left, rect.top, paint);
    }

    protected void drawMinThumbRect(Canvas canvas, Paint paint, RectF rect) {
        float half = thumbWidth / 2f;
        canvas.drawRect(rect.centerX() - half,rect.top,rect.centerX() + half, rect.bottom, paint);
    }

    /**
     * The background band spans the padded width and is three bar heights tall, centered
     * vertically. drawRangeBar fills only its part between the min and max pixels. With the
     * default transparent barColor, nothing visible is drawn.
     */
    protected void drawBarBackground(Canvas canvas, Paint paint, RectF rect) {
        rect.left = barPadding;
        rect.right = getWidth() - barPadding;
        rect.top = (getHeight() - barHeight * 3f) * .5f;
        rect.bottom = (getHeight() + barHeight * 3f) * .5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        drawRangeBar(canvas, paint, rect);

    }

    /**
     * The track rect is one bar height tall, a third of the band, and centered. The ticks take
     * their vertical center from it.
     */
    protected void drawInactiveTrack(Canvas canvas, Paint paint, RectF rect) {
        rect.left = barPadding;
        rect.top = (getHeight() - barHeight) * 0.5f;
        rect.right = getWidth() - barPadding;
        rect.bottom = (getHeight() + barHeight) * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inactiveTickColor);
        paint.setAntiAlias(true);
        drawInactiveTicks(canvas, paint, rect);
    }


    protected void drawActiveTrack(Canvas canvas, Paint paint, RectF rect) {
        rect.left = barPadding;
        rect.top = (getHeight() - barHeight) * 0.5f;
        rect.right = getWidth() - barPadding;
        rect.bottom = (getHeight() + barHeight) * 0.5f;
        paint.setColor(activeTickColor);
        drawActiveTicks(canvas, paint, rect);
    }
    
    /**
     * Fills from the min pixel to the max pixel, using only the vertical extent of the given rect.
     */
    protected void drawRangeBar(Canvas canvas, Paint paint, RectF rect) {
        float left = valueToPixel(normalizedMin);
        float right = valueToPixel(normalizedMax);
        canvas.drawRect(left, rect.top, right, rect.bottom, paint);
    }

    private void drawDimmedRect(Canvas canvas, RectF rect) {
        Paint paint = new Paint();
        // About 60% opaque black, drawn over the parts of the bar that lie outside the selection.
        paint.setColor(Color.argb(0x99, 0, 0, 0));
        canvas.drawRect(rect, paint);
    }

    /**
     * scaleFactor 1 means no zoom. scaleAnchor is a pixel x, and the draw methods apply zoom only
     * when it is above 1.
     */
    private float scaleFactor = 1f;
    private float scaleAnchor = 1f;
    private ValueAnimator valueAnimator;
    /**
     * While true, onTouchEvent ignores input. The listener below clears it when an animation ends
     * or is cancelled.
     */
    private boolean isAnimating;

    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Updates from any animator other than the one currently stored are ignored, so an
            // older animator cannot overwrite scaleFactor.
            if(RangeSeekBar.this.valueAnimator != valueAnimator)
                return;
            scaleFactor = (Float) valueAnimator.getAnimatedValue();
            Log.d("test", "onAnimationUpdate: "+scaleFactor+", "+RangeSeekBar.this.valueAnimator);
            invalidate();
        }
    };

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            isAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            isAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    protected void drawMinThumb(Canvas canvas, Paint paint, RectF rect) {


        // The pressed color is used while this thumb is the one being dragged.
        minThumbCurrentColor = Thumb.MIN.equals(pressedThumb) ? minThumbPressedColor : minThumbColor;
        paint.setColor(minThumbCurrentColor);
        minThumbRect.left = valueToPixel(normalizedMin);
        // The right edge is capped at the view width. It is not recomputed after the zoom or the
        // bitmap shift below.
        minThumbRect.right = Math.min(minThumbRect.left + thumbWidth / 2f + barPadding, getWidth());
        if (scaleAnchor > 1f) {
            // Zoom pushes the thumb away from the anchor. For example, with anchor 300, thumb 200
            // and factor 2, the left edge becomes 300 − 100 × 2 = 100.
            minThumbRect.left = scaleAnchor - (scaleAnchor - minThumbRect.left) * scaleFactor;
        }
        if(minThumbBitmap != null) {
            // The bitmap is centered vertically using integer division.
            minThumbRect.top = (getHeight() - minThumbBitmap.getHeight()) / 2;
            minThumbRect.bottom = (getHeight() + minThumbBitmap.getHeight()) / 2;
            Bitmap bitmap = Thumb.MIN.equals(pressedThumb) && minPressedBitmap != null ? minPressedBitmap : minThumbBitmap;
            // Shifts the bitmap so its right edge sits on the value pixel and the whole min thumb
            // lies left of it. The dimmed rect therefore ends at left + thumbWidth, which is back
            // at the value pixel, because thumbWidth equals the min bitmap width when a bitmap
            // exists.
            minThumbRect.left -= bitmap.getWidth();
            drawDimmedRect(canvas, new RectF(0, minThumbRect.top, minThumbRect.left + thumbWidth, minThumbRect.bottom));
            drawMinBitmap(canvas, paint, minThumbRect, bitmap);
        }else {
            // Without a bitmap, the thumb is a plain bar 1.5 thumb heights tall.
            minThumbRect.top = (getHeight() - barHeight * 3f) * .5f;
            minThumbRect.bottom = (getHeight() + barHeight * 3f) * .5f;
            drawMinThumbRect(canvas, paint, minThumbRect);
        }
    }

    protected void drawMaxThumb(Canvas canvas, Paint paint, RectF rect) {
        maxThumbCurrentColor = Thumb.MAX.equals(pressedThumb) ? maxThumbPressedColor : maxThumbColor;

        paint.setColor(maxThumbCurrentColor);
        maxThumbRect.left = valueToPixel(normalizedMax);
        maxThumbRect.right = Math.min(maxThumbRect.left + thumbWidth / 2f + barPadding, getWidth());
        if (scaleAnchor > 1f) {
            // Zoom mirrors drawMinThumb. For example, with anchor 300, thumb 400 and factor 2, the
            // left edge becomes 300 + 100 × 2 = 500.
            maxThumbRect.left = scaleAnchor + (maxThumbRect.left - scaleAnchor) * scaleFactor;
        }
        Bitmap bitmap;
        if(maxThumbBitmap != null) {
            maxThumbRect.top = (getHeight() - maxThumbBitmap.getHeight()) / 2;
            maxThumbRect.bottom = (getHeight() + maxThumbBitmap.getHeight()) / 2;
            bitmap = Thumb.MAX.equals(pressedThumb) && maxPressedBitmap != null ? maxPressedBitmap : maxThumbBitmap;
            // The max bitmap starts at the value pixel and extends right, and everything from
            // there to the view's right edge is dimmed.
            drawDimmedRect(canvas, new RectF(maxThumbRect.left, maxThumbRect.top, getWidth(), maxThumbRect.bottom));
            drawMaxBitmap(canvas, paint, maxThumbRect, bitmap);
        }else {
            maxThumbRect.top = (getHeight() - barHeight * 3f) * .5f;
            maxThumbRect.bottom = (getHeight() + barHeight * 3f) * .5f;

            drawMaxThumbRect(canvas, paint, maxThumbRect);
        }
    }

    protected void drawSeekThumb(Canvas canvas, Paint paint, RectF rect) {
        // Nothing is drawn, and seekThumbRect keeps its last bounds, when seeking is disabled or
        // the thumb is not VISIBLE.
        if(!seekEnabled || seekThumbVisibility != VISIBLE)
            return;
        seekThumbCurrentColor = Thumb.SEEK.equals(pressedThumb) ? seekThumbPressedColor : seekThumbColor;
        paint.setColor(seekThumbCurrentColor);
        seekThumbRect.left = valueToPixel(normalizedSeek);
        seekThumbRect.right =Math.min( seekThumbRect.left + thumbWidth / 2f + barPadding, getWidth());
        if (scaleAnchor > 1f) {
            seekThumbRect.left = scaleAnchor +(seekThumbRect.left - scaleAnchor) * scaleFactor;
        }
        Bitmap bitmap;
        if(seekThumbBitmap != null) {
            seekThumbRect.top = (getHeight() - seekThumbBitmap.getHeight()) / 2;
            seekThumbRect.bottom = (getHeight() + seekThumbBitmap.getHeight()) / 2;
            bitmap = Thumb.SEEK.equals(pressedThumb) && seekPressedBitmap != null ? seekPressedBitmap : seekThumbBitmap;
            // Shifts the bitmap left by the seek's fraction of the range times the bitmap width.
            // At min the bitmap starts on the value pixel, and at max it ends there. For example,
            // with min 20, max 60, seek 40 and width 10, the shift is 5 px. The zero-length check
            // avoids dividing by zero when min equals max.
            double length = normalizedMax - normalizedMin;
            if (length != 0)
                seekThumbRect.left -= ((normalizedSeek - normalizedMin) / length * bitmap.getWidth());
            drawSeekBitmap(canvas, paint, seekThumbRect, bitmap);
        } else {
            seekThumbRect.top = (getHeight() - barHeight * 3f) * .5f;
            seekThumbRect.bottom = (getHeight() + barHeight * 3f) * .5f;
            drawSeekThumbRect(canvas, paint, seekThumbRect);
        }
    }

    public enum Thumb {
        MIN, MAX, SEEK
    }

    /**
     * Half of thumbHeight, as set in getBarHeight. The background band and the rect thumbs use
     * three times this value.
     */
    private float barHeight;
    /**
     * Horizontal inset of the 0 and 100 positions, from getBarPadding.
     */
    private float barPadding;
    private RectF barRect;

    /**
     * Converts the read attributes into bitmaps, normalized values and drawing objects.
     */
    protected void prepareLayout() {
        // The ranges used for normalization follow the absolute bounds. A setMaxValue call
        // therefore affects scaling only once this method runs again.
        rangeMin = absoluteMin;
        rangeMax = absoluteMax;

        minThumbCurrentColor = minThumbColor;
        maxThumbCurrentColor = maxThumbColor;
        seekThumbCurrentColor = seekThumbColor;
        // set bitmap to be used
        minThumbBitmap = toBitmap(minThumbDrawable);
        maxThumbBitmap = toBitmap(maxThumbDrawable);
        seekThumbBitmap = toBitmap(seekThumbDrawable);

        minPressedBitmap = toBitmap(minPressedDrawable);
        maxPressedBitmap = toBitmap(maxPressedDrawable);
        seekPressedBitmap = toBitmap(seekPressedDrawable);

        // Falls back to the normal bitmap so the drawing code can swap bitmaps without a null
        // check.
        minPressedBitmap = minPressedBitmap == null ? minThumbBitmap : minPressedBitmap;
        maxPressedBitmap = maxPressedBitmap == null ? maxThumbBitmap : maxPressedBitmap;
        seekPressedBitmap = seekPressedBitmap == null ? seekThumbBitmap : seekPressedBitmap;

        // The gap is clamped to [0, range] and then converted to a percentage. For example, with
        // bounds 0..200 and a gap of 50, minGap is 25.
        minGap = Math.max(0, Math.min(gapValue, rangeMax - rangeMin)) / (rangeMax - rangeMin) * 100f;

        if (fixedDistanceValue != -1f) {

            // For example, with bounds 0..200 and a fixed distance of 30, fixedDistance is 15, and
            // applyFixedDistance moves max to min + 15.
            fixedDistance = Math.min(fixedDistanceValue, rangeMax) / (rangeMax - rangeMin) * 100f;

            applyFixedDistance(true);
        }

        // The order matters here. getThumbWidth and getThumbHeight read minThumbBitmap, set above.
        // getBarHeight reads thumbHeight, and getBarPadding reads thumbWidth.
        thumbWidth = getThumbWidth();
        thumbHeight = getThumbHeight();
        barHeight = getBarHeight();
        barPadding = getBarPadding();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barRect = new RectF();
        // New rect objects are created, so references returned earlier by getLeftThumbRect or
        // getRightThumbRect stop being updated.
        minThumbRect = new RectF();
        maxThumbRect = new RectF();
        seekThumbRect = new RectF();
        pressedThumb = null;
        // Min is set first because setNormalizedMaxValue clamps against normalizedMin. Seek is
        // then re-clamped into the new range.
        refreshMinNormalized();
        refreshMaxNormalized();
        setNormalizedSeekValue(normalizedSeek);
    }

    /**
     * Converts only when maxValue lies strictly inside the absolute bounds. Otherwise
     * normalizedMax keeps its current value. maxValue keeps the attribute value.
     */
    private void refreshMaxNormalized() {
        // For example, with bounds 0..200 and maxValue 150, normalizedMax becomes 75. maxValue
        // must also exceed minValue.
        if (maxValue < absoluteMax && maxValue > absoluteMin && maxValue > minValue) {
            float max = Math.max(maxValue, rangeMin);
            float normalized = (max - rangeMin) / (rangeMax - rangeMin) * 100f;
            setNormalizedMaxValue(normalized);
        }
    }

    /**
     * Converts only when minValue lies strictly inside the absolute bounds. Otherwise
     * normalizedMin keeps its current value. minValue keeps the attribute value.
     */
    private void refreshMinNormalized() {
        // For example, with bounds 0..200 and minValue 50, normalizedMin becomes 25. A value equal
        // to absoluteMin is not applied.
        if (minValue > absoluteMin && minValue < absoluteMax) {
            float min = Math.min(minValue, rangeMax);
            float normalized = (min - rangeMin) / (rangeMax - rangeMin) * 100f;
            setNormalizedMinValue(normalized);
        }
    }

    /**
     * Gap as a percentage of the range. The setters use it only while fixedDistance is not
     * positive.
     */
    private float minGap;
    /**
     * Fixed thumb distance as a percentage. It stays at 0, which means off, unless the attribute
     * gave a value other than -1.
     */
    private float fixedDistance;
    /**
     * Gap and fixed distance in absolute units, as read from attributes or set through setGap.
     */
    private float gapValue;
    private float fixedDistanceValue;

    /**
     * Returns the percentage form, not the absolute gap.
     */
    public float getGap() {
        return minGap;
    }

    private Paint paint;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    private float absoluteMin;
    private float absoluteMax;
    private float minValue;
    private float maxValue;
    private float defaultValue;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads a single theme attribute as a color, with black as the fallback, and recycles the
     * array before returning.
     */
    public static int resolveColorAttr(Context context, int colorAttr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{colorAttr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    protected int readActiveTickColor(TypedArray a, Context context) {
        return a.getColor(RangeSeekBarStyleable.ACTIVE_TICK_COLOR,resolveColorAttr(context,android.R.attr.colorAccent));
    }

    protected int readInactiveTickColor(TypedArray a) {
        return a.getColor(RangeSeekBarStyleable.INACTIVE_TICK_COLOR, Color.GRAY);
    }

    protected int readBarColor(TypedArray a) {
        // The default is transparent, so the range band is invisible unless a color is set.
        return a.getColor(RangeSeekBarStyleable.BAR_COLOR, Color.TRANSPARENT);
    }

    private boolean isDragging;
    /**
     * Copies of absoluteMin and absoluteMax taken in prepareLayout. They are used for normalizing
     * and for step and progress math.
     */
    private float rangeMin;
    private float rangeMax;
    private int activeTickColor, barColor, minThumbColor, inactiveTickColor, maxThumbColor, minThumbPressedColor, maxThumbPressedColor, seekThumbColor, seekThumbPressedColor;
    private int minThumbCurrentColor, maxThumbCurrentColor, seekThumbCurrentColor;

    /**
     * A stroke width of 0 skips the frame strokes in onDraw.
     */
    private int trackStrokeWidth, trackStrokeColor;

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor, attributes and prepareLayout are skipped and onDraw draws nothing.
        if (isInEditMode()) {
            return;
        }
        readAttributes(context, attrs);
    }

    private int readTrackStrokeColor(TypedArray a) {
        // Read as a raw int. The default 0 is fully transparent in ARGB.
        return a.getInt(RangeSeekBarStyleable.TRACK_STROKE_COLOR, 0);
    }

    private int readTrackStrokeWidth(TypedArray a) {
        return a.getDimensionPixelSize(RangeSeekBarStyleable.TRACK_STROKE_WIDTH, 0);
    }

    private boolean seekEnabled;

    protected boolean readSeekEnabled(TypedArray a) {
        // Defaults to true, which also makes a touch that misses both range thumbs grab the seek
        // thumb.
        return a.getBoolean(RangeSeekBarStyleable.SEEK_ENABLED, true);
    }

    private RectF minThumbRect, maxThumbRect;
    private RectF seekThumbRect;

    /**
     * seekWidth sets the bar span through getBarPadding. A new value takes effect only at the next
     * prepareLayout, through apply() or a size change.
     */
    public int getSeekWidth() {
        return seekWidth;
    }

    /**
     * Converts the step to a percentage and snaps to the nearest multiple counted from
     * absoluteMin. For example, with bounds 0..200 and steps 10, the step is 5%. A value of 37
     * snaps to 35, giving 70, and 38 has a remainder of 3 > 2.5, so it snaps to 40, giving 80.
     */
    public Number getSelectedMinValue() {
        double v = normalizedMin;
        if (steps > 0 && steps <= rangeMax / 2) {
            float newStep = steps / (rangeMax - rangeMin) * 100f;
            double mod = v % newStep;
            v -= mod;
            if (mod > newStep / 2)
                v += newStep;
            return convertNumber(normalizedToAbsolute(v));
        } else if (steps == -1f) {
            return convertNumber(normalizedToAbsolute(v));
        } else {
            throw new IllegalStateException("steps out of range " + steps);
        }
    }

    /**
     * Same snapping and step range check as getSelectedMinValue.
     */
    public Number getSelectedMaxValue() {
        double v = normalizedMax;
        if (steps > 0 && steps <= rangeMax / 2) {
            float newStep = steps / (rangeMax - rangeMin) * 100f;
            double mod = v % newStep;
            v -= mod;
            if (mod > newStep / 2)
                v += newStep;
            return convertNumber(normalizedToAbsolute(v));
        } else if (steps == -1f) {
            return convertNumber(normalizedToAbsolute(v));
        } else {
            throw new IllegalStateException("steps out of range " + steps);
        }
    }

    /**
     * Scales by rangeMax alone and truncates. For example, with rangeMax 200 and seek 37.5, the
     * result is 75. It matches the absolute position only when rangeMin is 0.
     */
    public int getSeekProgress() {
        return (int) (normalizedSeek * (rangeMax / 100f));
    }

    private <T extends Number> Number convertNumber(T number) {
        // Callers pass the boxed double from normalizedToAbsolute, so this cast holds for them.
        // valueType picks long, double, rounded long, float, short or byte, and any other value
        // throws.
        Double value = (Double)number;
        switch (valueType) {
            case 0:
                return value.longValue();
            case 1:
                return value;
            case 2:
                return Math.round(value.doubleValue());
            case 3:
                return value.floatValue();
            case 4:
                return value.shortValue();
            case 5:
                return value.byteValue();
            default:
                throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
        }
    }

    private double normalizedToAbsolute(double normalized) {
        return normalized / 100d * (absoluteMax - absoluteMin) + absoluteMin;
    }

    public void setSeekProgress(int progress) {
        // The inverse of getSeekProgress. For example, progress 75 with rangeMax 200 gives 37.5,
        // which is then clamped between normalizedMin and normalizedMax. Unlike
        // setNormalizedSeekValue, it does not check seekEnabled.
        double normalizedValue = progress / rangeMax * 100f;
        if (normalizedValue < normalizedMin) {
            normalizedSeek = normalizedMin;
        } else if (normalizedValue > normalizedMax) {
            normalizedSeek = normalizedMax;
        } else {
            normalizedSeek = normalizedValue;
        }
        invalidate();
    }

    public void setSeekThumbVisibility(int seekThumbVisibility) {
        // The view is not invalidated, so the change shows at the next draw.
        this.seekThumbVisibility = seekThumbVisibility;
    }

    public double getCurrentScaleProgress() {
        // While zoomed, the anchor maps to itself, so this is the anchor's position as a 0..1
        // fraction of the bar. It is 0 when the bar has no width.
        double anchorValue = pixelToScaledValue(scaleAnchor);
        return anchorValue / 100f;
    }

    private float thumbWidth;
    private float thumbHeight;

    private int seekWidth;

    /**
     * Moves the touched thumb and notifies the seek bar listener for the seek thumb.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled or animating lets the parent handle the gesture.
        // Returning true at the end keeps the MOVE and UP events coming.
        if (!isEnabled() || isAnimating) {
            return false;
        }

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // A touch that misses both range thumbs still selects SEEK when seeking is
                // enabled, so tapping anywhere jumps the seek thumb there.
                pressedThumb = getThumbAt(getTouchPosition(ev));
                if (pressedThumb != null) {
                    moveThumbTo(ev);
                    beginDrag();
                    setPressed(true);
                    // Stops scrolling parents from taking over the drag once a thumb is grabbed.
                    disallowParentIntercept();
                    notifyStartTracking(getTouchPosition(ev), ev.getY());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // MOVE does nothing unless DOWN grabbed a thumb.
                if (pressedThumb == null || !isDragging)
                    break;
                moveThumbTo(ev);
                notifyProgressChanged(getTouchPosition(ev), ev.getY());

                break;
            case MotionEvent.ACTION_POINTER_UP:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                if(isDragging) {
                    moveThumbTo(ev);
                    endDrag();
                    setPressed(false);
                    notifyStopTracking(getTouchPosition(ev), ev.getY());
                }
                else {
                    beginDrag();
                    moveThumbTo(ev);
                    endDrag();
                }
                // moveThumbTo only scheduled a redraw through invalidate, so clearing the thumb
                // here means that redraw uses the unpressed color and bitmap.
                pressedThumb = null;


                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel stops tracking without a final move, so the thumb stays where the last
                // MOVE put it.
                if(isDragging) {
                    endDrag();
                    setPressed(false);
                    notifyStopTracking(getTouchPosition(ev), ev.getY());
                }
                invalidate();
                // Touch event cancelled
                break;
            default:
                break;
        }
        return true;
    }

    private void beginDrag() {
        isDragging = true;
    }
    private void endDrag() {
        isDragging = false;
    }

    /**
     * Dragging min or max falls through to also set the seek thumb to the same x.
     * setNormalizedSeekValue then clamps it into the new range, so the seek follows the dragged
     * thumb. Any exception thrown here is caught and dropped, leaving the values as far as they
     * got.
     */
    protected void moveThumbTo(MotionEvent ev) {
        try {
            final float x = getTouchPosition(ev);
            if (Thumb.MIN.equals(pressedThumb)) {
                setNormalizedMinValue(pixelToScaledValue(x));
            } else if (Thumb.MAX.equals(pressedThumb)) {
                setNormalizedMaxValue(pixelToScaledValue(x));
            } else if (!Thumb.SEEK.equals(pressedThumb)) {
                return;
            }
            setNormalizedSeekValue(pixelToScaledValue(x));
        } catch (Exception e) {
        }
    }

    private float getTouchPosition(MotionEvent ev) {
        final int[] contentPositionInWindow = new int[2];
        getLocationOnScreen(contentPositionInWindow);
        // Converts the raw screen x to view-local x using the view's on-screen position, clamped
        // to [0, width] so a drag past either end pins the thumb to that edge.
        return clamp(ev.getRawX()-contentPositionInWindow[0], 0, getWidth());
    }

    public static float clamp(float theValue, float theMin, float theMax) {
        if (theValue > theMax)
            return theMax;
        else if (theValue < theMin)
            return theMin;
        else
            return theValue;
    }


    /**
     * The thumb being dragged. It selects the pressed colors and bitmaps and routes listener
     * callbacks. UP and prepareLayout clear it.
     */
    private Thumb pressedThumb;

    /**
     * Returns the thumb that was pressed by the given touch event, based on comparing the x touch coordinates
     * to the values for each thumb in the event.
     *
     * @param screenCoord the touch position in screen coordinates (pixels)
     * @return the pressed thumb or null
     */
    private Thumb getThumbAt(float screenCoord) {
        // The x argument is the view-local position from getTouchPosition. When thumbs overlap,
        // the min–max pair is checked first, then min–seek, then seek–max, and the nearer thumb is
        // picked in each case.
        boolean minThumbPressed = isTouchOnThumb(screenCoord, normalizedMin);
        boolean maxThumbPressed = isTouchOnThumb(screenCoord, normalizedMax);
        boolean seekThumbPressed = seekEnabled && isTouchOnThumb(screenCoord, normalizedSeek);
        if (minThumbPressed && maxThumbPressed) {
            // both thumbs are hit: take the closer one
            return pickClosestThumb(screenCoord, Thumb.MIN, Thumb.MAX, normalizedMin, normalizedMax);
        } else if (seekThumbPressed && minThumbPressed) {

            return pickClosestThumb(screenCoord, Thumb.MIN, Thumb.SEEK, normalizedMin, normalizedSeek);
        } else if (seekThumbPressed && maxThumbPressed) {

            return pickClosestThumb(screenCoord, Thumb.SEEK, Thumb.MAX, normalizedSeek, normalizedMax);
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        } if (seekThumbPressed || seekEnabled) {
            return Thumb.SEEK;
        } else {
            return null;
        }
    }

    /**
     * Callers always pass the thumb further left first. When both are at the same value, a touch
     * right of them gets thumb2 and any other touch gets thumb1, so stacked thumbs can be pulled
     * apart. Otherwise the nearer thumb wins, and an exact tie goes to thumb2.
     */
    private Thumb pickClosestThumb(float touchX, Thumb thumb1, Thumb thumb2, double thumb1Value, double thumb2Value) {
        double thumb1Pos = valueToPixel(thumb1Value), thumb2Pos = valueToPixel(thumb2Value);
        if(thumb1Value == thumb2Value) {
            return touchX > thumb2Pos ? thumb2 : thumb1;
        }
        return (Math.abs(touchX - thumb2Pos) > Math.abs(touchX - thumb1Pos)) ?
                thumb1 : thumb2;
    }

    /**
     * Decides if given screen coordinate is within the touch range of a thumb.
     *
     * @param screenCoord the x coordinate of the touch event, in screen space
     * @param normalizedValue the normalized value of the thumb (0..100)
     * @return true if the given screen point lies within the touch range around the given normalized thumb value
     */
    private boolean isTouchOnThumb(float screenCoord, double normalizedValue) {
            // The hit window is the touch range, centered on the thumb's value pixel.
            float x = valueToPixel(normalizedValue);
            float thumbWidth = getThumbTouchRange();
            return screenCoord >= x - thumbWidth / 2f && screenCoord <= x + thumbWidth / 2f;
    }

    protected float getThumbTouchRange() {
        // The window is at least the min bitmap width, and never narrower than the
        // THUMB_TOUCH_RANGE dimension.
        return minThumbBitmap != null ? Math.max(minThumbBitmap.getWidth(), getResources().getDimension(DimenRes.THUMB_TOUCH_RANGE)): getResources().getDimension(DimenRes.THUMB_TOUCH_RANGE);
    }

    /**
     * Maps 0 to barPadding and 100 to width − barPadding. For example, with width 1000 and padding
     * 100, a value of 25 maps to 300.
     */
    private float valueToPixel(double value) {
        return (float) value / 100f * (getWidth() - 2f * barPadding) + barPadding;
    }

    /**
     * Sets the normalized min value (0..100), not above the normalized max value. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    private void setNormalizedMinValue(double value) {
        // Clamped to [0, normalizedMax]. Under a fixed distance, max is dragged along with min.
        // Otherwise the gap rule pushes max up rather than stopping min.
        normalizedMin = Math.max(0d, Math.min(100d, Math.min(value, normalizedMax)));
        if (fixedDistance != -1f && fixedDistance > 0)
            applyFixedDistance(true);
        else
            clampMaxByGap();

        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        // Clamped to [normalizedMin, 100]. Then either the fixed distance or the gap rule moves
        // min.
        normalizedMax = Math.max(0d, Math.min(100d, Math.max(value, normalizedMin)));
        if (fixedDistance != -1f && fixedDistance > 0)
            applyFixedDistance(false);
        else
            clampMinByGap();

        invalidate();
    }

    /**
     * valueChanged gets the values after step snapping and convertNumber. Start and stop frame a
     * drag of the min or max thumb.
     */
    public interface RangeChangeListener {
        void valueChanged(Number minValue, Number maxValue);

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }

    public interface OnRangeSeekBarChangeListener extends RangeChangeListener {
    }

    /**
     * Receives min and max drags. Seek drags go to seekBarChangeListener instead.
     */
    private RangeChangeListener rangeChangeListener;

    /**
     * These chained setters store values only. Call apply() to recompute the layout.
     */
    public RangeSeekBar setSeekWidth(int seekWidth) {
        this.seekWidth = seekWidth;
        return this;
    }

    /** Sets the top of the scale; the max thumb starts there unless setMaxStartValue moves it. */
    public RangeSeekBar setMaxValue(float maxValue) {
        // Sets both the upper bound and the max start value. rangeMax follows at the next
        // prepareLayout.
        this.absoluteMax = maxValue;
        this.maxValue = maxValue;
        return this;
    }

    public RangeSeekBar setGap(float gap) {
        this.gapValue = gap;
        return this;
    }

    /**
     * Applied only if it lies strictly between the absolute bounds when prepareLayout runs.
     */
    public RangeSeekBar setMinStartValue(float minStartValue) {
        this.minValue = minStartValue;
        return this;
    }

    public RangeSeekBar setMaxStartValue(float maxStartValue) {
        this.maxValue = maxStartValue;
        return this;
    }

    /** Lays the bar out again with the values set, and reports the range. */
    public void apply() {
        // Recomputes everything from the stored values, which also resets the thumbs to their
        // start values. It then reports the range once, even if nothing changed.
        prepareLayout();
        invalidate();
        if (rangeChangeListener != null) {
            rangeChangeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public boolean isSeekThumbEnable() {
        return seekEnabled;
    }

    /** The seek thumb stands outside the selected range, or at its end. */
    public boolean isSeekThumbOutOfRange() {
        return normalizedSeek < normalizedMin || normalizedSeek >= normalizedMax;
    }

    public boolean isSeekThumbArriveEnd() {
        return normalizedSeek >= normalizedMax;
    }

    interface FinalValueListener{}

    /**
     * Sets the normalized seek value, kept between the normalized min and max values.
     *
     * @param seek The desired normalized seek value
     */
    private void setNormalizedSeekValue(double seek) {
        // While seeking is disabled, normalizedSeek keeps its current value.
        if (!seekEnabled)
            return;

        normalizedSeek = Math.max(normalizedMin, Math.min(100d, Math.min(seek, normalizedMax)));

        invalidate();
    }

    /**
     * Moves the min value down so that it stays at least minGap below the max value.
     */
    private void clampMinByGap() {

        // clamp minValue so that it is at least minGap to maxValue
        if (normalizedMax - minGap < normalizedMin) {
            // When the gap rule triggers, min drops to max − gap, floored at 0. If that floor was
            // hit, max is raised to gap. For example, with gap 10, min 30 and max set to 35, min
            // becomes 25. With max set to 5, min becomes 0 and max becomes 10.
            normalizedMin = Math.max(0d, Math.min(100d, Math.min(normalizedMax - minGap, normalizedMax)));
            if (normalizedMax <= normalizedMin + minGap) {
                normalizedMax = normalizedMin + minGap;
            }

        }
    }

    /**
     * The mirror of clampMinByGap. For example, with gap 10 and min set to 95, max is capped at
     * 100 and min is pulled back to 90.
     */
    private void clampMaxByGap() {
        if (normalizedMin + minGap > normalizedMax) {
            normalizedMax = Math.max(0d, Math.min(100d, Math.max(normalizedMin + minGap, normalizedMin)));
            if (normalizedMin >= normalizedMax - minGap) {
                normalizedMin = normalizedMax - minGap;
            }
        }
    }

    /**
     * Keeps the exact distance, moving the other thumb. If that would pass 100 or 0, the moved
     * thumb is pushed back. For example, with distance 20 and min set to 90, max would be 110, so
     * max becomes 100 and min becomes 80.
     */
    private void applyFixedDistance(boolean min) {
        if (min) {
            normalizedMax = normalizedMin + fixedDistance;
            if(normalizedMax >= 100){
                normalizedMax = 100;
                normalizedMin = normalizedMax - fixedDistance;
            }
        } else {
            normalizedMin = normalizedMax - fixedDistance;
            if(normalizedMin <= 0){
                normalizedMin = 0;
                normalizedMax = normalizedMin + fixedDistance;
            }
        }
    }

    /**
     * Converts an x position in pixels to a normalized value (0..100),
     * taking the zoom around scaleAnchor into account.
     *
     * @param x the x position in pixels
     * @return the normalized value
     */
    private double pixelToScaledValue(float x) {
        double width = getWidth();
        // With no usable bar width, every touch maps to 0, which avoids dividing by a non-positive
        // width below.
        if (width <= barPadding * 2)
            return 0d;
        else if (scaleFactor > 1) {
            double anchorValue = pixelToNormalized(scaleAnchor);
            double value = pixelToNormalized(x);
            // The inverse of the drawn zoom. For example, with the anchor at 50, the touch at 70
            // and factor 2, the result is 50 + 20 / 2 = 60.
            return anchorValue - ((anchorValue - value)/scaleFactor);
        } else {
            return pixelToNormalized(x);
        }
    }

    private double pixelToNormalized(float x) {
        double scaledBarWidth = getWidth() - barPadding*2f;
        // For example, with width 1000 and padding 100, x = 300 gives (300 − 100) / 800 × 100 =
        // 25. The result is clamped to [0, 100].
        return Math.min(100d, Math.max(0d, ((x / scaledBarWidth * 100d ) - (barPadding/scaledBarWidth*100d))));
    }

    protected Thumb getPressedThumb() {
        return pressedThumb;
    }

    /**
     * Returns the live rect that drawMinThumb updates each frame. prepareLayout replaces it with a
     * new object.
     */
    protected RectF getLeftThumbRect() {
        return minThumbRect;
    }

    protected RectF getRightThumbRect() {
        return maxThumbRect;
    }

    protected float getThumbWidth() {
        // The min bitmap sets the thumb width for all thumbs, as well as the touch width and the
        // padding.
        return minThumbBitmap != null ?minThumbBitmap.getWidth() : getResources().getDimension(DimenRes.THUMB_WIDTH);
    }

    protected float getThumbHeight() {
        return minThumbBitmap != null ? minThumbBitmap.getHeight() : getResources().getDimension(DimenRes.THUMB_HEIGHT);
    }

    /**
     * Bitmap Utilities
     *
     * @param drawable to get bitmap from
     * @return converted bitmap or null
     */
    protected Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is. Any other drawable is rendered once
        // into a new ARGB_8888 bitmap at its intrinsic size. Bitmap.createBitmap throws if that
        // size is not positive.
        if (drawable == null) {
            return null;
        } else {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                return bitmap;
            }
        }
    }

    protected float getBarHeight() {
        return thumbHeight*.5f;
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    protected float getBarPadding() {
        // For example, with width 1000, seekWidth 800 and thumbWidth 20, the padding is 120. At
        // construction the width is 0 and the padding is just thumbWidth.
        return (getWidth() - seekWidth)/2f + thumbWidth;
    }

    /**
     * The x and y arguments are not used. The seek progress is sent with a null SeekBar and equals
     * normalizedSeek scaled by rangeMax and truncated. For min or max, the snapped and converted
     * values are sent.
     */
    protected void notifyProgressChanged(float x, float y) {
        if (Thumb.SEEK.equals(pressedThumb) && seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(null, (int) (long) (normalizedSeek / 100d * rangeMax), true);
        } else if (pressedThumb != null && !Thumb.SEEK.equals(pressedThumb) && rangeChangeListener != null) {
            rangeChangeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private void disallowParentIntercept() {
        if(getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    protected void notifyStartTracking(float x, float y) {
        if (Thumb.SEEK.equals(pressedThumb) && seekBarChangeListener != null) {
            seekBarChangeListener.onStartTrackingTouch(null);
        } else if (pressedThumb != null && !Thumb.SEEK.equals(pressedThumb) && rangeChangeListener != null) {
            rangeChangeListener.onStartTrackingTouch();
        }
        // Sends the first value right after start, so listeners see the position set by the DOWN
        // event.
        notifyProgressChanged(x, y);
    }

    /**
     * notifies onSeekBar listener that tracking ended
     */
    protected void notifyStopTracking(float x, float y) {
        // Reports only the end of tracking. No value is passed with it.
        if (Thumb.SEEK.equals(pressedThumb) && seekBarChangeListener != null) {
            seekBarChangeListener.onStopTrackingTouch(null);
        } else if (pressedThumb != null && !Thumb.SEEK.equals(pressedThumb) && rangeChangeListener != null) {
            rangeChangeListener.onStopTrackingTouch();
        }
    }

    /**
     * Holds one listener, so a new one replaces the previous one, and null turns callbacks off.
     */
    public void setOnRangeSeekbarChangeListener(RangeChangeListener rangeSeekbarChangeListener) {
        this.rangeChangeListener = rangeSeekbarChangeListener;
    }

    public void setOnRangeSeekbarFinalValueListener(FinalValueListener rangeSeekbarFinalValueListener) {
    }

    /**
     * Seek thumb callbacks use SeekBar's interface but always pass null as the SeekBar.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        this.seekBarChangeListener = seekBarChangeListener;
    }
}
