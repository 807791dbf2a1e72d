/*
 * Draws photos as tilted prints with white frames scattered over the canvas, and lets the user
 * drag one with one finger or scale and rotate it with two. Each photo's location is a fraction of
 * the clip bounds, its scale is relative to the canvas size and its angle is in degrees.
 * drawContent turns these into canvas transforms and stores each frame's local bounds, which
 * findPhotoOnActionDown reuses for hit tests. Touches reorder the shared list so the touched photo
 * draws last, on top.
 */
package com.teltario.collage.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.model.CollagePhoto;
import com.teltario.gallery.R;

public class FreeController extends CollageController {
    /**
     * Photos per row for 1 to 9 photos, indexed by count minus one; {2,1,2} places five photos in
     * rows of two, one and two.
     */
    private static final int[][] sLocation =
            {{1}, {1, 1}, {1, 2}, {2, 2}, {2, 1, 2}, {2, 2, 2}, {2, 3, 2}, {3, 2, 3}, {3, 3, 3}};
    /**
     * Starting tilts in degrees, cycled by photo index.
     */
    private static final float[] sAngle = {5, -5, -10, 10};
    private Paint mPaint = new Paint();
    private Paint mPaintShadow = new Paint();
    private float mScaleRoot = 1.0f;
    private PointF mPtBase = new PointF();
    private PointF mPtStart = new PointF();
    private float mScaleBase = 1.0f;
    private float mDisStart = 0;
    private float mAngleBase = 0;
    private float mAngleStart = 0;
    private int mIdxMove = -1;
    private int mIdxZoom = -1;
    private Matrix mFindMatrix = new Matrix();

    public FreeController(Context context) {
        super(context);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setShadowLayer(context.getResources().getDimension(R.dimen.clg_collage_shadow_size),
                0, 0, context.getResources().getColor(R.color.clg_collage_shadow_color));
    }

    @Override
    protected void drawContent(Canvas canvas) {
        float offsetX = mClipBounds.left;
        float offsetY = mClipBounds.top;
        float width = mClipBounds.width();
        float height = mClipBounds.height();
        // Canvas scale against a 2048-pixel reference on the longer side; a 1080x1920 canvas gives
        // 0.9375.
        mScaleRoot = Math.max(width, height) / 2048;
        // Runs every frame but only assigns positions while every photo is still at (0,0).
        initLocation();

        mPaint.setStyle(Paint.Style.FILL);
        if (mIsExporting) {
            if (mDrawPhotoListener != null) {
                // Progress starts at 1 before any photo is drawn; a true return cancels the rest
                // of the drawing.
                if (mDrawPhotoListener.onDrawingAndGetIsCanceled(1, mCollagePhotos.size())) {
                    return;
                }
            }
        }
        int idx = 0;
        for (final CollagePhoto collagePhoto : mCollagePhotos) {
            PointF location = collagePhoto.getLocation();
            Bitmap photo = collagePhoto.getPhoto();
            if (photo == null || photo.isRecycled()) {
                continue;
            }
            // Normalises the bitmap's longer side to 1024, so the drawn size ignores bitmap
            // resolution: at scale 0.5 and root 0.9375 the longer side comes out as 1024 × 0.5 ×
            // 0.9375 = 480 pixels, whatever the bitmap's pixel count.
            float scaleImg = Math.max(photo.getWidth(), photo.getHeight()) / 1024f;
            float scale = collagePhoto.getScale() * mScaleRoot / scaleImg;
            float w2 = photo.getWidth() / 2f;
            float h2 = photo.getHeight() / 2f;

            canvas.save();
            float centerX = location.x * width + offsetX;
            float centerY = location.y * height + offsetY;
            // Rotation and scaling are about the photo centre, then the translate moves the origin
            // there, so the bitmap is drawn centred on (0,0) in its own unscaled pixels.
            canvas.rotate(collagePhoto.getAngle(), centerX, centerY);
            canvas.scale(scale, scale, centerX, centerY);
            canvas.translate(centerX, centerY);

            // Bounds are in those local pixels. The shadow uses the border size and the white
            // frame uses one pixel more, and that larger rectangle stays in getBounds for hit
            // tests and the selection outline.
            collagePhoto.getBounds().set(-w2 - mBorderWidth, -h2 - mBorderWidth,
                    w2 + mBorderWidth, h2 + mBorderWidth);
            canvas.drawRect(collagePhoto.getBounds(), mPaintShadow);

            mPaint.setColor(Color.WHITE);
            collagePhoto.getBounds().set(-w2 - mBorderWidth - 1, -h2 - mBorderWidth - 1,
                    w2 + mBorderWidth + 1, h2 + mBorderWidth + 1);
            canvas.drawRect(collagePhoto.getBounds(), mPaint);
            canvas.drawBitmap(photo, null, new RectF(-w2, -h2, w2, h2), null);
            if (!mIsExporting && (idx == mIdxMove || idx == mIdxZoom)) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(sSelectedBorderColor);
                // Divides by scale so the outline is 5 screen pixels wide after the canvas scale.
                mPaint.setStrokeWidth(5f / scale);
                canvas.drawRect(collagePhoto.getBounds(), mPaint);
            }
            canvas.restore();
            idx++;
            if (mIsExporting) {
                if (mDrawPhotoListener != null) {
                    if (mDrawPhotoListener.onDrawingAndGetIsCanceled(idx, mCollagePhotos.size())) {
                        return;
                    }
                }
            }
        }
        if (mIsExporting) {
            if (mDrawPhotoListener != null) {
                // Final report with current equal to the total; its return value is not used.
                mDrawPhotoListener.onDrawingAndGetIsCanceled(mCollagePhotos.size(), mCollagePhotos.size());
            }
        }
    }

    private void initLocation() {
        if (mCollagePhotos.size() == 0) {
            return;
        }
        for (final CollagePhoto collagePhoto : mCollagePhotos) {
            if (collagePhoto.getLocation().x != 0 || collagePhoto.getLocation().y != 0) {
                return;
            }
        }

        int nPhoto = mCollagePhotos.size();
        // Rows split the height equally and each row splits the width equally, with photos at cell
        // centres. Five photos go to (0.25,1/6) and (0.75,1/6), then (0.5,0.5) at scale 0.75, then
        // (0.25,5/6) and (0.75,5/6), with tilts 5, -5, -10, 10, 5.
        int[] location = sLocation[nPhoto - 1];
        int idx = 0;
        float height = 1f / location.length;
        for (int i = 0; i < location.length; i++) {
            float width = 1f / location[i];
            for (int j = 0; j < location[i]; j++) {
                CollagePhoto collagePhoto = mCollagePhotos.get(idx);
                collagePhoto.getLocation().set(width * (j + 0.5f), height * (i + 0.5f));
                collagePhoto.setScale(isLarge(nPhoto, idx) ? 0.75f : 0.5f);
                collagePhoto.setAngle(sAngle[idx % sAngle.length]);

                idx++;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 1) {
                    mIdxMove = findPhotoOnActionDown(event.getX(), event.getY());
                    if (mIdxMove >= 0) {
                        // Moves the touched photo to the end of the list so it draws on top and
                        // wins later hit tests. add appends a second reference and remove drops
                        // the original, so tapping index 0 of three turns [A,B,C] into [B,C,A]
                        // with mIdxMove 2.
                        int last = mCollagePhotos.size() - 1;
                        if (mIdxMove != last) {
                            mCollagePhotos.add(mCollagePhotos.get(mIdxMove));
                            mCollagePhotos.remove(mIdxMove);
                            mIdxMove = last;
                        }
                        // The drag starts from the photo's location and the finger's screen point;
                        // each move is measured from these.
                        mPtBase.set(mCollagePhotos.get(mIdxMove).getLocation());
                        mPtStart.set(event.getX(), event.getY());
                        if (mTouchingListener != null) {
                            mTouchingListener.onTouching(true);
                        }
                        consumed = true;
                    }
                } else if (event.getPointerCount() == 2) {
                    // A second finger ends any drag and picks the photo under the first pointer
                    // for the pinch.
                    mIdxMove = -1;
                    mIdxZoom = findPhotoOnActionDown(event.getX(0), event.getY(0));
                    if (mIdxZoom >= 0) {
                        int last = mCollagePhotos.size() - 1;
                        if (mIdxZoom != last) {
                            mCollagePhotos.add(mCollagePhotos.get(mIdxZoom));
                            mCollagePhotos.remove(mIdxZoom);
                            mIdxZoom = last;
                        }
                        mScaleBase = mCollagePhotos.get(mIdxZoom).getScale();
                        // Finger distance and the angle of the line from pointer 0 to pointer 1
                        // are the references for later moves.
                        mDisStart = calDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        mAngleBase = mCollagePhotos.get(mIdxZoom).getAngle();
                        mAngleStart = (float) Math.atan2(event.getY(1) - event.getY(0),
                                event.getX(1) - event.getX(0));
                        if (mTouchingListener != null) {
                            mTouchingListener.onTouching(true);
                        }
                        consumed = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIdxMove >= 0) {
                    // The screen delta becomes a fraction of the clip bounds; 108 pixels across a
                    // 1080-wide canvas adds 0.1 to x.
                    float dx = (event.getX() - mPtStart.x) / mClipBounds.width();
                    float dy = (event.getY() - mPtStart.y) / mClipBounds.height();
                    mCollagePhotos.get(mIdxMove).getLocation().set(mPtBase.x + dx, mPtBase.y + dy);
                    consumed = true;
                } else if (mIdxZoom >= 0 && event.getPointerCount() == 2) {
                    float dis = calDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Scale follows the ratio of finger spacing to the starting spacing; the angle
                    // change is converted from radians to degrees and added to the starting angle.
                    float scale = dis / mDisStart;
                    mCollagePhotos.get(mIdxZoom).setScale(mScaleBase * scale);
                    float angle = (float) (Math.atan2(event.getY(1) - event.getY(0),
                            event.getX(1) - event.getX(0)) - mAngleStart);
                    angle = (float) (angle * 180f / Math.PI);
                    mCollagePhotos.get(mIdxZoom).setAngle(mAngleBase + angle);
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears both gestures and consumes the event.
                mIdxMove = -1;
                mIdxZoom = -1;
                if (mTouchingListener != null) {
                    mTouchingListener.onTouching(false);
                }
                consumed = true;
        }
        return consumed;
    }

    private int findPhotoOnActionDown(float x, float y) {
        // Searches from the end so the topmost drawn photo wins. It uses the bounds stored by the
        // last draw, so it needs a prior drawContent.
        for (int i = mCollagePhotos.size() - 1; i >= 0; i--) {
            CollagePhoto collagePhoto = mCollagePhotos.get(i);
            Bitmap photo = collagePhoto.getPhoto();
            if (photo == null || photo.isRecycled()) {
                continue;
            }
            float scaleImg = Math.max(collagePhoto.getPhoto().getWidth(), collagePhoto.getPhoto().getHeight()) / 1024f;
            float scale = collagePhoto.getScale() * mScaleRoot / scaleImg;
            float centerX = collagePhoto.getLocation().x * mClipBounds.width() + mClipBounds.left;
            float centerY = collagePhoto.getLocation().y * mClipBounds.height() + mClipBounds.top;
            mFindMatrix.reset();
            mFindMatrix.postRotate(collagePhoto.getAngle(), centerX, centerY);
            mFindMatrix.postScale(scale, scale, centerX, centerY);
            // The inverse of the centre-based rotation and scale maps the touch into unrotated,
            // unscaled space that is still offset by the centre, so the local bounds are offset by
            // the centre before the test.
            mFindMatrix.invert(mFindMatrix);

            float[] pt = new float[2];
            mFindMatrix.mapPoints(pt, new float[]{x, y});
            RectF bounds = new RectF(collagePhoto.getBounds());
            bounds.offset(centerX, centerY);
            if (bounds.contains(pt[0], pt[1])) {
                return i;
            }
        }
        return -1;
    }

    private float calDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private boolean isLarge(int nPhoto, int idx) {
        // Large photos get scale 0.75: the single one, the first of three and the middle of five.
        return nPhoto == 1 || (nPhoto == 3 && idx == 0) || (nPhoto == 5 && idx == 2);
    }
}
