/*
 * Turns a drawable resource into a bitmap texture sized for a target view. The stretch mode and
 * target size decide the bitmap size and the drawable's bounds. A pluggable renderer paints the
 * background colour and then the drawable, which can be tinted with a foreground colour. Changing
 * the renderer or the target size invalidates the content so that the bitmap is rebuilt.
 */
package com.teltario.gallery.glrenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class VectorResourceTexture extends ResourceTexture {

    /**
     * NONE shrinks the bitmap to the target but never enlarges it. PADDING enlarges the bitmap and
     * centres the drawable at its intrinsic size. FILL stretches the drawable across the enlarged
     * bitmap.
     */
    public enum StretchMode {
        NONE,
        PADDING,
        FILL
    }

    /**
     * Default drawing steps: the background fills the whole canvas, then the drawable draws within
     * its bounds. A subclass can change either step.
     */
    public static class Renderer {
        public void onDrawBackground(Canvas canvas, Paint paint) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }

        public void onDrawForeground(Canvas canvas, Drawable drawable) {
            drawable.draw(canvas);
        }
    }

    /**
     * Added to the centred position of the drawable's bounds.
     */
    private final Point mContentOffset = new Point();

    private final int kBackgroundColor;
    private final StretchMode kStretchMode;

    private Renderer mRenderer = new Renderer();

    /**
     * Target view bounds, might differ from the vector icon's.
     */
    private int mTargetWidth = -1;
    /**
     * -1 means there is no target. In PADDING and FILL, taking the max with the intrinsic size
     * ignores it, and NONE uses only positive targets.
     */
    private int mTargetHeight = -1;

    public VectorResourceTexture(Context context, int resId,
                                 int backgroundColor, Integer foregroundColor, StretchMode stretchMode) {
        super(context, resId, foregroundColor);
        kBackgroundColor = backgroundColor;
        kStretchMode = stretchMode;
    }

    public VectorResourceTexture(Context context, int resId,
                                 int backgroundColor, StretchMode stretchMode) {
        this(context, resId, backgroundColor, null, stretchMode);
    }

    /**
     * The comparison is by identity, so setting the same renderer again does not rebuild the
     * bitmap.
     */
    public void setRenderer(Renderer renderer) {
        if (mRenderer != renderer) {
            mRenderer = renderer;
            invalidateContent();
        }
    }

    @Override
    protected Bitmap onGetBitmap() {
        Drawable resDrawable = ContextCompat.getDrawable(mContext, mResId);
        int width, height, boundWidth, boundHeight, left, top;

        // Example with a 24 by 24 icon and a 48 by 40 target: PADDING gives a 48 by 40 bitmap with
        // the icon at (12, 8) at its own size. FILL stretches the icon across all 48 by 40, and
        // NONE gives a 24 by 24 bitmap.
        if (kStretchMode == StretchMode.PADDING) {
            boundWidth = resDrawable.getIntrinsicWidth();
            boundHeight = resDrawable.getIntrinsicHeight();
            width = Math.max(boundWidth, mTargetWidth);
            height = Math.max(boundHeight, mTargetHeight);
        } else if (kStretchMode == StretchMode.FILL) {
            width = Math.max(resDrawable.getIntrinsicWidth(), mTargetWidth);
            height = Math.max(resDrawable.getIntrinsicHeight(), mTargetHeight);
            boundWidth = width;
            boundHeight = height;
        } else {
            width = mTargetWidth > 0 ?
                    Math.min(resDrawable.getIntrinsicWidth(), mTargetWidth) :
                    resDrawable.getIntrinsicWidth();
            height = mTargetHeight > 0 ?
                    Math.min(resDrawable.getIntrinsicHeight(), mTargetHeight) :
                    resDrawable.getIntrinsicHeight();
            boundWidth = width;
            boundHeight = height;
        }

        // Bitmap.createBitmap throws if a size is not positive, so the computed width and height
        // must be above zero.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        left = (width - boundWidth) / 2 + mContentOffset.x;
        top = (height - boundHeight) / 2 + mContentOffset.y;
        resDrawable.setBounds(left, top, left + boundWidth, top + boundHeight);

        Canvas canvas = new Canvas(bitmap);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(kBackgroundColor);

        mRenderer.onDrawBackground(canvas, backgroundPaint);

        // SRC_IN keeps the drawable's alpha and replaces its colours with the foreground colour.
        if (kForegroundColor != null)
            resDrawable.setColorFilter(kForegroundColor, PorterDuff.Mode.SRC_IN);

        mRenderer.onDrawForeground(canvas, resDrawable);

        return bitmap;
    }

    public void setTargetSize(int targetWidth, int targetHeight) {
        // Only an actual change of size triggers a rebuild.
        if (mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
            invalidateContent();
            mTargetWidth = targetWidth;
            mTargetHeight = targetHeight;
            getWidth();
        }
    }
}
