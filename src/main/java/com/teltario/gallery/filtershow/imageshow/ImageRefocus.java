/*
 * Shows the image in the refocus editor and turns a tap into a new refocus point. A touch that
 * ends within 10 pixels of where it began, while the original is not being shown, is mapped from
 * screen to original-image coordinates. If that point lands inside the image, it is stored on the
 * attached FilterRefocusRepresentation, a new-look animation starts and the editor commits. While
 * that animation runs, onDraw paints an icon at the refocus point, sized and faded by the
 * animation's icon scale. Both setters must be called before the first tap, since that path uses
 * their values without a null check.
 */
package com.teltario.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;

import com.teltario.gallery.R;
import com.teltario.gallery.filtershow.editors.EditorRefocus;
import com.teltario.gallery.filtershow.filters.FilterRefocusRepresentation;

public class ImageRefocus extends ImageShow {
    private static final String TAG = ImageRefocus.class.getSimpleName();
    private EditorRefocus mEditorRefocus;
    private FilterRefocusRepresentation mFRep;
    private Context mContext;
    /**
     * Position of the last ACTION_DOWN, compared with the latest point on ACTION_UP to tell a tap
     * from a drag.
     */
    private Point mTouchDown = new Point();
    /**
     * Latest touch position, rewritten on every event; it stays at (-1, -1) until the first touch.
     */
    private Point mTouchPoint = new Point(-1, -1);
    private Drawable mRefocusIcon;
    /**
     * Full icon edge length in pixels; onDraw uses half of it, times the animation scale, as the
     * icon's half-width.
     */
    private int kRefocusIconSize;


    public ImageRefocus(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mRefocusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.refocus_ic, null);
        kRefocusIconSize = context.getResources().getDimensionPixelSize(R.dimen.refocus_icon_size);
    }

    public void setEditor(EditorRefocus editor) {
        mEditorRefocus = editor;
    }

    public void setFilterRefocusRepresentation(FilterRefocusRepresentation frep) {
        mFRep = frep;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        mTouchPoint.x = Math.round(event.getX());
        mTouchPoint.y = Math.round(event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            mTouchDown.x = Math.round(event.getX());
            mTouchDown.y = Math.round(event.getY());
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only a tap counts: a drag beyond the distance limit, or a touch while the original
            // is shown, leaves the refocus point unchanged.
            if (!isScreenTranslate(mTouchPoint, mTouchDown) && !isTouchShowOriginal()) {
                mFRep.showToast(mContext);
                // p: the display coordinates, mapped to image coordinates below
                float[] p = new float[]{event.getX(), event.getY()};
                Matrix imageToScreenMatrix = new Matrix();
                imageToScreenMatrix.reset();

                // The inverse of originalImageToScreen maps screen to original-image coordinates,
                // despite the variable name; if it cannot be inverted, the tap is dropped and the
                // view is not invalidated.
                if (!MasterImage.getImage().originalImageToScreen().invert(imageToScreenMatrix)) {
                    Log.w(TAG, "could not invert display matrix");
                    return true;
                }

                imageToScreenMatrix.mapPoints(p);
                boolean containsPoint = MasterImage.getImage().getOriginalBounds().contains(
                        Math.round(p[0]), Math.round(p[1]));
                if (containsPoint) {
                    mFRep.setRefocusPoint(new PointF(p[0], p[1]));
                    MasterImage.getImage().onNewLook(new FilterRefocusRepresentation());
                    mEditorRefocus.commitLocalRepresentation();
                }
            }
        }
        invalidate();
        return true;
    }

    /**
     * Straight-line distance in pixels between the two points; (0, 0) to (6, 8) is exactly 10, so
     * it is still a tap.
     */
    private boolean isScreenTranslate(Point mTouchPoint, Point mTouchDown) {
        double distance = Math.sqrt(
                Math.pow(mTouchPoint.x - mTouchDown.x, 2) +
                        Math.pow(mTouchPoint.y - mTouchDown.y, 2));
        return distance > 10;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mFRep == null) {
            return;
        }
        MasterImage masterImage = MasterImage.getImage();
        if (masterImage.onGoingNewLookAnimation()) {
            float scale = masterImage.getRefocusIconScale();
            int rSize = kRefocusIconSize;
            // With a 48 px icon size and scale 1, iconSize is 24, giving a 48 by 48 box centred on
            // the pivot.
            int iconSize = Math.round((float) rSize / 2 * scale);
            Point drawPivot = refocusPointToScreen();
            mRefocusIcon.setBounds(drawPivot.x - iconSize, drawPivot.y - iconSize,
                    drawPivot.x + iconSize, drawPivot.y + iconSize);
            // Scale 1 gives alpha 255 and scale 1.15 gives about 0, so the icon fades as the scale
            // rises above 1.
            int alpha = Math.round((1 - (scale - 1) / 0.15f) * 255);
            mRefocusIcon.setAlpha(alpha);
            mRefocusIcon.draw(canvas);
        }
    }

    /**
     * The refocus point set in onTouchEvent is in original-image coordinates; mapping it through
     * the inverse of getScreenToImageMatrix(false) gives the screen position for the icon.
     */
    private Point refocusPointToScreen() {
        Matrix mBitmapToScreen = getScreenToImageMatrix(false);
        Matrix mScreenToBitmap = new Matrix();
        mBitmapToScreen.invert(mScreenToBitmap);
        float[] points = {mFRep.getRefocusPoint().x, mFRep.getRefocusPoint().y};
        mScreenToBitmap.mapPoints(points);
        return new Point(Math.round(points[0]), Math.round(points[1]));
    }

}
