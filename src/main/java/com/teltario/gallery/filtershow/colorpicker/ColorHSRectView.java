/*
 * Shows a two-dimensional picker where horizontal position chooses hue and vertical position
 * chooses saturation, drawn as a rounded rectangle with a circular thumb. A touch is clamped to
 * the padded area and converted to hue and saturation. Those are passed to the registered
 * listeners along with the value and alpha last received through setColor. setColor works in the
 * other direction: it stores an incoming color, moves the thumb to match and repaints. Thumb
 * placement depends on viewWidth and viewHeight, which are set in onSizeChanged.
 */
package com.teltario.gallery.filtershow.colorpicker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;

import java.util.ArrayList;



public class ColorHSRectView extends View implements ColorChangeListener {
    /**
     * Receivers of every color produced by dragging, called in the order they were added.
     */
    ArrayList<ColorChangeListener> listeners;
    private int borderColor;
    private Paint fillPaint;
    private Paint strokePaint;
    private float halfWidth;
    private float halfHeight;
    private int viewWidth;
    private int viewHeight;
    private float thumbX;
    private float thumbY;
    private float[] hsva;
    private float padding;
    private float thumbRadius;
    private int cornerRadius;
    private Paint shadowPaint;
    private int shadowRadius;
    /**
     * Value and alpha from the last setColor call. They are kept apart from hsva because hsva's
     * own value and alpha are pinned to 1 for drawing, and these are what listeners get back.
     */
    private float chosenValue = 1;
    private float chosenAlpha = 1;

    public ColorHSRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hue, saturation, value, alpha; value and alpha start at 1 so the thumb is filled with
        // the fully bright hue.
        hsva = new float[]{0, 0, 1, 1};
        listeners = new ArrayList<ColorChangeListener>();

        fillPaint = new Paint();
        // NaN until computeThumbPosition gives the thumb a real position.
        thumbX = Float.NaN;
        halfWidth = 100;
        halfHeight = 100;

        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.color_hs_view_radius);
        // The thumb size resource is a diameter; halving it gives the radius used in every
        // drawCircle call.
        thumbRadius = context.getResources().getDimensionPixelSize(R.dimen.color_hs_view_thumb_size) / 2;
        padding = context.getResources().getDimensionPixelSize(R.dimen.color_picker_thumb_padding);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(context.getResources()
                .getDimensionPixelSize(R.dimen.color_hs_view_thumb_border));

        borderColor = isInEditMode() ? 8947848 : context.getResources().getColor(R.color.slider_line_color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);

        shadowPaint = new Paint();
        shadowRadius = getResources().getDimensionPixelSize(R.dimen.color_picker_shadow_radius);
        shadowPaint.setColor(getResources().getColor(R.color.slider_dot_shadow_color));
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.SOLID));
    }

    RectF rect = new RectF();

    private void refreshThumb() {
        computeThumbPosition();
    }

    private void computeThumbPosition() {
        double h = hsva[0]; // 0 - 360
        double s = hsva[1]; // 0 - 1
        double v = hsva[2]; // 0 - 1
        double a = hsva[3]; // 0 - 1

        // Maps hue linearly across the padded width and saturation down the padded height. For
        // example, padding 10, size 220x120, hue 180 and saturation 0.5 give thumbX = 10 +
        // 200*180/360 = 110 and thumbY = 0.5*100 + 10 = 60.
        thumbX = (float) (padding + (viewWidth - 2 * padding) * h / 360);
        thumbY = (float) (s * (viewHeight - padding * 2) + padding);
    }

    @Override
    public void addListener(ColorChangeListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners(float[] hsva) {
        for (ColorChangeListener listener : listeners) {
            listener.setColor(hsva);
        }
    }

    /**
     * Seven fully saturated, fully bright stops at hues 0 to 360 in steps of 60. They are spaced
     * evenly from 0 to 1 (i/6), so the horizontal gradient matches the hue mapping in
     * computeThumbPosition.
     */
    private static int[] hueColors = new int[7];
    private static float[] huePositions = new float[7];

    static {
        hueColors[0] = Color.HSVToColor(new float[]{0, 1, 1});
        hueColors[1] = Color.HSVToColor(new float[]{60, 1, 1});
        hueColors[2] = Color.HSVToColor(new float[]{120, 1, 1});
        hueColors[3] = Color.HSVToColor(new float[]{180, 1, 1});
        hueColors[4] = Color.HSVToColor(new float[]{240, 1, 1});
        hueColors[5] = Color.HSVToColor(new float[]{300, 1, 1});
        hueColors[6] = Color.HSVToColor(new float[]{360, 1, 1});
        for (int i = 0; i < huePositions.length; i++) {
            huePositions[i] = i / (float) (huePositions.length - 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill area is the clip bounds shrunk by padding on every side, the same inset the
        // thumb is clamped to.
        Rect clipBounds = canvas.getClipBounds();
        rect.set(clipBounds);
        rect.top += padding;
        rect.bottom -= padding;
        rect.left += padding;
        rect.right -= padding;

        // White fading to transparent from top to bottom, laid over the hue gradient by DST_OVER.
        // The top edge is washed out to white (saturation 0) and the bottom shows pure hues,
        // matching the y-to-saturation mapping.
        Shader vShader = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        Shader hShader = new LinearGradient(0, 0, getMeasuredWidth(), 0, hueColors, huePositions, Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(vShader, hShader, PorterDuff.Mode.DST_OVER);

        fillPaint.setShader(shader);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

        if (thumbX != Float.NaN) {
            canvas.drawCircle(thumbX, thumbY, thumbRadius, shadowPaint);
            strokePaint.setStyle(Paint.Style.FILL);
            // The thumb is drawn in three passes: a blurred shadow, a fill in the current hue and
            // saturation at full value and alpha, then an outline in the border color.
            strokePaint.setColor(Color.HSVToColor(hsva));
            canvas.drawCircle(thumbX, thumbY, thumbRadius, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(getResources().getColor(R.color.slider_dot_border_color));
            canvas.drawCircle(thumbX, thumbY, thumbRadius, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        halfHeight = h / 2.0f;
        halfWidth = w / 2.0f;
        // The thumb position depends on the new width and height, so it is recomputed here.
        refreshThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps ancestor views from taking over the gesture, so a drag inside this view stays with
        // it.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Repaints the area under the old thumb before it moves.
        invalidate((int) (thumbX - thumbRadius), (int) (thumbY - thumbRadius),
                (int) (thumbX + thumbRadius), (int) (thumbY + thumbRadius));
        float x = event.getX();
        float y = event.getY();
        // Clamps the touch into the padded area, so hue stays within 0..360 and saturation within
        // 0..1 even when the finger leaves the view.
        x = Math.max(Math.min(x, viewWidth - padding), padding);
        y = Math.max(Math.min(y, viewHeight - padding), padding);

        this.thumbX = x;
        this.thumbY = y;

        float v = (y - padding) / (viewHeight - 2 * padding);
        if (v > 1) {
            v = 1;
        }
        // Inverse of computeThumbPosition: with padding 10 and width 220, x = 110 gives
        // (100/200)*360 = 180.
        float h = ((x - padding) / (viewWidth - 2 * padding)) * 360;

        hsva[0] = h;
        hsva[1] = v;

        // Listeners receive a copy carrying the value and alpha chosen by the other controls.
        notifyListeners(new float[]{h, v, chosenValue, chosenAlpha});
        invalidate((int) (thumbX - thumbRadius), (int) (thumbY - thumbRadius),
                (int) (thumbX + thumbRadius), (int) (thumbY + thumbRadius));

        return true;
    }

    @Override
    public void setColor(float[] hsva) {
        // Value and alpha are always taken from the incoming color, even when hue and saturation
        // are unchanged.
        chosenValue = hsva[2];
        chosenAlpha = hsva[3];
        // Only a differing hue, saturation or value moves the thumb and repaints; otherwise just
        // alpha is copied in.
        if (hsva[0] != this.hsva[0]
                || hsva[1] != this.hsva[1]
                || hsva[2] != this.hsva[2]) {
            System.arraycopy(hsva, 0, this.hsva, 0, this.hsva.length);
            // Pins alpha and value to 1 so the thumb fill shows the pure hue and saturation.
            this.hsva[3] = 1;
            this.hsva[2] = 1;
            refreshThumb();
            invalidate();
        } else {
            this.hsva[3] = hsva[3];
        }
    }

}
