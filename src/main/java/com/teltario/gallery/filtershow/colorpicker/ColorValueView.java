/*
 * Shows a horizontal slider for the value (brightness) channel of an HSV color with alpha. The
 * track is a gradient from value 0 to value 1 at the current hue and saturation. It is rebuilt
 * whenever setColor delivers a color or the size changes. Dragging sets the value from the thumb's
 * x position within the padded track and passes the whole hsva array to listeners. The thumb stays
 * at the vertical middle of the view.
 */
package com.teltario.gallery.filtershow.colorpicker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;

import java.util.ArrayList;



public class ColorValueView extends View implements ColorChangeListener {
    private final int thumbRadius;
    private final int sliderHeight;
    private final int sliderRadius;
    private float viewWidth;
    private float viewHeight;
    private float padding;
    private Paint fillPaint;
    private Paint strokePaint;
    private float thumbY;
    /**
     * Hue, saturation, value, alpha of the color being edited; touches change only the value
     * entry.
     */
    private float[] hsva;
    private int mode = 0;
    private float thumbX = padding;
    private Paint shadowPaint;
    private final int shadowRadius;

    public ColorValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hsva = new float[4];
        shadowPaint = new Paint();
        thumbRadius = context.getResources().getDimensionPixelSize(R.dimen.color_value_view_thumb_size) / 2;
        padding = context.getResources().getDimensionPixelSize(R.dimen.color_picker_thumb_padding);
        sliderHeight = context.getResources().getDimensionPixelSize(R.dimen.color_value_slider_height);
        sliderRadius = context.getResources().getDimensionPixelSize(R.dimen.color_value_slider_radius);
        fillPaint = new Paint();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        shadowRadius = getResources().getDimensionPixelSize(R.dimen.color_picker_shadow_radius);
        shadowPaint.setColor(getResources().getColor(R.color.slider_dot_shadow_color));
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.SOLID));
    }

    private void updateThumbX() {
        // Value 0 puts the thumb at the left padding edge and 1 at the right. For example, padding
        // 10, width 220 and value 0.25 give 10 + 0.25*200 = 60.
        thumbX = padding + hsva[2] * (getWidth() - 2 * padding);
    }

    private void updateGradient() {
        // The endpoints keep the current hue and saturation and differ only in value, so the track
        // shows every brightness the slider can pick.
        float[] from = {hsva[0], hsva[1], 0};
        float[] to = {hsva[0], hsva[1], 1};
        int fromColor = Color.HSVToColor(from);
        int toColor = Color.HSVToColor(to);

        // The gradient spans the same padded x limits as the thumb, so the color under the thumb
        // matches the value it sets.
        LinearGradient shader = new LinearGradient(padding, padding, viewWidth - padding, padding,
                fromColor, toColor, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);
    }

    private ArrayList<ColorChangeListener> listeners = new ArrayList<ColorChangeListener>();

    @Override
    public void addListener(ColorChangeListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners(float[] hsva) {
        for (ColorChangeListener listener : listeners) {
            listener.setColor(hsva);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the track vertically in the view.
        int offsetY = (getHeight() - sliderHeight) / 2;

        canvas.drawRoundRect(padding, offsetY,
                viewWidth - padding, offsetY + sliderHeight,
                sliderRadius, sliderRadius,
                fillPaint);
        if (thumbX != Float.NaN) {
            canvas.drawCircle(thumbX, thumbY, thumbRadius, shadowPaint);
            strokePaint.setStyle(Paint.Style.FILL);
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
        // The thumb always sits on the vertical center line; only its x follows the value.
        thumbY = viewHeight / 2;
        updateThumbX();
        updateGradient();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float previousThumbX = thumbX;
        float previousthumbY = thumbY;
        float x = event.getX();
        float y = event.getY();

        // Only the x coordinate is used, and it is clamped to the padded track before conversion.
        thumbX = x;
        if (thumbX < padding) {
            thumbX = padding;
        }
        if (thumbX > viewWidth - padding) {
            thumbX = viewWidth - padding;
        }

        // Inverse of updateThumbX: with padding 10 and width 220, x = 60 gives 50/200 = 0.25.
        hsva[2] = (thumbX - padding) / (viewWidth - padding * 2);

        // Listeners receive this view's own array, not a copy. Hue, saturation and alpha in it are
        // as last set through setColor.
        notifyListeners(hsva);

        // Both the old and the new thumb areas are repainted so no trace of the old thumb remains.
        invalidate((int) (previousThumbX - thumbRadius),
                (int) (previousthumbY - thumbRadius),
                (int) (previousThumbX + thumbRadius),
                (int) (previousthumbY + thumbRadius));

        invalidate((int) (thumbX - thumbRadius),
                (int) (thumbY - thumbRadius),
                (int) (thumbX + thumbRadius),
                (int) (thumbY + thumbRadius));


        return true;
    }

    @Override
    public void setColor(float[] hsva) {
        // Copies all four channels, then rebuilds the track gradient and thumb position from them.
        System.arraycopy(hsva, 0, this.hsva, 0, this.hsva.length);
        updateGradient();
        updateThumbX();
        invalidate();
    }

}
