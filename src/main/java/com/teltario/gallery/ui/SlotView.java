/*
 * Lays out, scrolls and draws a vertical grid of slots on a GL canvas, and maps touches back to
 * slot indices. The inner Layout turns the Spec, the view width and the slot count into slot size,
 * columns, content length and the visible index range, and reports size and range changes to the
 * SlotRenderer. Gestures drive the ScrollerHelper. Each render advances the scroller, copies its
 * position into mScrollY and the Layout, drives the Paper edge effect and any SlotAnimation, then
 * draws the visible slots through the renderer, invalidating while anything still animates. Slot
 * sizes depend on the width from onLayout and the count from setSlotCount, and each of these
 * reruns the Layout's computation.
 */
package com.teltario.gallery.ui;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.gallery.anim.Animation;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.glrenderer.GLCanvas;

/**
 * A vertically scrolling grid of slots (albums or items). The Layout places the slots, the
 * SlotRenderer draws each one, and the Listener hears taps and long presses by slot index.
 */
public class SlotView extends GLView {
    private static final String TAG = "SlotView";

    /**
     * While mOverscrollEffect holds this value, overscroll, edge hits and touch release are handed
     * to mPaper.
     */
    public static final int OVERSCROLL_3D = 0;

    /**
     * Bit flags a SlotRenderer may OR into renderSlot's result; renderLayoutContent tests
     * RENDER_MORE_FRAME, which makes render invalidate for another frame.
     */
    public static final int RENDER_MORE_PASS = 1;
    public static final int RENDER_MORE_FRAME = 2;

    /**
     * Every index comes from Layout.getSlotIndexByPosition. onDown and onUp pair up around a shown
     * press, and onScrollPositionChanged gets the new position with the scroll limit as total.
     */
    public interface Listener {
        public void onDown(int index);
        public void onUp(boolean followedByLongPress);
        public void onSingleTapUp(int index);
        public void onLongTap(int index);
        public void onScrollPositionChanged(int position, int total);
    }

    /**
     * No-op Listener, so a caller overrides just the callbacks it needs.
     */
    public static class SimpleListener implements Listener {
        @Override public void onDown(int index) {}
        @Override public void onUp(boolean followedByLongPress) {}
        @Override public void onSingleTapUp(int index) {}
        @Override public void onLongTap(int index) {}
        @Override public void onScrollPositionChanged(int position, int total) {}
    }

    /** Told when the grid scrolls. */
    public interface onScrollListener {
    }

    /**
     * prepareDrawing runs once per frame before any slot, and the visible range is half-open
     * [start, end). renderSlot draws from (0,0) at slot size, the canvas already moved to the
     * slot, and returns RENDER_MORE_* bits.
     */
    public static interface SlotRenderer {
        public void prepareDrawing();
        public void onVisibleRangeChanged(int visibleStart, int visibleEnd);
        public void onSlotSizeChanged(int width, int height);
        public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height);
    }

    /** An animation applied to each slot while it runs. */
    public static abstract class SlotAnimation extends Animation {
        /**
         * Interpolated progress from the latest calculate, kept for subclasses' apply.
         */
        protected float mProgress = 0;

        public SlotAnimation() {
            // Eases out sharply (factor 4) over 1500 ms.
            setInterpolator(new android.view.animation.DecelerateInterpolator(4));
            setDuration(1500);
        }

        @Override
        protected void onCalculate(float progress) {
            mProgress = progress;
        }

        /**
         * Called for each visible slot from renderItem while active, after the canvas is moved to
         * the slot's top-left; target is the slot rectangle in content coordinates.
         */
        abstract public void apply(GLCanvas canvas, int slotIndex, Rect target);
    }

    /** Sizes of the grid: slot edge and gap in pixels, columns in each orientation. */
    public static class Spec {
        public int slotWidth = -1;
        public int slotHeight = -1;
        /**
         * Added to the computed slot width to give the slot height, so 0 gives square slots.
         */
        public int slotHeightAdditional = 0;

        /**
         * Picked by the current orientation; values below 1 become 1.
         */
        public int colsLand = -1;
        public int colsPort = -1;
        /**
         * Used both between slots and as left padding; a negative value becomes 0.
         */
        public int slotGap = -1;
        /**
         * Space above the first row and below the last; both count in the content length.
         */
        public int paddingTop = 0;
        public int paddingBottom = 0;
    }

    protected final AbstractEPhotoActivity mActivity;
    protected final GestureDetector mGestureDetector;
    protected final ScrollerHelper mScroller;
    /**
     * Sized in onLayout and driven by overscroll, edge hits and touch release.
     */
    protected final Paper mPaper = new Paper();

    protected Listener mListener;
    protected onScrollListener mScrollListener;
    protected SlotAnimation mAnimation = null;
    protected Layout mLayout;
    protected SlotRenderer mRenderer;
    protected final Spec mSpec;
    /**
     * Slot to centre on when setSlotCount next runs, then reset to INDEX_NONE.
     */
    protected int mStartIndex = INDEX_NONE;

    // whether the down action happened while the view is scrolling.
    protected boolean mDownInScrolling;
    protected int mOverscrollEffect = OVERSCROLL_3D;
    protected boolean mShouldShowIndex = false;

    /**
     * Scratch rect reused by getSlotRect calls in this class; the next call overwrites it, so it
     * must not be kept.
     */
    protected final Rect mTempRect = new Rect();

    /**
     * Returned for touches off any slot, and marks that no start index is pending.
     */
    protected static final int INDEX_NONE = -1;

    /**
     * Order matters: the Layout must exist before setSlotSpec hands it the spec. The gesture
     * listener and layout come from overridable factories, which run here before any subclass
     * field initialisers.
     */
    public SlotView(AbstractEPhotoActivity activity, Spec spec) {
        mActivity = activity;
        mSpec = spec;
        mGestureDetector = new GestureDetector(activity, createGestureListener());
        mScroller = new ScrollerHelper(activity);
        mLayout = createLayout();
        setSlotSpec(spec);
    }

    protected Layout createLayout() {
        return new Layout();
    }

    protected MyGestureListener createGestureListener() {
        return new MyGestureListener();
    }

    /**
     * Brings a new renderer up to date at once with the current slot size and visible range,
     * because the Layout reports them only when they change.
     */
    public void setSlotRenderer(SlotRenderer slotDrawer) {
        mRenderer = slotDrawer;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mLayout.mSlotWidth, mLayout.mSlotHeight);
            mRenderer.onVisibleRangeChanged(getVisibleStart(), getVisibleEnd());
        }
    }

    /**
     * Scrolls so the slot's vertical centre meets the view's centre: slot 900..1100 in an 800 px
     * view gives (900 + 1100 - 800) / 2 = 600, which setScrollPosition then clamps. Out-of-range
     * indices are ignored.
     */
    public void setCenterIndex(int index) {
        int slotCount = mLayout.mSlotCount;
        if (index < 0 || index >= slotCount) {
            return;
        }
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        int position = (rect.top + rect.bottom - getHeight()) / 2;
        setScrollPosition(position);
    }

    /**
     * Scrolls the least amount that shows the whole slot: above the view it aligns the slot's top,
     * below it the slot's bottom, and a slot taller than the view keeps the current position. View
     * 0..800 and slot 900..1100 give 1100 - 800 = 300.
     */
    public void makeSlotVisible(int index) {
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        int visibleBegin = mScrollY;
        int visibleLength = getHeight();
        int visibleEnd = visibleBegin + visibleLength;
        int slotBegin = rect.top;
        int slotEnd = rect.bottom;

        int position = visibleBegin;
        if (visibleLength < slotEnd - slotBegin) {
            position = visibleBegin;
        } else if (slotBegin < visibleBegin) {
            position = slotBegin;
        } else if (slotEnd > visibleEnd) {
            position = slotEnd - visibleLength;
        }

        setScrollPosition(position);
    }

    /**
     * Clamps to [0, scroll limit] and moves the scroller there too, since render copies the
     * scroller's position back into mScrollY each frame.
     */
    public void setScrollPosition(int position) {
        position = Math.max(0, Math.min(position, mLayout.getScrollLimit()));
        mScroller.setPosition(position);
        updateScrollPosition(position, false);
    }

    /**
     * force makes the Listener hear the position even when it is unchanged; the Layout still
     * ignores an equal position.
     */
    public void setScrollPosition(int position, boolean force) {
        position = Math.max(0, Math.min(position, mLayout.getScrollLimit()));
        mScroller.setPosition(position);
        updateScrollPosition(position, force);
    }

    /**
     * Only stores the spec; nothing is recomputed until setSize or a new slot count.
     */
    public void setSlotSpec(Spec spec) {
        mLayout.setSlotSpec(spec);
    }

    @Override
    protected void onLayout(boolean changeSize, int l, int t, int r, int b) {
        // An unchanged size cannot move slots, so nothing is redone.
        if (!changeSize) return;

        // Make sure we are still at a resonable scroll position after the size
        // is changed (like orientation change). We choose to keep the center
        // visible slot still visible. This is arbitrary but reasonable.
        int visibleIndex =
                (mLayout.getVisibleStart() + mLayout.getVisibleEnd()) / 2;
        // Resizing reruns the Layout's computation, so slot size, columns and scroll limit are new
        // before makeSlotVisible clamps the position.
        mLayout.setSize(r - l, b - t);
        makeSlotVisible(visibleIndex);
        if (mOverscrollEffect == OVERSCROLL_3D) {
            mPaper.setSize(r - l, b - t);
        }
    }

    /**
     * Keeps mScrollY, the Layout's visible range and the Listener in step.
     */
    private void updateScrollPosition(int position, boolean force) {
        if (!force && position == mScrollY) return;
        mScrollY = position;
        mLayout.setScrollPosition(position);
        onScrollPositionChanged(position);
    }

    /**
     * The scroll limit is passed as the total.
     */
    protected void onScrollPositionChanged(int newPosition) {
        int limit = mLayout.getScrollLimit();
        if (mListener != null) mListener.onScrollPositionChanged(newPosition, limit);
    }

    /**
     * Returns a fresh Rect the caller may keep, unlike mTempRect.
     */
    public Rect getSlotRect(int slotIndex) {
        return mLayout.getSlotRect(slotIndex, new Rect());
    }

    /**
     * The detector sees every event first. A down stops any fling and records whether one was
     * running, so a touch that only stops scrolling selects nothing; mDownInScrolling must be read
     * before forceFinished ends the scroll. An up releases the paper effect. Every event is
     * consumed.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownInScrolling = !mScroller.isFinished();
                mScroller.forceFinished();
                break;
            case MotionEvent.ACTION_UP:
                mPaper.onRelease();
                invalidate();
                break;
        }
        return true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setScrollListener(onScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);

        if (mRenderer == null) return;
        mRenderer.prepareDrawing();

        long animTime = AnimationTime.get();
        // more records whether the fling still needs frames.
        boolean more = mScroller.advanceAnimation(animTime);
        // oldY lets the edge check spot the one frame in which the scroll first reaches 0 or the
        // limit.
        int oldY = mScrollY;
        updateScrollPosition(mScroller.getPosition(), false);

        boolean paperActive = false;
        if (mOverscrollEffect == OVERSCROLL_3D) {
            // Check if an edge is reached and notify mPaper if so.
            int newY = mScrollY;
            int limit = mLayout.getScrollLimit();
            // Fires only on the frame the edge is reached, not while resting there; the velocity
            // is negated at the bottom edge, so its sign tells the paper which edge was hit.
            if (oldY > 0 && newY == 0 || oldY < limit && newY == limit) {
                float v = mScroller.getCurrVelocity();
                if (newY == limit) v = -v;

                // I don't know why, but getCurrVelocity() can return NaN.
                if (!Float.isNaN(v)) {
                    mPaper.edgeReached(v);
                }
            }
            paperActive = mPaper.advanceAnimation();
        }

        // A paper effect still settling keeps frames coming.
        more |= paperActive;

        if (mAnimation != null) {
            more |= mAnimation.calculate(animTime);
        }

        // Slots are drawn in content coordinates, so the canvas is shifted by the scroll offset
        // and shifted back after.
        canvas.translate(-mScrollX, -mScrollY);
        more |= renderLayoutContent(canvas, paperActive);
        canvas.translate(mScrollX, mScrollY);

        // Invalidate only while something still animates, so an idle grid stops redrawing.
        if (more) invalidate();
    }

    /** Draws the visible slots; returns true when another frame is needed. */
    protected boolean renderLayoutContent(GLCanvas canvas, boolean paperActive) {
        boolean more = false;
        // Drawn from the last visible slot to the first, so lower indices paint over higher ones
        // where they overlap; every slot is drawn in pass 0.
        for (int i = mLayout.getVisibleEnd() - 1; i >= mLayout.getVisibleStart(); --i) {
            int r = renderItem(canvas, i, 0, paperActive);
            if ((r & RENDER_MORE_FRAME) != 0) more = true;
        }
        return more;
    }

    protected int renderItem(
            GLCanvas canvas, int index, int pass, boolean paperActive) {
        // Alpha and matrix are restored at the end, so one slot's paper transform, translation and
        // animation don't reach the next.
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA | GLCanvas.SAVE_FLAG_MATRIX);
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        if (paperActive) {
            // The paper transform is applied first, around the slot's content position, then the
            // translation to the slot's corner, so renderSlot draws from (0,0).
            canvas.multiplyMatrix(mPaper.getTransform(rect, mScrollY), 0);
        }
        canvas.translate(rect.left, rect.top, 0);
        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, index, rect);
        }
        int result = mRenderer.renderSlot(
                canvas, index, pass, rect.right - rect.left, rect.bottom - rect.top);
        canvas.restore();
        return result;
    }

    /** Lets a subclass restore its layout after the page comes back. */
    public void resume() {
    }

    /** Places the slots in rows of mUnitCount columns below mPaddingTop. */
    public class Layout {

        /**
         * Half-open range [mVisibleStart, mVisibleEnd) of slots in the rows touching the viewport;
         * 0,0 when empty.
         */
        protected int mVisibleStart;
        protected int mVisibleEnd;

        public int mSlotCount;
        protected int mSlotWidth;
        protected int mSlotHeight;
        protected int mSlotGap;
        protected int mSlotHorizontalGap;
        protected int mSlotVerticalGap;

        protected Spec mSpec;

        /**
         * Viewport size from setSize.
         */
        public int mWidth;
        public int mHeight;

        /**
         * Columns per row, at least 1 after initLayoutParameters; it is 0 before that, which
         * getSlotRect guards with max(1, ...).
         */
        protected int mUnitCount;
        /**
         * Height of all rows and gaps plus top and bottom padding; minus mHeight it gives the
         * scroll limit.
         */
        protected int mContentLength;
        public int mScrollPosition;

        /**
         * mVerticalPadding mirrors mPaddingTop and mHorizontalPadding equals the gap; setSlotCount
         * compares them to report a padding change.
         */
        protected int mVerticalPadding;
        protected int mHorizontalPadding;
        protected int mPaddingTop;
        protected int mPaddingBottom;
        protected boolean mIsPort;

        public void setSlotSpec(Spec spec) {
            mSpec = spec;
        }

        /**
         * An equal count returns false at once; otherwise everything is recomputed and true is
         * returned when either padding moved.
         */
        public boolean setSlotCount(int slotCount) {
            if (slotCount == mSlotCount) return false;
            mSlotCount = slotCount;
            int hPadding = mHorizontalPadding;
            int vPadding = mVerticalPadding;
            initLayoutParameters();
            return vPadding != mVerticalPadding || hPadding != mHorizontalPadding;
        }

        /**
         * Row-major: with 3 columns, width and height 300, gap 10 and top padding 20, index 4 is
         * column 1, row 1, so x = 10 + 310 = 320 and y = 20 + 310 = 330. Writes into and returns
         * the rect passed in.
         */
        public Rect getSlotRect(int index, Rect rect) {
            int col = index % Math.max(1, mUnitCount);
            int row = index / Math.max(1, mUnitCount);
            int x = mHorizontalPadding + col * (mSlotWidth + mSlotHorizontalGap);
            int y = mPaddingTop + row * (mSlotHeight + mSlotVerticalGap);
            rect.set(x, y, x + mSlotWidth, y + mSlotHeight);
            return rect;
        }

        public int getSlotWidth() {
            return mSlotWidth;
        }

        public int getSlotHeight() {
            return mSlotHeight;
        }

        /**
         * Derives the grid from spec, orientation, width and count, tells the renderer the slot
         * size and refreshes the visible range. Width is split evenly: width 1080, gap 10 and 4
         * columns give (1080 - 20 - 30) / 4 = 257, the 2 px left over going to the right edge.
         */
        protected void initLayoutParameters() {
            // the screen's orientation: a header over the grid (the people's groups) leaves it short
            mIsPort = mActivity.getResources().getConfiguration().orientation
                    != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            mUnitCount = Math.max(1, mIsPort ? mSpec.colsPort : mSpec.colsLand);
            int gap = Math.max(0, mSpec.slotGap);
            mSlotHorizontalGap = gap;
            mSlotVerticalGap = gap;
            mSlotGap = gap;
            mHorizontalPadding = gap;
            mPaddingTop = mSpec.paddingTop;
            mPaddingBottom = mSpec.paddingBottom;
            mVerticalPadding = mPaddingTop;
            // max(0) keeps a very narrow view from giving a negative width.
            mSlotWidth = Math.max(0, (mWidth - 2 * mHorizontalPadding - gap * (mUnitCount - 1)) / mUnitCount);
            mSlotHeight = mSlotWidth + mSpec.slotHeightAdditional;

            if (mRenderer != null) {
                mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
            }

            // Ceiling division: 10 slots in 4 columns need 3 rows. Gaps fall only between rows, so
            // 3 rows of 267 with gap 10 and padding 20/20 give 40 + 801 + 20 = 861.
            int rowCount = (mSlotCount + mUnitCount - 1) / mUnitCount;
            mContentLength = mPaddingTop + mPaddingBottom
                    + rowCount * mSlotHeight + Math.max(0, rowCount - 1) * mSlotVerticalGap;
            updateVisibleSlotRange();
        }

        /**
         * Height matters only for the visible range and the scroll limit.
         */
        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            initLayoutParameters();
        }

        /**
         * Takes whole rows touching the viewport. With row height 310, top padding 20, position
         * 700 and height 800: startRow = 680 / 310 = 2 and endRow = (1480 + 309) / 310 = 5, so
         * rows 2 to 4; both ends are clamped to mSlotCount, and max(1) avoids dividing by zero
         * before sizes are known.
         */
        protected void updateVisibleSlotRange() {
            int position = mScrollPosition;
            int rowHeight = Math.max(1, mSlotHeight + mSlotVerticalGap);
            int startRow = Math.max(0, (position - mPaddingTop) / rowHeight);
            int start = Math.max(0, Math.min(mUnitCount * startRow, mSlotCount));
            int endRow = (position + mHeight - mPaddingTop + rowHeight - 1) / rowHeight;
            int end = Math.max(start, Math.min(mUnitCount * Math.max(0, endRow), mSlotCount));
            setVisibleRange(start, end);
        }

        /**
         * Only a changed position recomputes the range.
         */
        public void setScrollPosition(int position) {
            if (mScrollPosition == position) return;
            mScrollPosition = position;
            updateVisibleSlotRange();
        }

        /**
         * The renderer hears only real changes; an empty range is stored as 0,0.
         */
        protected void setVisibleRange(int start, int end) {
            if (start == mVisibleStart && end == mVisibleEnd) return;
            if (start < end) {
                mVisibleStart = start;
                mVisibleEnd = end;
            } else {
                mVisibleStart = mVisibleEnd = 0;
            }
            if (mRenderer != null) {
                mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
            }
        }

        public int getVisibleStart() {
            return mVisibleStart;
        }

        public int getVisibleEnd() {
            return mVisibleEnd;
        }

        /**
         * Turns a view-relative touch into content coordinates by adding the scroll and removing
         * the padding, then rejects points above or left of the grid, right of the last column, in
         * a gap, or past the last slot. With width 300 and gap 10, x 315 gives column 1, remainder
         * 5 (in the slot); x 305 gives remainder 305 >= 300, a gap.
         */
        public int getSlotIndexByPosition(float x, float y) {
            int absoluteX = Math.round(x) - mHorizontalPadding;
            int absoluteY = Math.round(y) + mScrollPosition - mPaddingTop;
            if (absoluteX < 0 || absoluteY < 0) return INDEX_NONE;

            int columnIdx = absoluteX / (mSlotWidth + mSlotHorizontalGap);
            int rowIdx = absoluteY / (mSlotHeight + mSlotVerticalGap);
            if (columnIdx >= mUnitCount) return INDEX_NONE;
            if (absoluteX % (mSlotWidth + mSlotHorizontalGap) >= mSlotWidth) return INDEX_NONE;
            if (absoluteY % (mSlotHeight + mSlotVerticalGap) >= mSlotHeight) return INDEX_NONE;

            int index = rowIdx * mUnitCount + columnIdx;
            return index >= mSlotCount ? INDEX_NONE : index;
        }

        /**
         * Content shorter than the view gives 0, so it cannot scroll.
         */
        public int getScrollLimit() {
            int limit = mContentLength - mHeight;
            return limit <= 0 ? 0 : limit;
        }
    }

    /** Turns gestures into scrolls, flings, taps and long taps on slots. */
    protected class MyGestureListener implements GestureDetector.OnGestureListener {
        /**
         * True between a Listener onDown and its matching onUp, so each press reports at most one
         * of each.
         */
        private boolean isDown;

        // We call the listener's onDown() when our onShowPress() is called and
        // call the listener's onUp() when we receive any further event.
        @Override
        public void onShowPress(MotionEvent e) {
            // Holds the render lock while reading the Layout and calling the Listener; the finally
            // releases it on the early return as well.
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            try {
                if (isDown) return;
                int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
                if (index != INDEX_NONE) {
                    isDown = true;
                    if (mListener != null) mListener.onDown(index);
                }
            } finally {
                root.unlockRenderThread();
            }
        }

        /**
         * Ends a press reported by onShowPress, if any; byLongPress tells the Listener whether a
         * long tap follows.
         */
        protected void cancelDown(boolean byLongPress) {
            if (!isDown) return;
            isDown = false;
            if (mListener != null) mListener.onUp(byLongPress);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The down itself is handled in onTouch.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1,
                MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a finger moving down scrolls toward position 0; with no
            // room to scroll the fling is dropped.
            cancelDown(false);
            int scrollLimit = mLayout.getScrollLimit();
            if (scrollLimit == 0) return false;
            mScroller.fling((int) -velocityY, 0, scrollLimit);
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                MotionEvent e2, float distanceX, float distanceY) {
            cancelDown(false);
            // distanceY is already the scroll delta, positive for an upward drag, so unlike
            // onFling it is not negated; the overshoot the scroller returns past [0, limit] feeds
            // the paper effect.
            int overDistance = mScroller.startScroll(
                    Math.round(distanceY), 0, mLayout.getScrollLimit());
            if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0) {
                mPaper.overScroll(overDistance);
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelDown(false);
            // A tap that only stopped a running fling selects nothing.
            if (mDownInScrolling) return true;
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
            if (index != INDEX_NONE && mListener != null) mListener.onSingleTapUp(index);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // cancelDown(true) runs first so the Listener's onUp knows a long tap follows.
            cancelDown(true);
            if (mDownInScrolling) return;
            lockRendering();
            try {
                int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
                if (index != INDEX_NONE && mListener != null) mListener.onLongTap(index);
            } finally {
                unlockRendering();
            }
        }
    }

    public boolean setSlotCount(int slotCount) {
        boolean changed = mLayout.setSlotCount(slotCount);

        // mStartIndex is applied the first time setSlotCount is called.
        if (mStartIndex != INDEX_NONE) {
            // Centring runs after the Layout has the new count, so the slot's rect and the scroll
            // limit are current.
            setCenterIndex(mStartIndex);
            mStartIndex = INDEX_NONE;
        }
        // Reset the scroll position to avoid scrolling over the updated limit.
        setScrollPosition(mScrollY);
        return changed;
    }

    public int getVisibleStart() {
        return mLayout.getVisibleStart();
    }

    public int getVisibleEnd() {
        return mLayout.getVisibleEnd();
    }

    public int getScrollX() {
        return mScrollX;
    }

    public int getScrollY() {
        return mScrollY;
    }
}
