/*
 * Draws a collage of photos, each clipped to its own polygon cell, and turns touch gestures into
 * edits of those photos. Drawing centre-crops each bitmap into its cell, applies the photo's scale
 * and angle, and cuts a border gap either by insetting rectangular cells or by erasing a stroke in
 * an offscreen layer. Touch handling picks a mode on each gesture: one-finger pan, two-finger zoom
 * and rotate, or long-press drag to swap. Pan and zoom are checked with calculateCorners and then
 * isPhotoInBound, which share mBasicPhotoCorners and mCurrentPhotoCornerRegion, so
 * calculateCorners must run before each bound check. Double tap and a finished swap reset a
 * photo's offset, scale and angle.
 */
package com.teltario.collage.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.model.CollagePhoto;

public class GeneralController extends CollageController {
    private GestureDetector mGesture;

    private int mCanvasWidth = 0;
    private int mCanvasHeight = 0;

    /**
     * Shared by cell drawing and the selection frame; each user puts back the style, colour,
     * xfermode or path effect that later drawing relies on.
     */
    private Paint mPaint = new Paint();
    private Paint mPaintSwap = new Paint();
    private Path mPathDraw = new Path();
    private CornerPathEffect mCornerPathEffect;
    /**
     * Starts at -1 so the first drawContent call always builds mCornerPathEffect and sets the
     * stroke width.
     */
    private float mTempBorderWidth = -1;
    private PorterDuffXfermode mModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode mModeSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    // Touch
    private int mIdxMove = -1;
    /**
     * Each index is -1 when no gesture of that kind is active. mIdxSwap is the photo picked by
     * long press, and mIdxSwapped is the photo currently under the finger, which is the swap
     * target.
     */
    private int mIdxZoom = -1;
    private int mIdxSwap = -1;
    private int mIdxSwapped = -1;
    /**
     * Photo location, touch point as a fraction of the clip size, and bounds left/top, all
     * captured on the first finger down of a pan.
     */
    private PointF mPtBase = new PointF();
    private PointF mPtStart = new PointF();
    private PointF mPtBaseLeftTop = new PointF();
    private float mScaleBase = 1.0f;
    private double mDisStart = 0;
    private float mAngleBase = 0;
    private double mAngleStart = 0;
    private PointF mPtSwap = new PointF();
    private RectF mRectSwap = new RectF();

    /**
     * Nine mapped points: four corners, centre, then the midpoints of the top, right, bottom and
     * left edges.
     */
    private float[] mBasicPhotoCorners = new float[18];
    private Region mCurrentPhotoCornerRegion = new Region();
    /**
     * Last pan offset, in clip fractions, that passed the bound check; used while the finger is
     * out of bounds and cleared on finger up.
     */
    private float mLastInBoundDx;
    private float mLastInBoundDy;

    public GeneralController(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaintSwap.setAlpha(175);

        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Swapping needs at least two photos.
                if (mCollagePhotos.size() <= 1) {
                    return;
                }
                int idx = findPhotoOnActionDown(e.getX(), e.getY());
                if (idx >= 0) {
                    mIdxSwap = idx;
                    // Starting the target at the dragged photo itself makes finger up a no-op
                    // unless the finger moves onto another cell.
                    mIdxSwapped = idx;
                    mPtSwap.set(e.getX(), e.getY());
                    mIdxMove = -1;
                    ControllerListener listener = mControllerListener;
                    if (listener != null) {
                        listener.onChanged();
                    }
                }
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int idx = findPhotoOnActionDown(e.getX(), e.getY());
                if (idx >= 0) {
                    resetCollagePhoto(mCollagePhotos.get(idx));
                }
                return super.onDoubleTap(e);
            }
        });

    }

    /**
     * Builds the corner effect again only when the border width changes, draws the shrunk collage,
     * then draws the floating swap preview unscaled on top.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        float left = mClipBounds.left;
        float top = mClipBounds.top;

        float width = mClipBounds.width();
        float height = mClipBounds.height();

        if (mTempBorderWidth != mBorderWidth) {
            mTempBorderWidth = mBorderWidth;
            mCornerPathEffect = new CornerPathEffect(mBorderWidth);
            mPaint.setStrokeWidth(mBorderWidth);
        }

        // Shrinks the collage about the clip centre to leave room for the border: border 20 on a
        // 1000 x 800 clip gives 1 - 20/1000 = 0.98.
        float scale = 1f - (mBorderWidth / Math.max(width, height));
        canvas.save();
        canvas.scale(scale, scale, mClipBounds.centerX(), mClipBounds.centerY());
        drawCollagePhotos(canvas, left, top, width, height);
        canvas.restore();

        if (mIdxSwap >= 0) {
            canvas.save();
            // Clip ops that expand the clip, such as UNION, throw from API 28 on, so only older
            // versions use UNION to let the preview reach past the clip.
            if (Build.VERSION.SDK_INT >= 28) {
                canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.UNION);
            }
            CollagePhoto photo = mCollagePhotos.get(mIdxSwap);
            Bitmap bitmap = photo.getPhoto();

            // w and h are half sizes, so the preview is half the clip width wide. For a clip width
            // of 1000 and a 400 x 300 bitmap, w = 250 and h = 300 * 250 / 400 = 187.5, giving a
            // 500 x 375 rectangle centred on the finger.
            float w = width / 4f;
            float h = bitmap.getHeight() * w / bitmap.getWidth();

            mRectSwap.set(mPtSwap.x - w, (mPtSwap.y - h), (mPtSwap.x + w), (mPtSwap.y + h));
            canvas.drawBitmap(bitmap, null, mRectSwap, mPaintSwap);
            canvas.restore();
        }

    }

    /**
     * Photo polygons are fractions of the clip size, mapped to pixels with left + x * width. When
     * exporting, the cancel listener is asked before the first photo, after each photo and after
     * all photos, and any true answer stops the drawing, including the selection frame.
     */
    private void drawCollagePhotos(Canvas canvas, float left, float top, float width, float height) {

        if (mCollagePhotos == null) {
            return;
        }
        if (mIsExporting && mDrawPhotoListener != null) {
            if (mDrawPhotoListener.onDrawingAndGetIsCanceled(1, mCollagePhotos.size())) {
                return;
            }
        }

        // Records the canvas size once; calculateCorners uses it as the clip for the hit region.
        if (mCanvasWidth == 0 && mCanvasHeight == 0) {
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
        }

        int count = 0;
        for (CollagePhoto photo : mCollagePhotos) {
            Bitmap bitmap = photo.getPhoto();
            // Missing or recycled bitmaps are skipped, and they do not add to the progress count.
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            mPathDraw.reset();
            float[] vertex = photo.getPolygon();
            int vertexLength = vertex.length;
            mPathDraw.moveTo(left + vertex[0] * width, top + vertex[1] * height);
            for (int i = 2; i < vertexLength; i += 2) {
                mPathDraw.lineTo(left + vertex[i] * width, top + vertex[i + 1] * height);
            }
            mPathDraw.close();

            RectF rectF = photo.getBounds();
            PointF offset = photo.getLocation();

            // For a rectangular cell, isRect writes the rectangle into rectF and the border is
            // made by insetting half the border width on each side. Any other shape uses its
            // bounding box, and the border is erased later in a layer.
            boolean isRect = mPathDraw.isRect(rectF);
            float realWidth, realHeight;
            if (isRect) {
                rectF.inset(mBorderWidth / 2f, mBorderWidth / 2f);
                mPathDraw.reset();
                mPathDraw.addRect(rectF, Path.Direction.CW);
            } else {
                mPathDraw.computeBounds(rectF, true);
            }

            // Centre-crop scale: the larger ratio makes the bitmap fill the cell on both axes. For
            // a 300 x 200 cell and a 600 x 600 bitmap, the scale is max(0.5, 0.333) = 0.5, giving
            // 300 x 300 with the top at (200 - 300) / 2 = -50 from the cell top.
            float photoScale = Math.max(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight());
            realWidth = bitmap.getWidth() * photoScale;
            realHeight = bitmap.getHeight() * photoScale;

            // The photo's location is a pan offset in clip fractions; it is added after centring.
            float photoLeft = rectF.left + (rectF.width() - realWidth) / 2f + offset.x * width;
            float photoTop = rectF.top + (rectF.height() - realHeight) / 2f + offset.y * height;
            // The rectangle obtained from getBounds now holds the bitmap's destination before
            // scale and rotation, which the scale and rotate pivots below use.
            rectF.set(photoLeft, photoTop, photoLeft + realWidth, photoTop + realHeight);

            canvas.save();
            canvas.clipPath(mPathDraw);
            if (isRect) {
                canvas.drawColor(Color.WHITE);
                canvas.scale(photo.getScale(), photo.getScale(), rectF.centerX(), rectF.centerY());
                canvas.rotate(photo.getAngle(), rectF.centerX(), rectF.centerY());
                canvas.drawBitmap(bitmap, null, rectF, mPaint);
            } else {
                // Layer trick: fill the layer white, clear a border-width stroke along the polygon
                // with CLEAR, then draw the bitmap with SRC_IN so it shows only where white is
                // left. The canvas clip to the path still bounds the result.
                int save = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
                canvas.drawColor(Color.WHITE);
                mPaint.setXfermode(mModeClear);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mBorderWidth);
                canvas.drawPath(mPathDraw, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.scale(photo.getScale(), photo.getScale(), rectF.centerX(), rectF.centerY());
                canvas.rotate(photo.getAngle(), rectF.centerX(), rectF.centerY());

                mPaint.setXfermode(mModeSrcIn);
                canvas.drawBitmap(bitmap, null, rectF, mPaint);
                // The xfermode must be cleared here, or later frame and cell drawing would keep
                // compositing with SRC_IN.
                mPaint.setXfermode(null);
                canvas.restoreToCount(save);
            }
            canvas.restore();
            ++count;

            // Check need canceling photo's drawing
            if (mIsExporting && mDrawPhotoListener != null) {
                if (mDrawPhotoListener.onDrawingAndGetIsCanceled(count, mCollagePhotos.size()))
                    return;
            }
        }

        if (mIsExporting) {
            // Check need canceling photo's drawing
            if (mDrawPhotoListener != null) {
                if (mDrawPhotoListener.onDrawingAndGetIsCanceled(mCollagePhotos.size(),
                        mCollagePhotos.size()))
                    return;
            }
        }

        //draw selected frame
        if(mIdxSwapped >= 0) {
            mPathDraw.reset();
            float[] vertex = mCollagePhotos.get(mIdxSwapped).getPolygon();
            int vertexLength = vertex.length;
            mPathDraw.moveTo(left + vertex[0] * width, top + vertex[1] * height);
            for (int i = 2; i < vertexLength; i += 2) {
                mPathDraw.lineTo(left + vertex[i] * width, top + vertex[i + 1] * height);
            }
            mPathDraw.close();
            mPaint.setStyle(Paint.Style.STROKE);
            // After drawing, the paint colour and path effect are put back because the cell
            // drawing uses the same paint.
            mPaint.setStrokeWidth(mBorderWidth * 0.7f);
            mPaint.setColor(sSelectedBorderColor);
            mPaint.setPathEffect(mCornerPathEffect);
            canvas.drawPath(mPathDraw, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setColor(Color.BLACK);

        }
    }

    /**
     * Builds the hit quadrilateral of the photo as displayed. The bounds rectangle is inset by 150
     * / scale so that after scaling the margin is 150 px: at scale 2 the inset is 75, which
     * becomes 150 on screen. The nine points are mapped by the same scale and rotation the draw
     * uses. Only the four corners form the region, which is clipped to the recorded canvas size.
     * The rect passed in is inset in place.
     */
    private void calculateCorners(RectF rect, CollagePhoto photo) {
        Matrix matrix = new Matrix();
        matrix.postScale(photo.getScale(), photo.getScale(), rect.centerX(), rect.centerY());
        matrix.postRotate(photo.getAngle(), rect.centerX(), rect.centerY());
        final float[] mPhotoCorners = new float[18];
        rect.inset(150 / photo.getScale(), 150 / photo.getScale());
        mPhotoCorners[0] = rect.left;
        mPhotoCorners[1] = rect.top;
        mPhotoCorners[2] = rect.right;
        mPhotoCorners[3] = rect.top;
        mPhotoCorners[4] = rect.right;
        mPhotoCorners[5] = rect.bottom;
        mPhotoCorners[6] = rect.left;
        mPhotoCorners[7] = rect.bottom;
        mPhotoCorners[8] = rect.centerX();
        mPhotoCorners[9] = rect.centerY();
        mPhotoCorners[10] = rect.centerX();
        mPhotoCorners[11] = rect.top;
        mPhotoCorners[12] = rect.right;
        mPhotoCorners[13] = rect.centerY();
        mPhotoCorners[14] = rect.centerX();
        mPhotoCorners[15] = rect.bottom;
        mPhotoCorners[16] = rect.left;
        mPhotoCorners[17] = rect.centerY();

        matrix.mapPoints(mBasicPhotoCorners, mPhotoCorners);

        Path path = new Path();
        path.reset();
        path.moveTo(mBasicPhotoCorners[0], mBasicPhotoCorners[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(mBasicPhotoCorners[i], mBasicPhotoCorners[i + 1]);
        }
        path.close();
        mCurrentPhotoCornerRegion.setPath(path, new Region(0, 0, mCanvasWidth, mCanvasHeight));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event first; when it reports the event handled, the
        // switch below is skipped.
        if (mGesture.onTouchEvent(event)) {
            if (mTouchingListener != null) {
                mTouchingListener.onTouching(true);
            }
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // One finger starts a pan only if it lands on a photo; the return also skips the
                // gesture state below.
                if (event.getPointerCount() == 1) {
                    mIdxMove = findPhotoOnActionDown(event.getX(), event.getY());
                    if (mIdxMove >= 0) {
                        PointF p = mCollagePhotos.get(mIdxMove).getLocation();
                        mPtBase.set(p.x, p.y);
                        mPtStart.set(event.getX() / mClipBounds.width(), event.getY() / mClipBounds.height());
                        mPtBaseLeftTop.set(mCollagePhotos.get(mIdxMove).getBounds().left,
                                mCollagePhotos.get(mIdxMove).getBounds().top);
                        if (mTouchingListener != null) {
                            mTouchingListener.onTouching(true);
                        }
                        return true;
                    }
                } else if (event.getPointerCount() == 2) {
                    // A second finger ends any pan. The zoom target is the photo under the first
                    // pointer, and the pinch distance, photo scale, finger angle and photo angle
                    // are stored as the baseline.
                    mIdxMove = -1;
                    mIdxZoom = findPhotoOnActionDown(event.getX(0), event.getY(0));
                    if (mIdxZoom >= 0) {
                        mDisStart = calDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        mScaleBase = mCollagePhotos.get(mIdxZoom).getScale();
                        mAngleStart = Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1));
                        mAngleBase = mCollagePhotos.get(mIdxZoom).getAngle();
                        if (mTouchingListener != null) {
                            mTouchingListener.onTouching(true);
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mCollagePhotos.size() > 0) {
                    // A swap exchanges the two photos' cell polygons, then resets both photos'
                    // transforms, because their old offsets, scales and angles were fitted to the
                    // old cells.
                    if (mIdxSwap >= 0 && mIdxSwapped >= 0 && mIdxSwap != mIdxSwapped) {
                        float[] vertex = mCollagePhotos.get(mIdxSwap).getPolygon();
                        mCollagePhotos.get(mIdxSwap).setPolygon(mCollagePhotos.get(mIdxSwapped).getPolygon());
                        mCollagePhotos.get(mIdxSwapped).setPolygon(vertex);
                        resetCollagePhoto(mCollagePhotos.get(mIdxSwap));
                        resetCollagePhoto(mCollagePhotos.get(mIdxSwapped));
                    }
                }
                // Every gesture mode ends on finger up or cancel.
                mIdxMove = mIdxZoom = mIdxSwap = mIdxSwapped = -1;
                mLastInBoundDx = mLastInBoundDy = 0;
                if (mTouchingListener != null) {
                    mTouchingListener.onTouching(false);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mIdxMove >= 0) {
                    // single finger panning
                    float disx = event.getX() / mClipBounds.width() - mPtStart.x;
                    float disy = event.getY() / mClipBounds.height() - mPtStart.y;
                    // The bounds are moved only long enough to compute the corner region for the
                    // test, and are moved back below, because drawing rebuilds them from the
                    // location.
                    mCollagePhotos.get(mIdxMove).getBounds().offsetTo(mPtBaseLeftTop.x + disx * mClipBounds.width(), mPtBaseLeftTop.y + disy * mClipBounds.height());
                    calculateCorners(mCollagePhotos.get(mIdxMove).getBounds(), mCollagePhotos.get(mIdxMove));

                    if (isPhotoInBound(mIdxMove)) {
                        mCollagePhotos.get(mIdxMove).getLocation().set(mPtBase.x + disx, mPtBase.y + disy);
                        mLastInBoundDx = disx;
                        mLastInBoundDy = disy;
                    } else {
                        // Out of bounds, the photo stays at the last accepted offset instead of
                        // following the finger.
                        mCollagePhotos.get(mIdxMove).getLocation().set(mPtBase.x + mLastInBoundDx, mPtBase.y + mLastInBoundDy);
                    }

                    mCollagePhotos.get(mIdxMove).getBounds().offsetTo(mPtBaseLeftTop.x, mPtBaseLeftTop.y);
                    return true;
                } else if (mIdxSwap >= 0) {
                    // grab and swap image
                    int idx = findPhotoOnActionDown(event.getX(), event.getY());
                    if (idx >= 0) {
                        mIdxSwapped = idx;
                    }
                    mPtSwap.set(event.getX(), event.getY());
                    return true;
                } else if (mIdxZoom >= 0) {
                    // two finger zoom and rotate
                    if (event.getPointerCount() != 2)
                        break;
                    // The old values are kept so a change that fails the bound check can be
                    // undone.
                    float scale = mCollagePhotos.get(mIdxZoom).getScale();
                    float angle = mCollagePhotos.get(mIdxZoom).getAngle();
                    double disTmp = calDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Scale follows the pinch ratio from the baseline: base 1.2, start distance
                    // 100, now 150 gives 1.2 * 150 / 100 = 1.8.
                    mCollagePhotos.get(mIdxZoom).setScale((float) (mScaleBase * disTmp / mDisStart));

                    double angleTmp = Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1));
                    // The change in finger angle, converted from radians, is added to the base
                    // angle; a turn of pi/2 adds 90 degrees.
                    mCollagePhotos.get(mIdxZoom).setAngle((float) (mAngleBase +
                            (angleTmp - mAngleStart) * 180 / Math.PI));

                    calculateCorners(mCollagePhotos.get(mIdxZoom).getBounds(), mCollagePhotos.get(mIdxZoom));

                    if (!isPhotoInBound(mIdxZoom)) {
                        mCollagePhotos.get(mIdxZoom).setScale(scale);
                        mCollagePhotos.get(mIdxZoom).setAngle(angle);
                    }

                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * A move is accepted if any of the nine mapped photo points lies inside the photo's cell
     * polygon, or if any cell vertex or the clip centre lies inside the inset photo quadrilateral.
     * The region test truncates coordinates to whole pixels.
     */
    private boolean isPhotoInBound(int index) {
        for (int i = 0; i < mBasicPhotoCorners.length; i += 2) {
            if (mCollagePhotos.get(index).contains((mBasicPhotoCorners[i] - mClipBounds.left) / mClipBounds.width(),
                    (mBasicPhotoCorners[i + 1] - mClipBounds.top) / mClipBounds.height())) {
                return true;
            }
        }
        float left = mClipBounds.left;
        float top = mClipBounds.top;
        float width = mClipBounds.width();
        float height = mClipBounds.height();
        float[] photoPolygon = mCollagePhotos.get(index).getPolygon();
        // Add the center of the clip bounds to the polygon points
        float[] photoPoints = new float[photoPolygon.length + 2];
        for (int j = 0; j < photoPoints.length - 2; j += 2) {
            photoPoints[j] = left + photoPolygon[j] * width;
            photoPoints[j + 1] = top + photoPolygon[j + 1] * height;
        }
        photoPoints[photoPoints.length - 2] = left + width / 2f;
        photoPoints[photoPoints.length - 1] = top + height / 2f;

        for (int i = 0; i < photoPoints.length; i += 2) {
            if (mCurrentPhotoCornerRegion.contains((int) photoPoints[i], (int) photoPoints[i + 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a touch to clip fractions and returns the first photo in list order whose polygon
     * contains it, or -1. For a clip at left 50 with width 1000, a touch at x = 550 gives 0.5.
     */
    private int findPhotoOnActionDown(final float touchx, final float touchy) {
        float x = (touchx - mClipBounds.left) / mClipBounds.width();
        float y = (touchy - mClipBounds.top) / mClipBounds.height();

        int idx = 0;
        for (CollagePhoto photo : mCollagePhotos) {
            if (photo.contains(x, y)) {
                return idx;
            }
            ++idx;
        }

        return -1;
    }

    private double calDistance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Clears the pan offset, scale and angle, so the photo is drawn centre-cropped in its cell
     * again.
     */
    private void resetCollagePhoto(CollagePhoto p) {
        p.getLocation().set(0, 0);
        p.setScale(1);
        p.setAngle(0);
    }
}
