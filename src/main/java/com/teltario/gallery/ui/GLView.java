/*
 * Node of the page tree that GLRootView renders. Each node keeps bounds in its parent's
 * coordinates, a lazily created list of children and a root reference that attach and detach pass
 * down the whole subtree. render paints the background and then each child through renderChild,
 * which translates the canvas to the child's offset minus the scroll and applies the child's
 * running animation. A touch DOWN goes to the topmost visible child containing the point, and that
 * child becomes the motion target that receives the rest of the gesture in its own coordinates.
 * requestLayout climbs to the top view, whose root lays the pane out again; measure caches its
 * specs, and layout sets the bounds and calls onLayout.
 */
package com.teltario.gallery.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.teltario.gallery.anim.CanvasAnimation;
import com.teltario.gallery.glrenderer.GLCanvas;

import java.util.ArrayList;

/**
 * A node of the page tree that GLRootView draws: it has bounds inside its parent, children drawn
 * in order on top of it, and gets the touch events that fall inside it.
 */
public class GLView {
    private static final String TAG = "GLView";

    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    private static final int FLAG_INVISIBLE = 1;
    private static final int FLAG_SET_MEASURED_SIZE = 2;
    private static final int FLAG_LAYOUT_REQUESTED = 4;

    /**
     * Position and size in the parent's coordinates; getWidth and getHeight are derived from it.
     */
    protected final Rect mBounds = new Rect();
    protected final Rect mPaddings = new Rect();

    private GLRoot mRoot;
    protected GLView mParent;
    /**
     * Null until the first addComponent; null means no children.
     */
    private ArrayList<GLView> mComponents;
    /**
     * The child that took the current gesture's DOWN and receives its remaining events.
     */
    protected GLView mMotionTarget;

    /**
     * Started by startAnimation and dropped by the parent's renderChild once calculate returns
     * false.
     */
    private CanvasAnimation mAnimation;

    /**
     * Bit set of FLAG_INVISIBLE, FLAG_SET_MEASURED_SIZE and FLAG_LAYOUT_REQUESTED.
     */
    private int mViewFlags = 0;

    protected int mMeasuredWidth = 0;
    protected int mMeasuredHeight = 0;

    /**
     * -1 marks the cached specs invalid, so the next measure call always runs onMeasure.
     */
    private int mLastWidthSpec = -1;
    private int mLastHeightSpec = -1;

    /**
     * Subtracted from each child's position in renderChild, which shifts the children as a block.
     */
    protected int mScrollY = 0;
    protected int mScrollX = 0;
    protected int mScrollHeight = 0;
    protected int mScrollWidth = 0;

    /**
     * RGBA in 0..1, alpha at index 3.
     */
    private float[] mBackgroundColor;

    public void startAnimation(CanvasAnimation animation) {
        GLRoot root = getGLRoot();
        // Animations need an attached root, because they drive frames through invalidate().
        if (root == null) throw new IllegalStateException();
        mAnimation = animation;
        if (mAnimation != null) {
            mAnimation.start();
        }
        invalidate();
    }

    public void setVisibility(int visibility) {
        // onVisibilityChanged runs only on a real change.
        if (visibility == getVisibility()) return;
        if (visibility == VISIBLE) {
            mViewFlags &= ~FLAG_INVISIBLE;
        } else {
            mViewFlags |= FLAG_INVISIBLE;
        }
        onVisibilityChanged(visibility);
        invalidate();
    }

    public int getVisibility() {
        return (mViewFlags & FLAG_INVISIBLE) == 0 ? VISIBLE : INVISIBLE;
    }

    public void attachToRoot(GLRoot root) {
        // Only a top-level view can be attached directly; children get their root through
        // addComponent.
        if (mParent != null || mRoot != null) throw new IllegalStateException();
        onAttachToRoot(root);
    }

    public void detachFromRoot() {
        if (mParent != null || mRoot == null) throw new IllegalStateException();
        onDetachFromRoot();
    }

    public int getComponentCount() {
        return mComponents == null ? 0 : mComponents.size();
    }

    public GLView getComponent(int index) {
        if (mComponents == null) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return mComponents.get(index);
    }

    public void addComponent(GLView component) {
        // A view has at most one parent; the new child is attached at once if this view already
        // has a root.
        if (component.mParent != null) throw new IllegalStateException();
        if (mComponents == null) {
            mComponents = new ArrayList<GLView>();
        }
        mComponents.add(component);
        component.mParent = this;
        if (mRoot != null) {
            component.onAttachToRoot(mRoot);
        }
    }

    public boolean removeComponent(GLView component) {
        if (mComponents == null) return false;
        if (mComponents.remove(component)) {
            removeOneComponent(component);
            return true;
        }
        return false;
    }

    public void removeAllComponents() {
        if (mComponents == null) return;
        // Each child is detached by index before the list is cleared; removeOneComponent does not
        // change the list.
        for (int i = 0, n = mComponents.size(); i < n; ++i) {
            removeOneComponent(mComponents.get(i));
        }
        mComponents.clear();
    }

    private void removeOneComponent(GLView component) {
        // If the removed child holds the gesture, a CANCEL sent through this view reaches it and
        // clears mMotionTarget before the detach.
        if (mMotionTarget == component) {
            long now = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(
                    now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            dispatchTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        component.onDetachFromRoot();
        component.mParent = null;
    }

    public Rect bounds() {
        return mBounds;
    }

    public int getWidth() {
        return mBounds.right - mBounds.left;
    }

    public int getHeight() {
        return mBounds.bottom - mBounds.top;
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    /** Asks the root for a new frame. */
    public void invalidate() {
        GLRoot root = getGLRoot();
        if (root != null) root.requestRender();
    }

    public void requestLayout() {
        // Resetting the specs makes the next measure run again; the request climbs to the top
        // view, whose root relays out the pane.
        mViewFlags |= FLAG_LAYOUT_REQUESTED;
        mLastHeightSpec = -1;
        mLastWidthSpec = -1;
        if (mParent != null) {
            mParent.requestLayout();
        } else {
            GLRoot root = getGLRoot();
            if (root != null) root.requestLayoutContentPane();
        }
    }

    protected void render(GLCanvas canvas) {
        renderBackground(canvas);
        // save and restore bracket all children, so nothing they leave on the canvas outlasts this
        // view's drawing.
        canvas.save();
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            renderChild(canvas, getComponent(i));
        }
        canvas.restore();
    }

    public void setBackgroundColor(float[] color) {
        mBackgroundColor = color;
    }

    protected void renderBackground(GLCanvas view) {
        if (mBackgroundColor != null) {
            float[] c = mBackgroundColor;
            // Converts the float colour to a packed int; e.g. {1, 0, 0, 0.5} gives argb(128, 255,
            // 0, 0), since Math.round(127.5) is 128.
            int color = android.graphics.Color.argb(Math.round(c[3] * 255), Math.round(c[0] * 255),
                    Math.round(c[1] * 255), Math.round(c[2] * 255));
            view.fillRect(0, 0, getWidth(), getHeight(), color);
        }
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        // An invisible child is still drawn while its animation runs, so a fade-out can finish.
        if (component.getVisibility() != GLView.VISIBLE
                && component.mAnimation == null) return;

        // E.g. a child at left 100 with mScrollX 40 is drawn 60 pixels in from this view's left.
        int xoffset = component.mBounds.left - mScrollX;
        int yoffset = component.mBounds.top - mScrollY;

        canvas.translate(xoffset, yoffset);

        CanvasAnimation anim = component.mAnimation;
        if (anim != null) {
            // Saving with the animation's flags lets the restore after render undo what apply
            // changes.
            canvas.save(anim.getCanvasSaveFlags());
            // While calculate returns true a new frame is requested; on false the animation is
            // cleared, but its last state is still applied this frame.
            if (anim.calculate(AnimationTime.get())) {
                invalidate();
            } else {
                component.mAnimation = null;
            }
            anim.apply(canvas);
        }
        component.render(canvas);
        if (anim != null) canvas.restore();
        // The translation is undone by hand rather than by save and restore.
        canvas.translate(-xoffset, -yoffset);
    }

    /** Mouse wheel and other generic motion; views that scroll by it override this. */
    protected boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    protected boolean onHover(MotionEvent event) {
        return false;
    }

    protected boolean dispatchTouchEvent(MotionEvent event,
            int x, int y, GLView component, boolean checkBounds) {
        Rect rect = component.mBounds;
        int left = rect.left;
        int top = rect.top;
        // The event is moved into the child's coordinates and moved back whatever the child
        // returns; checkBounds is false for the motion target, so a gesture keeps going outside
        // its bounds.
        if (!checkBounds || rect.contains(x, y)) {
            event.offsetLocation(-left, -top);
            if (component.dispatchTouchEvent(event)) {
                event.offsetLocation(left, top);
                return true;
            }
            event.offsetLocation(left, top);
        }
        return false;
    }

    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (mMotionTarget != null) {
            // A new DOWN while a target is held cancels the old gesture on a copy of the event,
            // then hit-tests again.
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, x, y, mMotionTarget, false);
                mMotionTarget = null;
            } else {
                dispatchTouchEvent(event, x, y, mMotionTarget, false);
                if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                // Events of an ongoing gesture count as handled whatever the target returns.
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // in the reverse rendering order
            for (int i = getComponentCount() - 1; i >= 0; --i) {
                GLView component = getComponent(i);
                // Hit testing skips invisible children even while they animate.
                if (component.getVisibility() != GLView.VISIBLE) continue;
                if (dispatchTouchEvent(event, x, y, component, true)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        // Reached when no child takes a DOWN, or for non-DOWN events with no target.
        return onTouch(event);
    }

    public Rect getPaddings() {
        return mPaddings;
    }

    public void setPaddings(int left, int top, int right, int bottom) {
        mPaddings.set(left, top, right, bottom);
    }

    public void layout(int left, int top, int right, int bottom) {
        boolean sizeChanged = setBounds(left, top, right, bottom);
        mViewFlags &= ~FLAG_LAYOUT_REQUESTED;
        // We call onLayout no matter sizeChanged is true or not because the
        // orientation may change without changing the size of the View (for
        // example, rotate the device by 180 degrees), and we want to handle
        // orientation change in onLayout.
        onLayout(sizeChanged, left, top, right, bottom);
    }

    private boolean setBounds(int left, int top, int right, int bottom) {
        // Compares sizes only, e.g. moving from (0,0,100,50) to (10,10,110,60) gives false.
        boolean sizeChanged = (right - left) != (mBounds.right - mBounds.left)
                || (bottom - top) != (mBounds.bottom - mBounds.top);
        mBounds.set(left, top, right, bottom);
        return sizeChanged;
    }

    public void measure(int widthSpec, int heightSpec) {
        // The layout flag is cleared by layout, not here, so measure reruns until the view is laid
        // out.
        if (widthSpec == mLastWidthSpec && heightSpec == mLastHeightSpec
                && (mViewFlags & FLAG_LAYOUT_REQUESTED) == 0) {
            return;
        }

        mLastWidthSpec = widthSpec;
        mLastHeightSpec = heightSpec;

        // The flag is cleared first so the check below proves onMeasure called setMeasuredSize;
        // the empty base onMeasure fails it, so measured views must override it.
        mViewFlags &= ~FLAG_SET_MEASURED_SIZE;
        onMeasure(widthSpec, heightSpec);
        if ((mViewFlags & FLAG_SET_MEASURED_SIZE) == 0) {
            throw new IllegalStateException(getClass().getName()
                    + " should call setMeasuredSize() in onMeasure()");
        }
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
    }

    protected void setMeasuredSize(int width, int height) {
        mViewFlags |= FLAG_SET_MEASURED_SIZE;
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    protected void onLayout(
            boolean changeSize, int left, int top, int right, int bottom) {
    }

    /** Whether this view draws a transition between pages (none by default). */
    protected boolean supportTransition() {
        return false;
    }

    /**
     * Gets the bounds of the given descendant that relative to this view.
     */
    public boolean getBoundsOf(GLView descendant, Rect out) {
        int xoffset = 0;
        int yoffset = 0;
        GLView view = descendant;
        // Adds up the offsets of the descendant and each ancestor below this view, ignoring
        // scroll; e.g. a child at (10,20) in a parent at (5,5) gives (15,25). Reaching null means
        // it is not a descendant, and false is returned.
        while (view != this) {
            if (view == null) return false;
            Rect bounds = view.mBounds;
            xoffset += bounds.left;
            yoffset += bounds.top;
            view = view.mParent;
        }
        out.set(xoffset, yoffset, xoffset + descendant.getWidth(),
                yoffset + descendant.getHeight());
        return true;
    }

    protected void onVisibilityChanged(int visibility) {
        // Only visible children are told, and they receive this view's new visibility rather than
        // their own.
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            GLView child = getComponent(i);
            if (child.getVisibility() == GLView.VISIBLE) {
                child.onVisibilityChanged(visibility);
            }
        }
    }

    protected void onAttachToRoot(GLRoot root) {
        // The root is set before the children, so a child's hook already sees an attached parent.
        mRoot = root;
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).onAttachToRoot(root);
        }
    }

    protected void onDetachFromRoot() {
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).onDetachFromRoot();
        }
        // Children are detached first, while this view still has its root.
        mRoot = null;
    }

    public void lockRendering() {
        // Without a root these calls do nothing, so detached views do not lock.
        if (mRoot != null) {
            mRoot.lockRenderThread();
        }
    }

    public void unlockRendering() {
        if (mRoot != null) {
            mRoot.unlockRenderThread();
        }
    }
}
