/*
 * Shows an image clipped to rounded corners, with a border that changes when the view is selected.
 * The constructor reads the radius, border widths and colours, then sets a rounded background
 * whose outline clips the content. onDraw draws the image first and then paints over it, either a
 * selection fill plus a selection stroke or a plain border stroke.
 */
package com.teltario.videoeditor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.gallery.R;

public class RoundCornerImageView extends ImageView {
    private float mRadius;
    private float mBorder;
    private int mBorderColor;
    private float mSelectedBorder;
    private int mSelectionColor;
    private int mSelectionForegroundColor;
    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Values are read by their index within the styleable, so the indices below must follow
        // its declared order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);

        try {
            mRadius = typedArray.getDimension(2, 0);
            mBorder = typedArray.getDimension(1, 0);
            mBorderColor = typedArray.getColor(0, 0);
            // Doubled for the same reason the plain border is doubled in onDraw: half of a stroke
            // centred on the view edge is cut off.
            mSelectedBorder = typedArray.getDimension(3, 0) * 2;
            mSelectionColor = typedArray.getColor(4, 0);
            mSelectionForegroundColor = typedArray.getColor(5, 0);
            float[] radiusArray = {mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius};
            RoundRectShape shape = new RoundRectShape(radiusArray, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setColor(Color.BLACK);
            shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            setBackground(shapeDrawable);
            // Clipping to the rounded background's outline trims the image corners to mRadius.
            setClipToOutline(true);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        // The path follows the canvas bounds, so any stroke on it is centred on the view edge and
        // only its inner half shows; for example, a 2 px border is drawn 4 px wide and 2 px remain
        // visible.
        path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // When selected, the foreground colour covers the whole rounded area on top of the image,
        // and the selection stroke is drawn over that.
        if (isSelected()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mSelectionForegroundColor);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mSelectedBorder);
            paint.setColor(mSelectionColor);
            canvas.drawPath(path, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mBorder * 2);
            paint.setColor(mBorderColor);
            canvas.drawPath(path, paint);
        }
     }
}
