/*
 * Hosts one content pane GLView: it lays the pane out at this view's size, renders it in onDraw
 * through a GLCanvas that wraps the platform Canvas only for that frame, and forwards touch events
 * to it. One ReentrantLock guards the tree; onDraw, layout, touch dispatch and idle listeners take
 * it, and other threads take it through lockRenderThread. requestRender folds repeated calls into
 * one invalidation, using a flag that onDraw clears. After a frame that asked for no further
 * frame, one queued idle listener runs, and it is queued again if it returns true.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.glrenderer.GLCanvas;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The view that hosts the page tree (the gl_root_view of the gallery's layouts). It lays the
 * content pane out to its own size, draws it through a GLCanvas over the view's canvas and
 * hands it the touch events; pages change the tree under lockRenderThread().
 */
public class GLRootView extends View implements GLRoot {
    private static final String TAG = "GLRootView";

    private GLView mContentView;
    private final GLCanvas mCanvas = new GLCanvas();
    /**
     * Reentrant, so a thread already holding it through lockRenderThread can still call
     * requestLayoutContentPane or dispatch events without deadlocking.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock();
    /**
     * Guarded by its own monitor rather than the render lock, so adding a listener never waits for
     * a frame to finish.
     */
    private final ArrayDeque<OnGLIdleListener> mIdleListeners = new ArrayDeque<OnGLIdleListener>();
    /**
     * Set by the first requestRender and cleared at the start of onDraw, so invalidations made
     * while rendering post another frame.
     */
    private boolean mRenderRequested = false;
    private boolean mLayoutRequested = false;
    /**
     * True from a handled ACTION_DOWN until its UP or CANCEL; moves arriving outside such a
     * gesture are dropped.
     */
    private boolean mInDownState = false;

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A View with no background skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setFocusable(true);
    }

    @Override
    public void addOnGLIdleListener(OnGLIdleListener listener) {
        synchronized (mIdleListeners) {
            mIdleListeners.addLast(listener);
        }
        requestRender();
    }

    @Override
    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        if (mContentView != null) {
            // Ends the old pane's gesture with a CANCEL before it is detached, so its motion
            // target is not left waiting for an UP.
            if (mInDownState) {
                long now = android.os.SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(
                        now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mContentView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
                mInDownState = false;
            }
            mContentView.detachFromRoot();
        }
        mContentView = content;
        if (content != null) {
            content.attachToRoot(this);
            requestLayoutContentPane();
        }
    }

    public GLView getContentPane() {
        return mContentView;
    }

    @Override
    public void requestRender() {
        // Only the first request posts an invalidation; the rest are dropped until onDraw clears
        // the flag.
        if (mRenderRequested) return;
        mRenderRequested = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void requestLayoutContentPane() {
        mRenderLock.lock();
        try {
            // Returning here still unlocks in finally but skips requestRender, so a null pane asks
            // for no frame.
            if (mContentView == null) return;
            // Lays the pane out at once when the view has its size, so that the pages know
            // their slots before the first frame; otherwise at the first frame.
            if (getWidth() != 0 && getHeight() != 0) {
                layoutContentPane();
            } else {
                mLayoutRequested = true;
            }
        } finally {
            mRenderLock.unlock();
        }
        requestRender();
    }

    private void layoutContentPane() {
        mLayoutRequested = false;
        int w = getWidth();
        int h = getHeight();
        if (mContentView != null && w != 0 && h != 0) {
            mContentView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mLayoutRequested) {
            mRenderLock.lock();
            try {
                layoutContentPane();
            } finally {
                mRenderLock.unlock();
            }
            requestRender();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRenderLock.lock();
        try {
            AnimationTime.update();
            // Cleared before rendering so that any invalidate() made by views during render sets
            // it again and schedules the next frame.
            mRenderRequested = false;
            if (mLayoutRequested) layoutContentPane();
            mCanvas.setCanvas(canvas);
            if (mContentView != null) {
                mContentView.render(mCanvas);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "render failed", e);
            throw e;
        } finally {
            mCanvas.setCanvas(null);
            mRenderLock.unlock();
        }
        // Idle listeners run only when the frame just drawn asked for no other frame.
        if (!mRenderRequested) runIdleListeners();
    }

    private void runIdleListeners() {
        OnGLIdleListener listener;
        synchronized (mIdleListeners) {
            if (mIdleListeners.isEmpty()) return;
            // The listener is taken out under the queue monitor but called under the render lock,
            // so the two locks are never held together.
            listener = mIdleListeners.removeFirst();
        }
        mRenderLock.lock();
        boolean keep;
        try {
            keep = listener.onGLIdle(mRenderRequested);
        } finally {
            mRenderLock.unlock();
        }
        synchronized (mIdleListeners) {
            if (keep) mIdleListeners.addLast(listener);
            // With more listeners queued and no frame pending, asks for one so that the next
            // listener runs after it; listeners thus run one per frame.
            if (!mRenderRequested && !mIdleListeners.isEmpty()) requestRender();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int action = event.getAction();
        // UP and CANCEL clear the gesture before dispatch but are still delivered; any other
        // non-DOWN event outside a gesture returns false, e.g. a MOVE after an unhandled DOWN.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            mInDownState = false;
        } else if (!mInDownState && action != MotionEvent.ACTION_DOWN) {
            return false;
        }

        mRenderLock.lock();
        try {
            // If this has been detached from root, we don't need to handle event
            boolean handled = mContentView != null
                    && mContentView.dispatchTouchEvent(event);
            // Only a DOWN the pane handles starts a gesture.
            if (action == MotionEvent.ACTION_DOWN && handled) {
                mInDownState = true;
            }
            return handled;
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public void lockRenderThread() {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    @Override
    public boolean hasStencil() {
        return false;
    }
}
