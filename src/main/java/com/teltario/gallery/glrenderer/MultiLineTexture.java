/*
 * Builds a texture of text wrapped to at most a given width with a StaticLayout, and draws that
 * layout onto the texture's canvas. The layout's width and height become the texture's size. The
 * text, size, colour, alignment, weight and shadow setting are kept so that
 * getInstanceUsingNewWidth can wrap the same text to another width. Because mLayout is final, a
 * new width always means a new instance.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Text wrapped to a width. */
public class MultiLineTexture extends CanvasTexture {
    private final Layout mLayout;
    private final String mText;
    private final float mTextSize;
    private final int mColor;
    private final Layout.Alignment mAlignment;
    private final boolean mIsBold;
    private final boolean mHasShadow;

    private MultiLineTexture(Layout layout, String text, float textSize, int color,
            Layout.Alignment alignment, boolean isBold, boolean hasShadow) {
        // The size is the layout's: the width is the wrap width passed in (at least 1), and the
        // height is the total height of the wrapped lines.
        super(layout.getWidth(), layout.getHeight());
        mLayout = layout;
        mText = text;
        mTextSize = textSize;
        mColor = color;
        mAlignment = alignment;
        mIsBold = isBold;
        mHasShadow = hasShadow;
    }

    public Layout getLayout() {
        return mLayout;
    }

    public static MultiLineTexture newInstance(String text, int maxWidth, float textSize, int color,
            Layout.Alignment alignment, boolean isBold, boolean hasShadow) {
        TextPaint paint = StringTexture.getDefaultPaint(textSize, color);
        // getDefaultPaint always adds a shadow, so it has to be cleared here when none is wanted.
        if (!hasShadow) paint.clearShadowLayer();
        if (isBold) paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // A null text becomes empty so that text.length() below works and the rewrap keeps a
        // non-null text.
        if (text == null) text = "";
        // A zero or negative maxWidth is raised to 1, so the layout always gets a positive width.
        // The arguments also ask for line spacing times 1 with no extra spacing and with font
        // padding included.
        Layout layout = new StaticLayout(text, 0, text.length(), paint, Math.max(1, maxWidth),
                alignment, 1, 0, true, null, 0);
        return new MultiLineTexture(layout, text, textSize, color, alignment, isBold, hasShadow);
    }

    /** The same text laid out again for another width. */
    public static MultiLineTexture getInstanceUsingNewWidth(MultiLineTexture texture, int maxWidth) {
        return newInstance(texture.mText, maxWidth, texture.mTextSize, texture.mColor,
                texture.mAlignment, texture.mIsBold, texture.mHasShadow);
    }

    @Override
    protected void onDraw(Canvas canvas, Bitmap backing) {
        mLayout.draw(canvas);
    }
}
