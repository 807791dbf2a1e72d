/*
 * Builds a frame mask: the texture is filled with a colour except inside a rounded rectangle,
 * which is left transparent, and an optional outline is drawn over the edge. onDraw paints the
 * rounded shape into a temporary bitmap, then uses it to cut the hole out of the filled backing.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;

public class RoundedCornerMaskTexture extends CanvasTexture {

    private final GradientDrawable shape;
    private final GradientDrawable border;
    private final int backgroundColor;

    public RoundedCornerMaskTexture(int width, int height, int color, int radiusPixel,
                                    int strokeWidth, int strokeColor) {
        super(width, height);

        backgroundColor = color;

        float[] radius = new float[8];
        Arrays.fill(radius, radiusPixel);

        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(radius);
        shape.setColor(color);
        shape.setStroke(strokeWidth, Color.TRANSPARENT);

        // With a zero stroke width, no border drawable is kept and onDraw skips the outline.
        if (strokeWidth > 0) {
            border = new GradientDrawable();
            border.setShape(GradientDrawable.RECTANGLE);
            border.setCornerRadii(radius);
            border.setColor(Color.TRANSPARENT);
            border.setStroke(strokeWidth, strokeColor);
        } else {
            border = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas, Bitmap backing) {
        // A new temporary bitmap the size of the backing is allocated on every draw to hold the
        // shape that will be cut out.
        Bitmap content = Bitmap.createBitmap(backing.getWidth(), backing.getHeight(), backing.getConfig());
        Canvas contentCanvas = new Canvas(content);

        shape.setBounds(0, 0, getWidth(), getHeight());
        shape.draw(contentCanvas);

        backing.eraseColor(backgroundColor);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // DST_OUT keeps the destination only where the source is transparent, so the filled
        // corners outside the shape remain and the inside becomes clear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        canvas.drawBitmap(content, 0, 0, paint);

        // The border is drawn after the cut, so it stays visible over the edge of the hole.
        if (border != null) {
            border.setBounds(0, 0, getWidth(), getHeight());
            border.draw(canvas);
        }
    }
}
