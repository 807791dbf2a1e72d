/*
 * Displays video in one of three scale modes and lets the user pinch-zoom, pan and tap it,
 * expressing every change as one Matrix applied as the view's animation matrix. Layout records the
 * root view's size and rebuilds the matrix for the current mode. The scale detector multiplies the
 * matrix during a pinch, handleTouch pans it during drags and two-finger moves, and on the final
 * finger up constrainToBounds snaps the scale back to fitScreenZoom and pulls the content to the
 * edges or the center. The matrix, its cached values, currentScale and the zoom limits are shared
 * across these methods, so handleTouch must receive every touch event in order. Below API 29 the
 * matrix work is skipped and onMeasure resizes the view for the mode instead.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.VideoView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;

public class ScaleVideoView extends VideoView {

    /**
     * Mode 0 leaves the matrix at identity, 1 stretches each axis separately to the root size, and
     * 2 scales uniformly until the root is covered, centering the overflow.
     */
    private int scaleMode = 0;
    /**
     * Starting values only; on API 29 and up resetMatrix sets minZoom to 1, fitScreenZoom from
     * getMaxScale and maxZoom to 1.25 times that.
     */
    private float maxZoom = 5.25f;
    private float fitScreenZoom = 5.0f;
    private float minZoom = 1.0f;

    /**
     * Size of the root view captured in onLayout, not of this view; bounds checks and the mode
     * matrices work against it.
     */
    private int viewWidth;
    private int viewHeight;

    private GestureState gestureState = GestureState.NONE;
    private Matrix imageMatrix = new Matrix();
    private PointF lastTouch = new PointF();
    private PointF startTouch = new PointF();
    /**
     * Midpoint of the first two pointers at the previous two-finger move; (-1, -1) means there is
     * none yet, so the first move after a reset pans by zero.
     */
    private PointF lastPointer = new PointF(-1, -1);
    /**
     * Captured once in onScaleBegin, so the whole pinch pivots where it started even if the
     * fingers drift.
     */
    private PointF focusPoint = new PointF();
    /**
     * Last pivot used by onScale; constrainToBounds reuses it when scaling back down.
     */
    private PointF scalePivot = new PointF();
    private float currentScale = 1.0f;
    /**
     * Pinch floor: the stretched scale in mode 1, otherwise 0 so only minZoom applies.
     */
    private float zoomBase = 0;
    /**
     * Shared scratch copy of imageMatrix's nine values; getVideoRect and handleTouch refresh it,
     * while onScale and constrainToBounds read it, so it can lag behind the matrix between
     * refreshes.
     */
    private float []matrixValues;
    private ScaleGestureDetector scaleDetector ;
    private GestureDetector tapDetector;

    private ScaleVideoView.ViewCallback callback;

    private static final String TAG = "ScaleVideoView";
    // Size of the video content
    private int maxZoomWidth, maxZoomHeight;


    public enum GestureState {
        NONE, ZOOM, DRAG}

    /**
     * onScaleChanged fires on each pinch step before clamping, onSingleTap on each tap up, and
     * onGestureEnd after the last finger lifts and bounds are applied.
     */
    public interface ViewCallback {
        public void onScaleChanged();
        public void onSingleTap();
        public void onGestureEnd();
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(callback != null ){
                callback.onSingleTap();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if(callback != null){
                callback.onScaleChanged();
            }

            float inputScale = detector.getScaleFactor();
            float prevScale = currentScale;
            // Max and min are clamped first, then zoomBase, and each clamp recomputes inputScale
            // so postScale lands exactly on the limit; with currentScale 2.4, maxZoom 2.5 and
            // factor 1.1, the product 2.64 is cut to 2.5 and inputScale becomes 2.5 / 2.4, about
            // 1.042.
            currentScale *= inputScale;
            if (currentScale > maxZoom) {
                currentScale = maxZoom;
                inputScale = maxZoom / prevScale;
            } else if (currentScale < minZoom) {
                currentScale = minZoom;
                inputScale = minZoom / prevScale;
            }
            if (currentScale < zoomBase) {
                currentScale = zoomBase;
                inputScale = zoomBase / prevScale;
            }
            int videoPosX = (int)matrixValues[2];
            int videoPosY = (int)matrixValues[5];
            Point imageTopLeft = new Point(getLeft() + videoPosX, getTop() + videoPosY);
            // Focus point in this view's display coordinates, the space postScale pivots in.
            // With focus x 500 and left 0, the pivot is 500 whatever the translation and scale.
            scalePivot.set(focusPoint.x - getLeft(), focusPoint.y - getTop());
            imageMatrix.postScale(inputScale, inputScale, scalePivot.x, scalePivot.y);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Lets handleTouch's move branch pan by the finger midpoint instead of dragging.
            gestureState = GestureState.ZOOM;
            focusPoint.set(detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    public ScaleVideoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleVideoView(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ScaleVideoView(final Context context, final AttributeSet attrs,
                         final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        final TypedArray a =
            context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScaleVideoView, 0,
                0);

        try {
            // Attribute index 0 of the styleable is the scale mode, defaulting to 0; the array is
            // recycled even if reading fails.
            scaleMode = a.getInt(0, 0);
            Log.d(TAG, "Video scale mode: " + scaleMode);
        } finally {
            a.recycle();
        }

        matrixValues = new float[9];
        scaleDetector = new ScaleGestureDetector(context,new ScaleListener());
        tapDetector = new GestureDetector(context,new TapListener());
    }
    private boolean isSdkSupported(){
        // Animation matrices need API 29, so each matrix path checks this and older releases rely
        // on onMeasure.
        return (Build.VERSION.SDK_INT >= 29);
    }
    private void resetMatrix(Matrix matrix) {
        if(!isSdkSupported()) return;
        minZoom = 1.0f;
        // Limits are recomputed on each reset because they depend on the current video, view and
        // root sizes.
        fitScreenZoom = getMaxScale();
        maxZoom = 1.25f * fitScreenZoom;
        // A non-null matrix restores a saved transform, such as one from getViewAnimationMatrix,
        // instead of rebuilding from the mode.
        if (matrix != null) {
            imageMatrix.set(matrix);
        } else {
            switch (scaleMode) {
                case 0:
                    imageMatrix.reset();
                    break;
                case 1:
                    imageMatrix = createScaleMatrix(getWidth(), getHeight(), viewWidth, viewHeight, 1);
                    // createScaleMatrix places content relative to the parent's origin, so the
                    // view's left and top offsets are subtracted to express it in the view's own
                    // coordinates.
                    imageMatrix.postTranslate(-getLeft(), -getTop());
                    break;
                case 2:
                    imageMatrix = createScaleMatrix(getWidth(), getHeight(), viewWidth, viewHeight, 2);
                    imageMatrix.postTranslate(-getLeft(), -getTop());
                    break;
            }
        }


        imageMatrix.getValues(matrixValues);

        // In mode 1 the axes differ, so the larger is taken; a 1000x500 view in a 1000x800 root
        // gives max(1, 1.6) = 1.6, which also becomes zoomBase.
        currentScale = Math.max(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSCALE_Y]);
        zoomBase = (1 != scaleMode) ? 0 : currentScale;
        Log.v(TAG, "resetCustomScaleMode " + imageMatrix.toShortString() + ", getVideoRect " + getVideoRect().toShortString());
        setViewAnimationMatrix(imageMatrix);
    }

    /**
     * Refreshes matrixValues as a side effect, then returns the scaled content rectangle in parent
     * coordinates by adding the view's left and top to the translation.
     */
    private RectF getVideoRect(){
        imageMatrix.getValues(matrixValues);
        PointF imageTopLeft = new PointF(this.getLeft()+matrixValues[Matrix.MTRANS_X], this.getTop()+matrixValues[Matrix.MTRANS_Y]);
        return new RectF(imageTopLeft.x, imageTopLeft.y,
                imageTopLeft.x + this.getWidth() * matrixValues[Matrix.MSCALE_X],
                imageTopLeft.y + this.getHeight() * matrixValues[Matrix.MSCALE_Y]);
    }

    private void constrainToBounds(RectF videoRect){

        // A pinch may overshoot up to maxZoom, but on release anything above fitScreenZoom is
        // scaled down around the last pivot; 2.4 over a limit of 2 gives a factor of 2 / 2.4,
        // about 0.833.
        float maxScale = Math.min(currentScale, fitScreenZoom);
        float videoPosX = matrixValues[Matrix.MTRANS_X];
        float videoPosY = matrixValues[Matrix.MTRANS_Y];

        float deltaX = 0, deltaY = 0;
        if(maxScale < currentScale){
            float inputScale = maxScale / currentScale;
            imageMatrix.postScale(inputScale, inputScale, scalePivot.x, scalePivot.y);
            currentScale = maxScale;

            // Values and rectangle are read again because the rescale moved the content.
            imageMatrix.getValues(matrixValues);
            videoPosX = matrixValues[Matrix.MTRANS_X];
            videoPosY = matrixValues[Matrix.MTRANS_Y];
            videoRect = getVideoRect();
        }

        // Center of the scaled content in parent coordinates, compared with the view's center to
        // get the centering offset.
        PointF imageTopLeft = new PointF(getLeft()+videoPosX+this.getWidth()*matrixValues[Matrix.MSCALE_X]/2, getTop()+videoPosY+this.getHeight()*matrixValues[Matrix.MSCALE_Y]/2);
        PointF center = new PointF( (this.getLeft() + this.getRight()) * 0.5f , (this.getTop() + this.getBottom()) * 0.5f );
        PointF deltaCenter = new PointF( center.x - imageTopLeft.x,   center.y - imageTopLeft.y);

        // An axis wider than the root is only pulled so no gap shows at either edge: width 2000
        // against 1000 with left at 100 gives deltaX -100; a narrower axis is centered instead.
        if (this.getWidth() * matrixValues[Matrix.MSCALE_X] > viewWidth) {
            deltaX = videoRect.left > 0 ? -videoRect.left
                    : (videoRect.right < viewWidth ? viewWidth - videoRect.right : 0);
        } else{
            deltaX = deltaCenter.x;
        }

        if (this.getHeight() * matrixValues[Matrix.MSCALE_Y] > viewHeight) {
            deltaY = videoRect.top > 0 ? -videoRect.top
                : (videoRect.bottom < viewHeight ? viewHeight - videoRect.bottom
                    : 0);
        } else{
            deltaY = deltaCenter.y;
        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    public static void logScaleModeChange(int newScaleMode){
        // Sends one analytics event counting the new mode with value 1.
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Video Player", "Scale Mode", getScaleModeName(newScaleMode), 1L);
    }
    public static void logScaleModeSwitch(int oldScaleMode, int newScaleMode){
        // The old mode gets -1 and the new one +1, so summing values per mode nets out a switch.
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Video Player", "Scale Mode", getScaleModeName(oldScaleMode), -1L);
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Video Player", "Scale Mode", getScaleModeName(newScaleMode), 1L);
    }
    public static String getScaleModeName(int scaleMode){
        // Any mode other than 1 or 2, including out-of-range values, is reported as fit screen.
        switch(scaleMode){
            case 1: return "Extend Fill Screen";
            case 2: return "Fill Screen";
        }
        return "Fit Screen";
    }
    public static String getScaleModeTitle(Context context, int scaleMode){
        Resources resources = context.getResources();
        // Same mapping as getScaleModeName, resolved to localized strings.
        switch(scaleMode){
            case 1: return resources.getString(R.string.scale_mode_extend_fill_screen);
            case 2: return resources.getString(R.string.scale_mode_crop_fill_screen);
        }
        return resources.getString(R.string.scale_mode_fit_screen);
    }

    /**
     * videoWidth and videoHeight receive this view's laid-out size, not the stream's; any mode
     * other than 1 or 2 yields the identity matrix.
     */
    private Matrix createScaleMatrix(int videoWidth, int videoHeight, int viewCanvasWidth, int viewCanvasHeight, int scaleMode){
        float xRatio;
        float yRatio;
        float dx = 0,  dy = 0;
        Matrix matrix = new Matrix();
        if(2 == scaleMode){
            // Cross-multiplying compares aspect ratios without division: a source wider than the
            // canvas is scaled to the canvas height and centered horizontally, so 1000x500 in
            // 1000x1000 gives ratio 2 and dx = (1000 - 2000) / 2 = -500, cropping equally on both
            // sides.
            if (videoWidth *  viewCanvasHeight > viewCanvasWidth * videoHeight) {
                xRatio = ((float) viewCanvasHeight) / videoHeight;
                yRatio = xRatio;
                dx = (viewCanvasWidth - videoWidth * xRatio) * 0.5f;
            } else {
                xRatio = ((float) viewCanvasWidth) / videoWidth;
                yRatio = xRatio;
                dy = (viewCanvasHeight - videoHeight * xRatio) * 0.5f;
            }
            matrix.setScale(xRatio, yRatio);
            matrix.postTranslate(dx, dy);
        }else if(1 == scaleMode){
            // Each axis is scaled independently, so the aspect ratio is not kept.
            xRatio = ((float) viewCanvasWidth) / videoWidth;
            yRatio = ((float) viewCanvasHeight) / videoHeight;
            matrix.setScale(xRatio, yRatio);
        }
        return matrix;
    }

    public void setViewAnimationMatrix(Matrix matrix){
        if(isSdkSupported())
            setAnimationMatrix(matrix);

    }
    /**
     * Returns a copy that callers can later pass to setVideoSize; null below API 29.
     */
    public Matrix getViewAnimationMatrix(){
        if(isSdkSupported())
            return new Matrix(getAnimationMatrix());
        return null;
    }

    public void setRootViewCallback(ScaleVideoView.ViewCallback callback) {
        this.callback = callback;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The root size is stored first because resetMatrix and getMaxScale depend on it.
        if (changed){
            final View root = getRootView();
            if (root == null) return;

            setViewSize(root.getWidth(), root.getHeight());
            resetMatrix(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // On newer SDKs the scale mode is applied through the animation matrix instead
        int measureMode = isSdkSupported() ? 0 : scaleMode;
        // The override applies only when the video size is known and both dimensions are exact;
        // otherwise VideoView's own measuring runs.
        if (maxZoomWidth > 0 && maxZoomHeight > 0
                && widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
            if (measureMode != 1) {
                // Fit shrinks the side that is too long: with spec 2000x1000 and video 1000x1000
                // it gives 1000x1000, while mode 2 flips the test and gives 2000x2000, larger than
                // the spec so the video overflows; mode 1 keeps the spec size and stretches.
                boolean fitToHeight = (measureMode != 2)
                        ? widthSpecSize * maxZoomHeight > heightSpecSize * maxZoomWidth
                        : widthSpecSize * maxZoomHeight <= heightSpecSize * maxZoomWidth;
                if (fitToHeight) {
                    widthSpecSize = Math.round(heightSpecSize * 1.0f * maxZoomWidth / maxZoomHeight);
                } else {
                    heightSpecSize = Math.round(widthSpecSize * 1.0f * maxZoomHeight / maxZoomWidth);
                }
            }
            Log.d(TAG, "onMeasure (override size): " + widthSpecSize + "x" + heightSpecSize + ", " + scaleMode);
            setMeasuredDimension(widthSpecSize, heightSpecSize);
            return;
        }
        Log.d(TAG, "onMeasure: VideoView");
        Log.d(TAG, "Video size: " + maxZoomWidth + ", " + maxZoomHeight);
        Log.d(TAG, "Spec size: " + widthSpecSize + ", " + heightSpecSize);
        Log.d(TAG, "Spec mode: " + widthSpecMode + ", " + heightSpecMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setViewSize(int viewWidth, int viewHeight) {

        this.viewWidth = viewWidth;

        this.viewHeight = viewHeight;
    }


    public void cycleScaleMode() {
        // Cycles 0, 1, 2 and back to 0.
        scaleMode = (scaleMode + 1) % 3;
        setScaleMode(scaleMode);
    }

    /**
     * Lets callers preview the next mode without changing it.
     */
    public int getNextScaleMode(){
        return ((scaleMode + 1) % 3);
    }
    public void setScaleMode(int mode) {
        scaleMode = mode;
        // The matrix reset serves API 29 and up; requestLayout lets onMeasure resize the view for
        // the mode on older releases.
        resetMatrix(null);
        requestLayout();
        invalidate();
    }
    public int getScaleMode(){
        return scaleMode;
    }


    /**
     * If the video is at least the root size both ways, zoom stops where video pixels meet screen
     * pixels: 3840x2160 in a 1920x1080 view gives min(2, 2) = 2. Otherwise it zooms just enough
     * for the view to cover the root: a 1920x1080 view in a 1920x1200 root gives max(1, 1.111) =
     * 1.111.
     */
    private float getMaxScale() {
        if ((maxZoomWidth >= viewWidth) && (maxZoomHeight >= viewHeight))
            return Math.min((float) maxZoomWidth / this.getWidth(), (float) maxZoomHeight / this.getHeight());
        else
            return Math.max((float) viewWidth / this.getWidth(), (float) viewHeight / this.getHeight());
    }
    /**
     * Stores the dimensions that onMeasure and getMaxScale read, then applies the given matrix or
     * the mode default and remeasures.
     */
    public void setVideoSize(int width, int height, Matrix matrix) {
        maxZoomWidth = width;
        maxZoomHeight = height;
        resetMatrix(matrix);
        requestLayout();
        invalidate();
    }

    /**
     * Returns false below API 29 so the caller can handle the event otherwise; the detectors run
     * first, so a pinch step has already scaled imageMatrix and set gestureState before the
     * rectangle and cached values are read.
     */
    public boolean handleTouch(MotionEvent ev) {
        if(!isSdkSupported()) return false;
        scaleDetector.onTouchEvent(ev);
        tapDetector.onTouchEvent(ev);
        RectF videoRect = getVideoRect();
        imageMatrix.getValues(matrixValues);
        PointF location = new PointF(ev.getX(),ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouch.set(location);
                startTouch.set(lastTouch);
                gestureState = GestureState.DRAG;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                lastTouch.set(location);
                startTouch.set(lastTouch);
                gestureState = GestureState.ZOOM;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers ends the gesture, so the remaining finger does not
                // drag until a new down, and the midpoint sentinel is reset.
                gestureState =  GestureState.NONE;
                lastPointer.set(-1, -1);
                break;
            }
            case MotionEvent.ACTION_UP: {
                gestureState = GestureState.NONE;
                // Bounds are enforced only on the final up, so pinch overshoot stays until
                // release.
                constrainToBounds(videoRect);
                if( callback != null){
                    callback.onGestureEnd();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                gestureState = GestureState.NONE;
                lastPointer.set(-1, -1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (gestureState == GestureState.ZOOM ) {
                    float xDist = 0, yDist = 0;
                    // Pans by how far the midpoint of the first two pointers moved since the
                    // previous move.
                    if (ev.getPointerCount() > 1 && gestureState == GestureState.ZOOM) {
                        PointF newPointer = new PointF((ev.getX(0)+ev.getX(1))/2,(ev.getY(0)+ev.getY(1))/2);
                        if (lastPointer.x == -1 || lastPointer.y == -1) {
                            lastPointer.set(newPointer);
                        } else {
                            xDist = newPointer.x - lastPointer.x;
                            yDist = newPointer.y - lastPointer.y;
                        }
                        lastPointer.set(newPointer);
                    }
                    imageMatrix.postTranslate(xDist, yDist);
                    lastTouch.set(location.x, location.y);
                } else if (gestureState == GestureState.DRAG) {
                    // Dragging works only when zoomed above minZoom, and only on an axis where the
                    // content is larger than the root.
                    if (currentScale > minZoom) {
                        boolean canScrollHorizontal = false;
                        boolean canScrollVertical = false;
                        float deltaX = 0, deltaY = 0;
                        if (this.getWidth() * matrixValues[Matrix.MSCALE_X] > viewWidth) {
                            canScrollHorizontal = true;
                        }

                        if (this.getHeight() * matrixValues[Matrix.MSCALE_Y] > viewHeight) {
                            canScrollVertical = true;
                        }
                        if (canScrollHorizontal)
                            deltaX = location.x - lastTouch.x;
                        if (canScrollVertical)
                            deltaY = location.y - lastTouch.y;
                        if (canScrollHorizontal) {
                            // Clamps so no edge comes inside the range 0 to viewWidth: left at -50
                            // with a drag of +80 would leave a 30 gap, so deltaX becomes 50,
                            // aligning the left edge to 0.
                            if (videoRect.left + deltaX > 0) {
                                deltaX = -videoRect.left;
                            } else if (videoRect.right + deltaX < viewWidth) {
                                deltaX = viewWidth - videoRect.right;
                            }
                        }
                        if (canScrollVertical) {
                            if (videoRect.top + deltaY > 0) {
                                deltaY = -videoRect.top;
                            } else if (videoRect.bottom + deltaY < viewHeight) {
                                deltaY = viewHeight - videoRect.bottom;
                            }
                        }
                        imageMatrix.postTranslate(deltaX, deltaY);
                        lastTouch.set(location.x, location.y);
                    }
                }
                break;
            }

        }
        // The matrix is applied after every event, even ones that changed nothing, and the event
        // is reported consumed.
        setViewAnimationMatrix(imageMatrix);
        requestLayout();
        return true;
    }
}
