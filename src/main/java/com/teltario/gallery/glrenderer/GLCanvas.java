/*
 * A stack of Saved entries sits beside the wrapped Canvas: save records the alpha and, with
 * SAVE_FLAG_MATRIX, a Canvas save count, and restore pops them in reverse order. Fills, lines,
 * colours and bitmaps pass the current alpha through applyAlpha or drawBitmap, while clearBuffer
 * writes pixels directly. setCanvas must come first, since the draw methods use the Canvas without
 * a null check.
 */
package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The drawing surface of the page tree. There is no GL context here, so it draws on an
 * android.graphics.Canvas: translations, scales and the 4x4 matrices of the views become the
 * canvas matrix, and the alpha is kept beside it and applied to every draw.
 */
public class GLCanvas {
    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;
    public static final int SAVE_FLAG_ALPHA = 0x01;
    public static final int SAVE_FLAG_MATRIX = 0x02;

    /**
     * One save level: its flags, the alpha at save time, and the Canvas save count, or -1 when the
     * matrix bit was absent.
     */
    private static class Saved {
        int flags;
        float alpha;
        int count;
    }

    private Canvas mCanvas;
    private float mAlpha = 1f;
    private int mWidth;
    private int mHeight;
    private final ArrayList<Saved> mSaved = new ArrayList<Saved>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFillPaint = new Paint();
    private final RectF mTempRect = new RectF();
    private final Matrix mTempMatrix = new Matrix();
    private final float[] mTempValues = new float[9];

    public GLCanvas() {
    }

    public GLCanvas(Canvas canvas) {
        setCanvas(canvas);
    }

    /** Starts a frame on the given canvas. */
    public void setCanvas(Canvas canvas) {
        mCanvas = canvas;
        // A frame starts fully opaque with an empty save stack; a null canvas keeps the previous
        // size.
        mAlpha = 1f;
        mSaved.clear();
        if (canvas != null) setSize(canvas.getWidth(), canvas.getHeight());
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void clearBuffer() {
        mCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
    }

    public void clearBuffer(int color) {
        // SRC replaces pixels with the colour, alpha included, ignoring the canvas alpha.
        mCanvas.drawColor(color, android.graphics.PorterDuff.Mode.SRC);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void multiplyAlpha(float alpha) {
        mAlpha *= alpha;
    }

    public void translate(float x, float y) {
        mCanvas.translate(x, y);
    }

    public void translate(float x, float y, float z) {
        // The z offset has no 2D meaning and is dropped; scale drops sz the same way.
        mCanvas.translate(x, y);
    }

    public void scale(float sx, float sy, float sz) {
        mCanvas.scale(sx, sy);
    }

    public void rotate(float angle, float x, float y, float z) {
        // Only z-axis rotation maps to 2D: positive z turns by angle, negative z by -angle, and an
        // axis such as (1, 0, 0) is ignored.
        if (angle == 0f) return;
        if (z != 0) mCanvas.rotate(z > 0 ? angle : -angle);
    }

    /**
     * Multiplies a 4x4 column-major matrix (the GL layout) into the canvas matrix; the z row and
     * column drop out, x, y and w stay.
     */
    public void multiplyMatrix(float[] m, int offset) {
        // GL element (row, col) sits at m[offset + col * 4 + row], so a translation by (10, 20)
        // has 10 at offset 12 and 20 at offset 13, which become v[2] and v[5].
        float[] v = mTempValues;
        v[0] = m[offset];
        v[1] = m[offset + 4];
        v[2] = m[offset + 12];
        v[3] = m[offset + 1];
        v[4] = m[offset + 5];
        v[5] = m[offset + 13];
        v[6] = m[offset + 3];
        v[7] = m[offset + 7];
        v[8] = m[offset + 15];
        mTempMatrix.setValues(v);
        mCanvas.concat(mTempMatrix);
    }

    public void save() {
        save(SAVE_FLAG_ALL);
    }

    public void save(int saveFlags) {
        Saved s = new Saved();
        s.flags = saveFlags;
        s.alpha = mAlpha;
        // Only the matrix bit saves the Canvas (matrix and clip); an alpha-only level records -1,
        // so restore leaves the Canvas alone.
        s.count = (saveFlags & SAVE_FLAG_MATRIX) != 0 ? mCanvas.save() : -1;
        mSaved.add(s);
    }

    public void restore() {
        // Restores must pair with saves; an extra one throws.
        if (mSaved.isEmpty()) throw new IllegalStateException();
        Saved s = mSaved.remove(mSaved.size() - 1);
        // The alpha is stored in every level but put back only for levels saved with the alpha
        // bit.
        if ((s.flags & SAVE_FLAG_ALPHA) != 0) mAlpha = s.alpha;
        if (s.count >= 0) mCanvas.restoreToCount(s.count);
    }

    public boolean clipRect(Rect rect) {
        return mCanvas.clipRect(rect);
    }

    public boolean clipRect(int left, int top, int right, int bottom) {
        return mCanvas.clipRect(left, top, right, bottom);
    }

    private int applyAlpha(int color) {
        // Scales the colour's own alpha by the clamped canvas alpha: 0x80FF0000 at 0.5 gives
        // round(128 * 0.5) = 64, so 0x40FF0000.
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, mAlpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public void fillRect(float x, float y, float width, float height, int color) {
        mFillPaint.setColor(applyAlpha(color));
        mCanvas.drawRect(x, y, x + width, y + height, mFillPaint);
    }

    public void drawColor(int color) {
        mCanvas.drawColor(applyAlpha(color));
    }

    public void drawLine(float x1, float y1, float x2, float y2, int color, float lineWidth) {
        mFillPaint.setColor(applyAlpha(color));
        mFillPaint.setStrokeWidth(lineWidth);
        mCanvas.drawLine(x1, y1, x2, y2, mFillPaint);
    }

    public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
        // Skips empty or negative sizes, which covers textures still unspecified.
        if (width <= 0 || height <= 0) return;
        mTempRect.set(x, y, x + width, y + height);
        drawBitmap(texture.getContentBitmap(), null, mTempRect);
    }

    public void drawTexture(BasicTexture texture, RectF source, RectF target) {
        if (target.width() <= 0 || target.height() <= 0) return;
        Rect src = new Rect();
        source.round(src);
        drawBitmap(texture.getContentBitmap(), src, target);
    }

    /** Draws the texture mixed with a colour: ratio 0 is the texture, 1 the colour. */
    public void drawMixed(BasicTexture texture, int toColor, float ratio, int x, int y, int w, int h) {
        // The texture is drawn at alpha times (1 - ratio), the alpha is restored, then the colour
        // is laid over at alpha times ratio: at alpha 1 and ratio 0.25, an opaque colour goes on
        // at round(255 * 0.25) = 64 over the texture at 0.75.
        float alpha = mAlpha;
        mAlpha = alpha * (1 - ratio);
        drawTexture(texture, x, y, w, h);
        mAlpha = alpha;
        if (ratio > 0) {
            mFillPaint.setColor(applyAlpha(toColor));
            mFillPaint.setAlpha(Math.round(mFillPaint.getAlpha() * ratio));
            mCanvas.drawRect(x, y, x + w, y + h, mFillPaint);
        }
    }

    private void drawBitmap(Bitmap bitmap, Rect src, RectF target) {
        // A null or recycled bitmap is skipped, as Canvas would throw on a recycled one.
        if (bitmap == null || bitmap.isRecycled()) return;
        // The clamped canvas alpha becomes the paint alpha: 0.5 gives round(127.5) = 128.
        mPaint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, mAlpha))));
        mCanvas.drawBitmap(bitmap, src, target, mPaint);
    }
}
