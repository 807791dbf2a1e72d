/*
 * Strokes a rounded-rectangle outline, built once in the constructor, into a canvas-backed texture
 * on every draw.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class MomentRoundedCornerColorTexture extends CanvasTexture {

    private float mStrokeSize;
    private int mStrokeColor;
    private Path mPath;
    private Paint mPaint;

    public MomentRoundedCornerColorTexture(int width, int height, int radius, float strokeSize,
            int strokeColor) {
        super(width, height);
        mStrokeSize = strokeSize;
        mStrokeColor = strokeColor;
        mPath = new Path();
        // A negative radius is treated as 0, which gives square corners.
        if (radius < 0) {
            radius = 0;
        }
        int diameter = radius + radius;
        float adjustedWidth = width - diameter;
        float adjustedHeight = height - diameter;

        // The path runs counter-clockwise on screen from the lower end of the right edge: up,
        // top-right arc, left, top-left arc, down, bottom-left arc, right, bottom-right arc. With
        // width 100, height 60 and radius 10, the straight runs are 80 and 40 long. Because the
        // path sits on the texture bounds, only the inner half of the centred stroke is visible.
        mPath.moveTo(width, height - radius);
        mPath.rLineTo(0, -(adjustedHeight));
        mPath.arcTo(adjustedWidth, 0, width, diameter, 0, -90, false);
        mPath.rLineTo(-(adjustedWidth), 0);
        mPath.arcTo(0, 0, diameter, diameter, 270, -90, false);
        mPath.rLineTo(0, adjustedHeight);
        mPath.arcTo(0, adjustedHeight, diameter, height, 180, -90, false);
        mPath.rLineTo(adjustedWidth, 0);
        mPath.arcTo(adjustedWidth, adjustedHeight, width, height, 90, -90, false);
        mPath.close();

        mPaint = new Paint();
        mPaint.setStrokeWidth(mStrokeSize);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas, Bitmap backing) {
        canvas.drawPath(mPath, mPaint);
    }

}
