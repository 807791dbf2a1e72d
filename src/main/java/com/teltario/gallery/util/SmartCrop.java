/*
 * Picks a sub-rectangle of a photo that has the screen's aspect ratio and keeps the detected faces
 * inside a required region. cropToFitScreenRatio stores the photo rect and the bounding box of the
 * faces in fields, and getCropRect then chooses a strategy by comparing height-to-width ratios.
 * Each strategy steps through candidate rects and returns the first one that lies inside the photo
 * and whose region contains the faces, or returns null. The screen size and the region rule are
 * fixed in the constructor.
 */
package com.teltario.gallery.util;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class SmartCrop {
    private static final String TAG = SmartCrop.class.getSimpleName();
    private final float mClockWidgetBaseline;
    /**
     * Fractions of the screen width and height placed left/right of and above/below the face
     * center in cropLandscapeToPortrait. Each pair sums to 1, so the rect keeps the screen's
     * proportions.
     */
    private float mFaceLeftWeight = 0.6f;
    private float mFaceRightWeight = 0.4f;
    private float mFaceTopWeight = 0.3f;
    private float mFaceBottomWeight = 0.7f;
    private float mFaceWidthProportion = 0.72f;
    private float mFaceHeightProportion = 0.48f;
    private float mScreenWidth;
    private float mScreenHeight;
    /**
     * In cropLandscapeToPortrait, moves the face center lower in the rect by 144 times drift;
     * total height is unchanged because top gains what bottom loses.
     */
    private float mSensorHousingPadding = 144f;
    private boolean mIsUpperLeftCornerClockWidget;
    private RectF mPhotoRect;
    private RectF mFaceRect;

    /**
     * Orders the real screen size as portrait, so width is the shorter side in either orientation.
     * When the device check is false, the face region starts bottom/baseline below the crop's top,
     * so a larger baseline (3.65 from SDK Q onward, else 2.15) leaves more of the crop open to
     * faces.
     */
    public SmartCrop() {
        Point size = EPhotoUtils.getScreenRealSize();
        if (size.x > size.y) {
            mScreenWidth = size.y;
            mScreenHeight = size.x;
        } else {
            mScreenWidth = size.x;
            mScreenHeight = size.y;
        }
        mIsUpperLeftCornerClockWidget = EPhotoUtils.isZenUIRog();
        if (mIsUpperLeftCornerClockWidget) {
            mClockWidgetBaseline = 1f;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mClockWidgetBaseline = 3.65f;
            } else {
                mClockWidgetBaseline = 2.15f;
            }
        }
    }

    public RectF cropToFitScreenRatio(RectF photoRect, ArrayList<RectF> faceRectArray) {
        mPhotoRect = photoRect;
        mFaceRect = getSurroundedCompactRect(faceRectArray);
        return getCropRect();
    }

    private RectF getCropRect() {
        float width = mPhotoRect.width();
        float height = mPhotoRect.height();
        // Both ratios are height over width, rounded to four decimals so that nearly equal ratios
        // compare equal; a 1080×2340 screen gives 2.1667.
        float screenRatio = Math.round(mScreenHeight / mScreenWidth * 10000) / 10000f;
        float photoRatio = Math.round(height / width * 10000) / 10000f;
        // A landscape photo first tries a full-height, screen-shaped column. If no column fits the
        // faces, it falls back to a rect grown around the faces, and that result can still be
        // null.
        if (photoRatio < 1) {      // landscape
            RectF rect = cropLandscapeVertically(screenRatio, width, height);
            if (rect == null) {
                rect = cropLandscapeToPortrait();
            }
            return rect;
        } else if (screenRatio > photoRatio) { // crop vertically
            return cropPortraitVertically(screenRatio, width, height);
        } else if (screenRatio < photoRatio) { // crop horizontally
            return cropPortraitHorizontally(screenRatio, width, height);
        }
        // no need to crop. it keeps the same aspect ratio
        return mPhotoRect;
    }

    /**
     * Keeps the full width and slides a window of height width × ratio down from the top. Example:
     * 1000×3000 at ratio 2.1667 gives a target of 2166.7, a margin of 833.3 and a step of
     * max(41.7, 40) = 41.7, so about 20 tops below the margin are tried.
     */
    private RectF cropPortraitHorizontally(float screenRatio, float width, float height) {
        float targetHeight = width * screenRatio;
        float absoluteFaceWidth = width * mFaceWidthProportion;
        float absoluteFaceHeight = targetHeight * mFaceHeightProportion;
        float totalMargin = height - targetHeight;
        float divide = (totalMargin / 20);
        divide = (divide > 40) ? divide : 40; //minimum divide to 40
        Log.d(TAG, "screen ratio = " + screenRatio + ", photo width = " + width + ", height = "
                + height + ", target height = " + targetHeight);

        for (float top = 0; top < totalMargin; top += divide) {
            RectF rect = new RectF(0 + 0, top + 0, width, targetHeight + top);
            if (mPhotoRect.contains(rect)) {
                if (isFaceFocused(rect, rect.width() * mFaceWidthProportion, rect.top + rect.height() * mFaceHeightProportion,
                        absoluteFaceWidth, absoluteFaceHeight)) {
                    Log.d(TAG, "crop horizontally, portion = " + (1 + (top / totalMargin)));
                    return rect;
                }
            }
        }
        Log.w(TAG, "horizontally crop: can't crop");
        return null;
    }

    /**
     * Keeps the full height, makes the width height / ratio, starts with the window centered on
     * the faces (left clamped at 0), and moves it left in steps of max(left/20, 40) until left
     * reaches 0. Example: height 2000, ratio 2.0 and face center x 1500 give width 1000, a first
     * left of 1000 and steps of 50; contains rejects any window whose right edge passes the photo.
     */
    private RectF cropPortraitVertically(float screenRatio, float width, float height) {
        float targetWidth = height / screenRatio;
        float absoluteFaceWidth = targetWidth * mFaceWidthProportion;
        float absoluteFaceHeight = height * mFaceHeightProportion;
        Log.d(TAG, "screen ratio = " + screenRatio + ", photo width = " + width + ", height = "
                + height + ", target width = " + targetWidth);

        // center
        float left = ((mFaceRect.centerX() - (targetWidth / 2)) > 0) ?
                (mFaceRect.centerX() - (targetWidth / 2)) : 0;
        float right = left + targetWidth;
        float divide = (left / 20);
        divide = (divide > 40) ? divide : 40; //minimum divide to 40
        Log.d(TAG, "left margin = " + left + ", right margin = " + right + ", divide = " + divide);

        for (float leftMargin = 0; leftMargin <= left; leftMargin += divide) {
            RectF rect = new RectF(left - leftMargin, 0, right - leftMargin,
                    height);
            if (mPhotoRect.contains(rect)) {
                if (isFaceFocused(rect, rect.left +
                        rect.width() * mFaceWidthProportion, rect.height() * mFaceHeightProportion,
                        absoluteFaceWidth, absoluteFaceHeight)) {
                    Log.d(TAG, "crop vertically, portion = " + (1 + (leftMargin / left)));
                    return rect;
                }
            }
        }
        Log.w(TAG, "vertically crop: can't crop");
        return null;
    }

    private RectF cropLandscapeVertically(float screenRatio, float width, float height) {
        return cropPortraitVertically(screenRatio, width, height);
    }

    /**
     * Crop landscape photo as portrait
     *
     * Builds a portrait rectangle around the center of the faces and enlarges
     * it step by step until it lies inside the photo and leaves enough space
     * for the faces.
     */
    public RectF cropLandscapeToPortrait() {
        float centerX = mFaceRect.centerX();
        float centerY = mFaceRect.centerY();
        float left = mScreenWidth * mFaceLeftWeight;
        float right = mScreenWidth * mFaceRightWeight;
        float top = mScreenHeight * mFaceTopWeight + mSensorHousingPadding;
        float bottom = mScreenHeight * mFaceBottomWeight - mSensorHousingPadding;
        float absoluteFaceWidth = mScreenWidth * mFaceWidthProportion;
        float absoluteFaceHeight = mScreenHeight * mFaceHeightProportion;

        // drift grows from 1.0 to about 9.9 in steps of 0.1, about 90 tries, and the rect measures
        // screen width × drift by screen height × drift. Example for 1080×2340 at drift 1: left
        // 648, right 432, top 846, bottom 1494.
        for (float drift = 1.0f; drift < 10.0f; drift += 0.1f) {
            RectF rect = new RectF(centerX - (left * drift), centerY - (top * drift),
                    centerX + (right * drift), centerY + (bottom * drift));
            if (mPhotoRect.contains(rect)) {
                if (keepSpaceForFace(rect, centerX, centerY, absoluteFaceWidth, absoluteFaceHeight, drift)) {
                    Log.d(TAG, "cropLandscapeToPortrait: ratio " + drift);
                    return rect;
                }
            }
        }

        return null;
    }

    /**
     * In face-box mode, the box is the screen-based face size scaled by the same drift; otherwise
     * it is the lower part of the crop from top + bottom/baseline down, as in isFaceFocused.
     */
    private boolean keepSpaceForFace(RectF rect, float centerX, float centerY, float width, float height, float ratio) {
        return croppingScore(rect, mIsUpperLeftCornerClockWidget ?
                        new RectF(centerX - (width * ratio / 2.0f), centerY - (height * ratio / 2.0f),
                                centerX + (width * ratio / 2.0f), centerY + (height * ratio / 2.0f))
                        : new RectF(rect.left, ((rect.bottom / mClockWidgetBaseline) + rect.top),
                                rect.right, rect.bottom),
                        mFaceRect) != -1.0;
    }

    private boolean isFaceFocused(RectF rect, float centerX, float centerY, float width, float height) {
        return croppingScore(rect, mIsUpperLeftCornerClockWidget ?
                        new RectF(centerX - (width / 2.0f), centerY - (height / 2.0f),
                                centerX + (width / 2.0f), centerY + (height / 2.0f))
                : new RectF(rect.left, ((rect.bottom / mClockWidgetBaseline) + rect.top), rect.right, rect.bottom)
                , mFaceRect) != -1.0;
    }

    /**
     * Scoring call.
     *
     * Sums the squared distances between the edges of the target rect
     * (clipped to the limit rect) and the face rect, divided by the squared
     * height of the target rect. Smaller score represents better result;
     * -1 means the face does not fit into the target rect.
     */
    private double croppingScore(RectF limitRect, RectF targetRect, RectF face) {
        double sample = -1.0;

        // intersect changes targetRect in place; each caller builds a new one for every call.
        // Callers only compare the result with -1, so the first candidate that contains the faces
        // wins.
        targetRect.intersect(limitRect);
        if (!targetRect.contains(face)) {
            return sample;
        }

        float left = (targetRect.left - face.left)
                * (targetRect.left - face.left);
        float top = (targetRect.top - face.top)
                * (targetRect.top - face.top);
        float right = (targetRect.right - face.right)
                * (targetRect.right - face.right);
        float bottom = (targetRect.bottom - face.bottom)
                * (targetRect.bottom - face.bottom);

        float weight = (targetRect.bottom - targetRect.top)
                * (targetRect.bottom - targetRect.top);

        return (left + top + right + bottom) / weight;
    }

    /**
     * Bounding box of all face rects, seeded with the photo's width and height as the minimums and
     * 0 as the maximums. An empty list returns the inverted rect (width, height, 0, 0), whose
     * center is the photo's center.
     */
    private RectF getSurroundedCompactRect(ArrayList<RectF> rectArray) {
        float left = mPhotoRect.width();
        float top = mPhotoRect.height();
        float right = 0;
        float bottom = 0;

        for (RectF rect : rectArray) {
            if (rect.left < left) {
                left = rect.left;
            }
            if (rect.top < top) {
                top = rect.top;
            }
            if (rect.right > right) {
                right = rect.right;
            }
            if (rect.bottom > bottom) {
                bottom = rect.bottom;
            }
        }

        return new RectF(left, top, right, bottom);
    }
}
