/*
 * Measures one line of text with a TextPaint and draws it into a canvas texture sized to that
 * measurement. The newInstance overloads that take a text size build a paint from getDefaultPaint
 * and may make it bold, shadowless or ellipsized. Each of them ends in newInstance(String,
 * TextPaint), which fixes the size. onDraw then places the baseline using the stored font metrics.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/** A one-line text label. */
public class StringTexture extends CanvasTexture {
    private final String mText;
    private final TextPaint mPaint;
    private final FontMetricsInt mMetrics;

    protected StringTexture(String text, TextPaint paint, FontMetricsInt metrics, int width, int height) {
        super(width, height);
        mText = text;
        mPaint = paint;
        mMetrics = metrics;
    }

    public static TextPaint getDefaultPaint(float textSize, int color) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Only the alpha byte of the colour is kept, so 0x80FFFFFF gives a half-transparent black
        // shadow of radius 2 with no offset.
        paint.setShadowLayer(2f, 0f, 0f, 0xFF000000 & color);
        return paint;
    }

    public static StringTexture newInstance(String text, float textSize, int color) {
        return newInstance(text, getDefaultPaint(textSize, color));
    }

    public static StringTexture newInstance(String text, float textSize, int color, boolean isBold) {
        TextPaint paint = getDefaultPaint(textSize, color);
        if (isBold) paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return newInstance(text, paint);
    }

    public static StringTexture newInstance(String text, float textSize, int color,
            float lengthLimit, boolean isBold) {
        TextPaint paint = getDefaultPaint(textSize, color);
        if (isBold) paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // A lengthLimit of zero or less means no limit. Otherwise the text is cut to fit that many
        // pixels with a trailing ellipsis, measured with the final paint, so bold is applied
        // first.
        if (lengthLimit > 0) {
            text = TextUtils.ellipsize(text, paint, lengthLimit, TextUtils.TruncateAt.END).toString();
        }
        return newInstance(text, paint);
    }

    public static StringTexture newInstance(String text, float textSize, int color,
            float lengthLimit, boolean isBold, boolean hasShadow) {
        TextPaint paint = getDefaultPaint(textSize, color);
        // getDefaultPaint always sets a shadow, so it is removed here when hasShadow is false.
        if (!hasShadow) paint.clearShadowLayer();
        if (isBold) paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (lengthLimit > 0) {
            text = TextUtils.ellipsize(text, paint, lengthLimit, TextUtils.TruncateAt.END).toString();
        }
        return newInstance(text, paint);
    }

    public static StringTexture newInstance(String text, TextPaint paint) {
        if (text == null) text = "";
        FontMetricsInt metrics = paint.getFontMetricsInt();
        // The width is rounded up so the last partial pixel isn't clipped: a measured 40.2 gives
        // 41.
        int width = (int) Math.ceil(paint.measureText(text));
        // top is negative (above the baseline) and bottom positive, so a top of -20 and a bottom
        // of 5 give a height of 25.
        int height = metrics.bottom - metrics.top;
        // a zero-width text still needs a one-pixel bitmap
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        return new StringTexture(text, paint, metrics, width, height);
    }

    public String getText() {
        return mText;
    }

    @Override
    protected void onDraw(Canvas canvas, Bitmap backing) {
        // ascent is negative, so with an ascent of -18 the baseline sits 18 pixels below the
        // texture's top.
        canvas.translate(0, -mMetrics.ascent);
        canvas.drawText(mText, 0, 0, mPaint);
    }
}
