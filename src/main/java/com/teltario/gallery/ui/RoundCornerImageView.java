/*
 * An ImageView drawn with rounded corners and a border that changes when the view is selected. The
 * constructor reads the radius, stroke and selected-state values from a styled attribute array. It
 * also installs a black rounded background with outline clipping, so the image is cut to the
 * corners. onDraw draws the image, then draws a rounded border over it. When the view is not
 * selected it strokes in the normal color. When it is selected it first fills the rounded rect
 * with the selected fill color, then strokes in the selected color.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import attrs.RoundCornerAttrs;

public class RoundCornerImageView extends ImageView {

    private float cornerRadius;
    private float strokeWidth;
    private int strokeColor;

    private float selectedStrokeWidth;
    private int selectedStrokeColor;
    private int selectedFillColor;

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                RoundCornerAttrs.round_corner_image_view_attrs);
        try {
            // Indexes follow the order of entries in that attribute array: 0 is the stroke color,
            // 1 the stroke width and 2 the radius. Missing attributes default to zero, which gives
            // square corners and a zero-width border.
            cornerRadius = typedArray.getDimension(2, 0f);
            strokeWidth = typedArray.getDimension(1, 0f);
            strokeColor = typedArray.getColor(0, 0);

            // The border path runs along the canvas edge, so half of each stroke falls outside the
            // canvas. Doubling makes the visible width match the attribute: an attribute of 2 px
            // strokes 4 px and shows 2 px. The normal width is doubled in onDraw instead.
            selectedStrokeWidth = typedArray.getDimension(3, 0f) * 2;
            selectedStrokeColor = typedArray.getColor(4, 0);
            selectedFillColor = typedArray.getColor(5, 0);

            // Black rounded background so the view clips to rounded corners
            RoundRectShape rr = new RoundRectShape(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
            ShapeDrawable bgDr = new ShapeDrawable(rr);
            bgDr.getPaint().setColor(0xff000000);
            bgDr.getPaint().setStyle(Paint.Style.FILL);
            bgDr.getPaint().setAntiAlias(true);
            bgDr.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            this.setBackground(bgDr);
            // Outline clipping follows the rounded shape of the background, so the image content
            // is cut to the same corners.
            this.setClipToOutline(true);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Path mWindow = new Path();
        RectF windowRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        mWindow.addRoundRect(windowRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The image is drawn first, so the selected fill and the border land on top of it.
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isSelected()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selectedFillColor);
            canvas.drawPath(mWindow, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(selectedStrokeWidth);
            paint.setColor(selectedStrokeColor);
        } else {

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setColor(strokeColor);
        }
        canvas.drawPath(mWindow, paint);
    }
}
