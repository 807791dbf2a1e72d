/*
 * Renders a solid rounded rectangle with an optional outline into a canvas texture that can be
 * resized and redrawn.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;

public class RoundedCornerColorTexture extends CanvasTexture {

    private final GradientDrawable shape;

    public RoundedCornerColorTexture(int width, int height, int color, int radiusPixel,
                                     int strokeWidth, int strokeColor) {
        super(width, height);

        // GradientDrawable takes an x and a y radius for each of the four corners, so all eight
        // get the same value to make uniform circular corners.
        float[] radius = new float[8];
        Arrays.fill(radius, radiusPixel);

        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(radius);
        shape.setColor(color);
        shape.setStroke(strokeWidth, strokeColor);
    }

    public RoundedCornerColorTexture(int width, int height, int color, int radiusPixel) {
        // A zero-width stroke draws no outline.
        this(width, height, color, radiusPixel, 0, 0);
    }

    /**
     * Invalidating after resizing makes onDraw run again with bounds that match the new size.
     */
    public void setSizeAndInvalidate(int width, int height) {
        setSize(width, height);
        invalidateContent();
    }

    @Override
    protected void onDraw(Canvas canvas, Bitmap backing) {
        shape.setBounds(0, 0, getWidth(), getHeight());
        shape.draw(canvas);
    }
}
