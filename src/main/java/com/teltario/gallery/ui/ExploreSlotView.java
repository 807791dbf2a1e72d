/*
 * Renders a vertical column of variable-height slots on a GL canvas, and turns touch, wheel and
 * stylus-hover input into scrolling and slot callbacks. The inner Layout keeps each slot's height,
 * the total content length and the visible index range. It updates that range step by step from
 * the stored offset of the first visible slot whenever the scroll position changes. Gestures only
 * move the scroller; each render frame copies the scroller position into mScrollY and the layout,
 * then draws the big title and the visible slots through the SlotRenderer. Because
 * initLayoutParameters reads the spec, the spec must be set before sizing, and the listener must
 * be set before any scroll change, since onScrollPositionChanged calls it directly.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.teltario.commonres.AsusResBigTitleUtils;
import com.teltario.gallery.anim.Animation;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.EventViewUtils;
import com.teltario.gallery.util.PenUtils;

import java.util.Arrays;

/**
 * A GL view whose drawing is entirely delegated to a SlotRenderer, one call per visible slot, with
 * this class owning geometry, scrolling and hit-testing.
 */
public class ExploreSlotView extends GLView {

    private static final String TAG = "ExploreSlotView";

    /**
     * Assigned in renderItem to the rect returned by getSlotRect, which is the shared mTempRect,
     * so its contents change whenever that scratch rect is reused.
     */
    public static Rect mcurect;
    private int mstart = 0;
    private int mend = 0;
    /**
     * Rewritten at the end of every render frame: true while the scroller is still moving, false
     * once it has finished.
     */
    private boolean mIsscrollmove = false;

    private final GestureDetector mGestureDetector;
    private final ScrollerHelper mScroller;
    private final Handler mHandler;
    /**
     * Last touch Y seen by touchToMove; it is updated only when the finger has moved at least one
     * pixel, so slow drifts below that threshold accumulate.
     */
    private float my = (float) 0;

    private AbstractEPhotoActivity mActivity;
    private ExploreManager mExploreManager;

    /**
     * Cleared by touchToMove as soon as a drag of one pixel or more is seen, and set again on
     * ACTION_UP.
     */
    private boolean mIsDraw = true;

    /**
     * getSlotHeight may return -1 to request the layout's default height, and renderSlot returns a
     * bit set of RENDER_MORE_PASS and RENDER_MORE_FRAME that drives the multi-pass loop in render.
     */
    public static interface SlotRenderer {
        public Integer getSlotHeight(int slot);
        public Rect initBigTitleTexture(Context actvity, String title, int height, Rect rect);
        public void prepareDrawing();
        public int renderSlot(GLCanvas canvas, int slot, int pass, int width, int height);
        public void renderBigTitle(GLCanvas canvas);
        public void onSlotSizeChanged(int width, int height);
        public void onVisibleRangeChanged(int visibleStart, int visibleEnd);
        public ExploreManager.ExploreEvent getEventByPosition(int position, Point point);
    }

    /**
     * Progress is eased by a DecelerateInterpolator with factor 4 over 1500 ms; subclasses read
     * the stored progress in apply, which renderItem calls once per slot while the animation is
     * active.
     */
    public static abstract class SlotAnimation extends Animation {
        protected float mProgress = 0;

        public SlotAnimation() {
            setInterpolator(new DecelerateInterpolator(4));
            setDuration(1500);
        }

        @Override
        protected void onCalculate(float progress) {
            mProgress = progress;
        }

        abstract public void apply(GLCanvas canvas, int slotIndex, Rect target);
    }

    public static class RisingAnimation extends SlotAnimation {

        private static final int RISING_DISTANCE = 128;

        @Override
        public void apply(
                GLCanvas canvas, int slotIndex, Rect target) {
            // Slots start 128 units along z and settle to 0; at progress 0.5 the offset is 64.
            canvas.translate(0, 0, RISING_DISTANCE * (1 - mProgress));
        }
    }

    /**
     * Used only when mOverscrollEffect is OVERSCROLL_3D, both for edge glow and for per-slot
     * transforms.
     */
    private final Paper mPaper = new Paper();
    /**
     * Whether the previous frame still had animation; a change from true to false is what posts
     * onUserInteractionEnd.
     */
    private boolean mMoreAnimation = false;
    private SlotAnimation mAnimation = null;
    private final Layout mLayout = new Layout();
    private SlotRenderer mRenderer;
    private Listener mListener;
    /**
     * A slot to center once the next slot count arrives; setSlotCount consumes it and resets it to
     * -1.
     */
    private int mStartIndex = -1;

    private AutoScrollThread mAutoScrollThread;
    // whether the down action happened while the view is scrolling.
    private boolean mDownInScrolling;

    private UserInteractionListener mUIListener;

    private static final int OVERSCROLL_3D = 0;
    private static final int OVERSCROLL_NONE = 2;

    private int mOverscrollEffect = OVERSCROLL_NONE;

    // Scratch buffer for the slots that request another render pass.
    private int[] mRequestRenderSlots = new int[16];

    /**
     * Platform scaled factor that converts an AXIS_VSCROLL value into pixels for wheel scrolling.
     */
    private final float kScrollFactor;

    /**
     * No-op adapter, so callers override only the callbacks they need.
     */
    public static class SimpleListener implements Listener {
        @Override public void onDown(int index) {}
        @Override public void onUp(boolean followedByLongPress) {}
        @Override public void onScrollPositionChanged(int position, int total) {}
        @Override public void onLongTap(int index) {}
        @Override public void onEventTrigger(int index, ExploreManager.ExploreEvent event) {}
        @Override public void onActionBarTitleFadingEffect(CharSequence title, int scrollState) {}
    }

    public static interface Listener {
        public void onDown(int index);
        public void onUp(boolean followedByLongPress);
        public void onScrollPositionChanged(int position, int total);
        public void onLongTap(int index);
        public void onEventTrigger(int index, ExploreManager.ExploreEvent event);
        public void onActionBarTitleFadingEffect(CharSequence title,int scrollState);
    }

    /**
     * Of these fields, the layout reads only the three big-title values; a null bigTitleText turns
     * off the title drawing, the extra top padding and the action-bar fading.
     */
    public static class Spec {
        public int slotHeightAdditional = 0;

        // The number of rows we want to show in this view.
        public int rowsLand = -1;

        public int rowsPort = -1;

        public int slotGap = -1;

        public int bigTitleHeight = -1;
        public int bigTitleMarginBottom = -1;
        public String bigTitleText = null;
    }

    /**
     * Shared scratch rect: setCenterIndex, makeSlotVisible and renderItem all receive this same
     * object back from getSlotRect, so a result must be used before the next call.
     */
    private final Rect mTempRect = new Rect();

    /**
     * Works in content coordinates, where y grows from the top of the content; render translates
     * the canvas by -mScrollY to map them onto the view.
     */
    public class Layout {
        private int mSlotCount;
        private int mDefaultSlotHeight;
        private Spec mSpec;

        private int mVisibleStart;
        private int mVisibleEnd;
        private int mScrollPosition;
        private int mContentLength;

        private int mWidth;
        private int mHeight;
        private int mSlotWidth;

        /**
         * Offset of the first visible slot's top within the slot area (padding excluded), kept in
         * step with mVisibleStart so ranges and rects can be found without summing from slot 0.
         */
        private int mStartSlotPosition;
        /**
         * Offset just past the last visible slot, including its trailing gap.
         */
        private int mEndSlotPosition;
        private int mSlotHorizontalGap;
        private int mSlotVerticalGap;
        private int mVerticalPaddingForNonslotView;

        /**
         * Length equals mSlotCount after setSlotCount; every height is recomputed by
         * initLayoutParameters.
         */
        private int mSlotHeight[] = new int[0];

        private int mUnitCount = 1;

        private IntegerAnimation mVerticalPadding = new IntegerAnimation();
        private IntegerAnimation mHorizontalPadding = new IntegerAnimation();

        /**
         * The big-title height plus its bottom margin, minus the event vertical padding, or 0
         * without a title.
         */
        protected int mPaddingTop;

        /**
         * Filled in place by the renderer and used by renderBigTitle as the translation for the
         * title.
         */
        protected Rect mBigTitleTextureRect = new Rect();

        public void setSlotSpec(Spec spec) {
            mSpec = spec;
        }

        /**
         * Returns true only when a padding target moved; passing the current count returns false
         * without recomputing anything. The height array is reallocated and refilled, so every
         * slot height is queried again from the renderer.
         */
        public boolean setSlotCount(int slotCount) {
            if (slotCount == mSlotCount) return false;
            boolean invalidate = false;
            // Animation is enabled only when a non-empty set is replaced, so the first count makes
            // the padding jump straight to its target; the animation disables itself again on
            // completion.
            if (mSlotCount != 0) {
                mHorizontalPadding.setEnabled(true);
                mVerticalPadding.setEnabled(true);
            }
            mSlotHeight = new int[slotCount];
            mSlotCount = slotCount;
            int oldPaddingX = mHorizontalPadding.getTarget();
            int oldPaddingY = mVerticalPadding.getTarget();
            initLayoutParameters();
            if (oldPaddingY != mVerticalPadding.getTarget() ||
                oldPaddingX != mHorizontalPadding.getTarget()) {
                invalidate = true;
            }
            return invalidate;
        }

        /**
         * Offsets are summed from the stored top of the first visible slot, forward or backward
         * to the index. An index past the height array
         * leaves rect unchanged.
         */
        public Rect getSlotRect(int index, Rect rect) {
            // Get the position for the default type view first.
            // Modify its according position for event view.
            int x = (mWidth - mSlotWidth) / 2;
            // Example: paddingTop 0, vertical padding 0, event padding 10 and mStartSlotPosition
            // 300 put the first visible slot at y=310; with slot heights 200 and 250 and a gap of
            // 20, slot start+2 lands at 310+220+270=800.
            int y = mPaddingTop + mVerticalPadding.get()
                    + EventViewUtils.getEventVerticalPadding(mActivity)
                    + mStartSlotPosition;

            if (index < mSlotHeight.length) {
                int start = mLayout.getVisibleStart();
                // Runs only for an index above the visible start, stepping back one slot plus gap
                // at a time; the next loop runs only for an index below it.
                for (int i = index; i < start; ++i) {
                    y -= mSlotHeight[i] + mSlotVerticalGap;
                }
                for (int i = start; i < index; ++i) {
                    y += mSlotHeight[i] + mSlotVerticalGap;
                }

                rect.set(x, y, x + mSlotWidth, y + mSlotHeight[index]);
            }

            return rect;
        }

        /**
         * Once the height array is non-empty, a renderer must be set before this runs, because
         * initLayoutParameters calls it for every slot without a null check.
         */
        private int getSlotHeight(int index) {
            // Get slot height specifically for the corresponding event view.
            int height = mRenderer.getSlotHeight(index);

            // Give the height of default type slot as default if event view does not specify height.
            return height == -1 ? mDefaultSlotHeight : height;
        }

        /**
         * The order matters: slot width comes before the default height that derives from it, and
         * heights come before content length. mStartSlotPosition is rebuilt from the heights above
         * mVisibleStart, so the visible range stays anchored to the same first slot.
         */
        private void initLayoutParameters() {

            // Kept so the explore manager is re-laid out only when the slot width changes; the
            // width is the event-slot width for the view, capped at 1.3 times the shorter screen
            // side, and 0 before the view is sized.
            int oldWidth = mSlotWidth;
            // Example: title height 100, margin 20 and event padding 10 give mPaddingTop 110;
            // getSlotRect adds the event padding back, so slots start at 120 plus the animated
            // padding, just under the title and margin.
            int visibleHeight = mSpec.bigTitleText != null ?
                    mSpec.bigTitleHeight + mSpec.bigTitleMarginBottom - EventViewUtils.getEventVerticalPadding(mActivity) : 0;
            mPaddingTop = visibleHeight;

            // Calculate mSlotWidth for the default type slot.
            mSlotWidth = Math.min(
                    mWidth != 0 ? EventViewUtils.getEventSlotWidth(mActivity, mWidth, 1) : 0,
                    (int) (Math.min(EPhotoUtils.getScreenWidth(mActivity),
                            EPhotoUtils.getScreenHeight(mActivity)) * 1.3));

            // Calculate mDefaultSlotHeight for the default type slot.
            mDefaultSlotHeight = EventViewUtils.getEventSlotHeight(mSlotWidth, mActivity.getApplicationContext());

            mSlotHorizontalGap = EventViewUtils.getEventSlotHorizontalGap(mActivity);
            mSlotVerticalGap = EventViewUtils.getEventSlotVerticalGap(mActivity);
            mVerticalPaddingForNonslotView = EventViewUtils.getEventVerticalPaddingForNonslotView();

            mContentLength = 0;
            mStartSlotPosition = 0;

            if (oldWidth != mSlotWidth) {
                mExploreManager.layout(0, 0, mSlotWidth, mHeight);
            }

            // Example of the total that follows: heights 200, 300 and 250, gap 20, event padding
            // 10, non-slot padding 40 and no title give 750+40+20+40+0=850.
            for (int i = 0; i < mSlotHeight.length; ++i) {
                mSlotHeight[i] = getSlotHeight(i);
                mContentLength += mSlotHeight[i];
                if (i < mVisibleStart) {
                    mStartSlotPosition += mSlotHeight[i] + mSlotVerticalGap;
                }
            }

            // Calculate mContentLength
            mContentLength += (mSlotCount - 1) * mSlotVerticalGap
                           + EventViewUtils.getEventVerticalPadding(mActivity) * 2
                           + mVerticalPaddingForNonslotView
                           + mPaddingTop;

            // These parameters may be changed in onLayout(). Call onSlotSizeChanged() again to notify the change.
            if (mRenderer != null) {
                // The renderer fills the title rect in place; its return value is ignored and the
                // field keeps the same object.
                Rect title = mBigTitleTextureRect;
                mRenderer.initBigTitleTexture(mActivity, mSpec.bigTitleText,
                        mSpec.bigTitleHeight, title);
                mBigTitleTextureRect = title;
                mRenderer.onSlotSizeChanged(mSlotWidth, mDefaultSlotHeight);
            }

            // Jumps straight to the target while the animation is disabled, otherwise animates
            // over 180 ms; getSlotRect reads the current animated value.
            mVerticalPadding.startAnimateTo(mVerticalPaddingForNonslotView);
            mHorizontalPadding.startAnimateTo(
                    EventViewUtils.getEventSlotHorizontalPadding(mActivity));
            // Run last, so the visible range is measured against the freshly computed heights and
            // offsets.
            updateVisibleSlotRange();
        }

        /**
         * Called from onLayout; the width feeds the slot-width calculation and the height sets how
         * far the visible range extends.
         */
        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            initLayoutParameters();
        }

        /**
         * Starts from the stored first visible slot and walks forward or backward instead of
         * summing from slot 0. Example: heights of 200, gap 20, start 0 at offset 0, position 500,
         * height 800: the bottoms 220 and 440 are below 500, so start is 2 at 440; end grows until
         * 1320 exceeds 1300, so end is 6.
         */
        private void updateVisibleSlotRange() {
            int position = mScrollPosition - mVerticalPaddingForNonslotView - mPaddingTop;
            position = Math.max(0, position);
            // Guards against a stale start index after the slot count has shrunk.
            int start = Math.min(mVisibleStart, mSlotHeight.length);
            int end;
            int startPosition, endPosition;
            if (mStartSlotPosition <= position) {
                startPosition = mStartSlotPosition;

                while (start < mSlotHeight.length) {
                    int bottom = startPosition + mSlotHeight[start] + mSlotVerticalGap;
                    if (bottom >= position) {
                        break;
                    }
                    startPosition += mSlotHeight[start] + mSlotVerticalGap;
                    ++start;
                }
            } else {
                // Backward example: start 2 at offset 440 with position 100 steps to offset 220
                // (still at or above 100, keep going), then to 0, which is below 100, so it stops
                // at start 0, offset 0.
                startPosition = mStartSlotPosition;
                while (start > 0) {
                    startPosition -= mSlotHeight[start - 1] + mSlotVerticalGap;
                    if (startPosition >= position) {
                        --start;
                        continue;
                    }
                    // An offset that would go negative is pinned to 0 and the walk stops there.
                    if (startPosition < 0) {
                        --start;
                        startPosition = 0;
                        break;
                    }
                    --start;
                    break;
                }
            }
            end = start;
            endPosition = startPosition;
            // Always takes at least one slot when any remain, and stops at the first slot whose
            // bottom passes the end of the view.
            while (end < mSlotHeight.length) {
                endPosition += mSlotHeight[end] + mSlotVerticalGap;
                ++end;
                if (endPosition > position + mHeight) {
                    break;
                }
            }
            setVisibleRange(start, end, startPosition, endPosition);
        }

        /**
         * Unclamped; the outer setScrollPosition clamps before calling this.
         */
        public void setScrollPosition(int position) {
            if (mScrollPosition == position) return;
            mScrollPosition = position;
            updateVisibleSlotRange();
        }

        /**
         * An empty range resets every index and offset to 0, and the renderer is notified only
         * when something actually changed.
         */
        private void setVisibleRange(int start, int end, int startPosition, int endPosition){
            if (start == mVisibleStart && end == mVisibleEnd
                    && startPosition == mStartSlotPosition
                    && endPosition == mEndSlotPosition) return;
            if (start < end ) {
                mVisibleStart = start;
                mVisibleEnd = end;
                mStartSlotPosition = startPosition;
                mEndSlotPosition = endPosition;
            } else {
                mEndSlotPosition = 0;
                mStartSlotPosition = 0;
                mVisibleEnd = 0;
                mVisibleStart = 0;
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
         * Adds the scroll offset to turn a view point into content space, then tests only the
         * visible slots. Example: a tap at y=100 with scroll 500 checks content y=600; in a slot
         * spanning 450 to 650, point.y becomes 150. Returns -1 when no visible slot contains the
         * point.
         */
        public int getSlotIndexByPosition(float xf, float yf, Point point, boolean clip) {
            int x = Math.round(xf);
            int y = Math.round(yf);

            y = y + mScrollPosition;

            Rect r = new Rect();

            int slotNums = mVisibleEnd;

            for (int i = mVisibleStart; i < slotNums; ++i) {
                getSlotRect(i, r);
                if (r.contains(x, y)) {
                    // Set the point to be the relative point of the
                    // corresponding slot
                    if (point != null) {
                        point.x = x - r.left;
                        point.y = y - r.top;
                    }

                    if (!clip) return i >= mSlotCount ? -1 : i;
                    return i >= mSlotCount ? -1 : i;
                }
            }
            return -1;
        }

        /**
         * Example: content 850 in an 800-high view allows scrolling by 50; content shorter than
         * the view gives 0.
         */
        public int getScrollLimit() {
            int limit = mContentLength - mHeight;
            return limit <= 0 ? 0 : limit;
        }

        public boolean advanceAnimation(long now) {
            boolean more = mVerticalPadding.calculate(now);
            // The compound or-assignment still calculates the horizontal animation even when the
            // vertical one reports more frames.
            more |= mHorizontalPadding.calculate(now);
            return more;
        }

        /**
         * The index must lie within the height array. A change above the visible range shifts the
         * scroll by the same amount, so the content on screen stays put; for example, slot 0
         * growing from 200 to 260 with start 2 moves the scroll from 500 to 560. mScrollY and the
         * scroller are updated too, so render does not pull the old position back.
         */
        public void updateSlotHeight(int index) {
            Log.d("test", "updateSlotHeight: " + index);
            int newHeight = getSlotHeight(index);
            int diff = newHeight - mSlotHeight[index];
            if (diff == 0) return;

            mSlotHeight[index] += diff;
            if (index < mVisibleStart) {
                mScrollPosition += diff;
                mStartSlotPosition += diff;
                mScrollY = mScrollPosition;
                mScroller.setPosition(mScrollPosition);
            } else if (index < mVisibleEnd) {
                mEndSlotPosition += diff;
            }

            mContentLength += diff;

            // If the visible span has become shorter than the view while later slots remain, the
            // range is recomputed to pull them in.
            if ((mEndSlotPosition - mStartSlotPosition < mHeight) && (mVisibleEnd < mSlotCount)) {
                updateVisibleSlotRange();
            }
            Log.d("test", "mSlotHeight: " + Arrays.toString(mSlotHeight));
        }
    }

    public ExploreSlotView(AbstractEPhotoActivity activity, Spec spec, ExploreManager exploreManager) {
        mGestureDetector = new GestureDetector(activity, new MyGestureListener());
        mScroller = new ScrollerHelper(activity);
        mHandler = new SynchronizedHandler(activity.getGLRoot());

        mActivity = activity;
        mExploreManager = exploreManager;

        // Converts one wheel notch into a pixel distance matching the platform scroll speed.
        kScrollFactor = ViewConfiguration.get(activity).getScaledVerticalScrollFactor();

        // Must come before any sizing or slot count, because initLayoutParameters reads the spec.
        setSlotSpec(spec);
    }

    /**
     * Pushes the current slot size and visible range at once, so a renderer set after layout
     * starts out consistent.
     */
    public void setSlotRenderer(SlotRenderer slotDrawer) {
        mRenderer = slotDrawer;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mLayout.mSlotWidth, mLayout.mDefaultSlotHeight);
            mRenderer.onVisibleRangeChanged(getVisibleStart(), getVisibleEnd());
        }
    }

    /**
     * Example: a slot spanning 1000 to 1200 in an 800-high view gives (2200-800)/2=700;
     * setScrollPosition then clamps it to the scroll limit.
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
     * Scrolls as little as possible: a slot taller than the view leaves the scroll alone, a slot
     * above is top-aligned, and a slot below is bottom-aligned. Example: with the view at 500 to
     * 1300, a slot at 1250 to 1450 gives 1450-800=650.
     */
    public void makeSlotVisible(int index) {
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        int visibleBegin = mScrollY;
        int visibleLength = getHeight();
        int visibleEnd = visibleBegin + visibleLength;
        int slotBegin = rect.top;
        int slotEnd = rect.bottom;

        int position;
        if (visibleLength < slotEnd - slotBegin) {
            position = visibleBegin;
        } else if (slotBegin < visibleBegin) {
            position = slotBegin;
        } else if (slotEnd > visibleEnd) {
            position = slotEnd - visibleLength;
        } else {
            position = visibleBegin;
        }
        setScrollPosition(position);
    }

    /**
     * The scroller is set first because render copies the scroller position into mScrollY on every
     * frame; setting only mScrollY would be undone on the next frame.
     */
    public void setScrollPosition(int position) {
        position = Utils.clamp(position, 0, mLayout.getScrollLimit());
        mScroller.setPosition(position);
        updateScrollPosition(position, false);
    }

    public void setSlotSpec(Spec spec) {
        mLayout.setSlotSpec(spec);
    }



    /**
     * Recomputes the height of just this slot and adjusts the scroll, offsets and content length
     * by the difference.
     */
    public void onContentChanged(int index) {
        mLayout.updateSlotHeight(index);
    }

    @Override
    public void addComponent(GLView view) {
        // The view draws its slots itself and accepts no child views.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        // The middle visible index is taken before resizing, so after setSize the same slot is
        // brought back into view; for example, start 4 and end 9 keep slot 6.
        if (!changed)
            return;
        int visibleIndex = (mLayout.getVisibleStart() + mLayout.getVisibleEnd()) / 2;

        int width = right - left;
        int height = bottom - top;
        mLayout.setSize(width, height);
        makeSlotVisible(visibleIndex);
        if (mOverscrollEffect == OVERSCROLL_3D) {
            mPaper.setSize(width, height);
        }
    }

    /**
     * With no slots yet, the animation still starts but no redraw is requested.
     */
    public void startRisingAnimation() {
        mAnimation = new RisingAnimation();
        mAnimation.start();
        if (mLayout.mSlotCount != 0) {
            invalidate();
        }
    }

    /**
     * Skips the work when the position is unchanged, unless force is set; otherwise it updates
     * mScrollY, the layout range and the listener, in that order.
     */
    private void updateScrollPosition(int position, boolean force) {
        if (!force && (position == mScrollY)) return;
        mScrollY = position;
        mLayout.setScrollPosition(position);
        onScrollPositionChanged(position);
    }

    /**
     * Example with a 120-high title: position 80 gives state 0 and position 200 gives state 1; the
     * fading helper receives the negated position.
     */
    protected void onScrollPositionChanged(int position) {
        int limit = mLayout.getScrollLimit();
        mListener.onScrollPositionChanged(position, limit);

        // Big title fading effect
        if(null != mLayout.mSpec.bigTitleText){
            int state = position <= mLayout.mSpec.bigTitleHeight ? 0 : 1;
            CharSequence title = AsusResBigTitleUtils.getFadingEffectTitle(-position, state, mActivity, mLayout.mSpec.bigTitleText, 0);
            mListener.onActionBarTitleFadingEffect(title, state);
        }
    }

    /**
     * Returns a fresh rect that the caller owns, unlike the shared mTempRect used internally.
     */
    public Rect getSlotRect(int slotIndex) {
        Rect rect = new Rect();
        return mLayout.getSlotRect(slotIndex, rect);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (mUIListener != null) mUIListener.onUserInteraction();
        // The detector is fed before the switch, so gesture callbacks for this event run first;
        // mDownInScrolling set below is read by the later long-press and tap callbacks.
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Must be read before forceFinished, which makes the scroller report finished; a
                // touch that stops a fling is then not treated as a tap or long press.
                mDownInScrolling = !mScroller.isFinished();
                mScroller.forceFinished();
                my = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mIsDraw = true;
                Log.e(TAG,"ACTION_UP");
                mPaper.onRelease();
                invalidate();
                break;
           case MotionEvent.ACTION_MOVE:
               touchToMove(event);
               break;
        }
        return true;
    }

    /**
     * Any vertical move of one pixel or more clears mIsDraw and becomes the new reference point.
     */
    private void touchToMove(MotionEvent ev) {
        float y = ev.getY();
        if (Math.abs(y - my) >= 1.0f) {
            mIsDraw = false;
            my = y;
        }
    }

    @Override
    protected boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // Wheel up (positive value) gives a negative delta, scrolling toward the top; for
            // example, a value of 1 with a factor of 64 scrolls by -64.
            int delta = -Math.round(kScrollFactor * v);
            int overDistance = mScroller.startScroll(
                    delta, 0, mLayout.getScrollLimit());
            // Any overshoot the scroller reports is passed to the paper only in the 3D overscroll
            // mode.
            if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0) {
                mPaper.overScroll(overDistance);
            }
            invalidate();
            return true;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }

    /**
     * Time the stylus entered the view or last left an edge band; auto-scroll begins only after
     * hovering in a band for more than 300 ms.
     */
    long startTime = 0;
    @Override
    protected boolean onHover(MotionEvent event) {
        if (this.getWidth() == 0) return true;
        if (PenUtils.isAutoScrollingEnabled(mActivity)) {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                startTime = System.currentTimeMillis();
                if (event.getY() < EPhotoUtils.getAutoScrollRange()) {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_ARROW_UP);
                } else if (event.getY() > this.getHeight() - EPhotoUtils.getAutoScrollRange()) {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_ARROW_DOWN);
                } else {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_HOVER);
                }

                return true;

            } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                if (event.getY() < EPhotoUtils.getAutoScrollRange()) {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_ARROW_UP);

                    // The null check allows at most one auto-scroll thread to be started from here
                    // at a time.
                    if (System.currentTimeMillis() - startTime > 300L
                            && mAutoScrollThread == null) {
                        mAutoScrollThread = new AutoScrollThread(true);
                        mAutoScrollThread.start();
                    }

                } else if (event.getY() > this.getHeight() - EPhotoUtils.getAutoScrollRange()) {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_ARROW_DOWN);

                    if (System.currentTimeMillis() - startTime > 300L
                            && mAutoScrollThread == null) {
                        mAutoScrollThread = new AutoScrollThread(false);
                        mAutoScrollThread.start();
                    }

                } else {
                    PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_HOVER);
                    // Leaving a band stops any running thread and restarts the 300 ms timer, so
                    // coming back in waits again.
                    if (mAutoScrollThread != null) {
                        mAutoScrollThread.stopThread();
                        mAutoScrollThread = null;
                    }
                    startTime = System.currentTimeMillis();
                }
                return true;

            } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                PenUtils.setStylusIcon((View)this.getGLRoot(), PenUtils.STYLUS_ICON_HOVER);
                if (mAutoScrollThread != null) {
                    mAutoScrollThread.stopThread();
                    mAutoScrollThread = null;
                }
            }
        }

        return true;
    }

    /**
     * isDown records whether onDown was reported, so cancelDown sends onUp at most once per press.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener {
        private boolean isDown;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Hit-testing happens while holding the render-thread lock, as onLongPress does
            // through lockRendering.
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            try {
                if (isDown) return;
                int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY(), null, false);
                if (index != -1) {
                    isDown = true;
                    mListener.onDown(index);
                }
            } finally {
                root.unlockRenderThread();
            }
        }

        private void cancelDown(boolean byLongPress) {
            if (!isDown) return;
            isDown = false;
            mListener.onUp(byLongPress);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Any pending press is ended first; with nothing to scroll (limit 0) the fling is
            // declined.
            cancelDown(false);
            int limit = mLayout.getScrollLimit();
            if (limit == 0) return false;
            // The velocity is negated because a finger moving up gives a negative velocityY but
            // must increase the scroll position.
            mScroller.fling((int) (-velocityY), 0, limit);
            if (mUIListener != null) mUIListener.onUserInteractionBegin();
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            cancelDown(false);
            // distanceY is already old minus new, so it is positive when the finger moves up and
            // the content scrolls down.
            int overDistance = mScroller.startScroll(Math.round(distanceY), 0,
                    mLayout.getScrollLimit());
            if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0) {
                mPaper.overScroll(overDistance);
            }
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // onUp is reported before the mDownInScrolling check, so a long press that ends a
            // fling still closes the press.
            cancelDown(true);
            if (mDownInScrolling) return;
            lockRendering();
            try {
                int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY(), null, false);
                if (index != -1) {
                    mListener.onLongTap(index);
                }
            } finally {
                unlockRendering();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.e(TAG,"onSingleTapUp");
            cancelDown(false);
            if (mDownInScrolling) return true;
            Point point = new Point();
            // The slot-relative point lets the renderer resolve which event inside the slot was
            // tapped; NONE means nothing is triggered.
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY(), point, true);
            if (index != -1) {
                ExploreManager.ExploreEvent result = mRenderer.getEventByPosition(index, point);
                if (result != ExploreManager.ExploreEvent.NONE){
                    mListener.onEventTrigger(index, result);
                }
            }
            return true;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // Reuse the given array, or double its size until it is at least the
    // given size. The content is not copied in that case.
    private static int[] expandIntArray(int[] array, int size) {
        while(array.length < size) array = new int[array.length * 2];
        // Example: length 16 with size 40 grows to 32 and then 64; any size up to the current
        // length returns the array as is.
        return array;
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        // Holds the same monitor that AutoScrollThread uses, so auto-scroll steps never interleave
        // with a frame.
        synchronized (this) {
            if (mRenderer == null) { return; }

            mRenderer.prepareDrawing();
            long now = AnimationTime.get();
            // Use "|" instead of "||" so that both animations advance.
            boolean more = mScroller.advanceAnimation(now) | mLayout.advanceAnimation(now);
            int scrollX = mScrollX;
            // Scroll input only moves the scroller; this is where its position reaches mScrollY,
            // the visible range and the listener on every frame.
            updateScrollPosition(mScroller.getPosition(), false);
            boolean wantsHighlight = false;

            if (mOverscrollEffect == OVERSCROLL_3D) {
                int newScrollX = mScrollX;
                int limit = mLayout.getScrollLimit();
                // Only in 3D mode: crossing onto either scroll edge hands the current velocity,
                // negated at the far edge, to the paper.
                if (((scrollX > 0 && newScrollX == 0) || (scrollX < limit) && newScrollX == limit)) {
                    float v = mScroller.getCurrVelocity();
                    if (newScrollX == limit) v = -v;

                    // getCurrVelocity() can return NaN.
                    if (!Float.isNaN(v)) mPaper.edgeReached(v);
                }
                wantsHighlight = mPaper.advanceAnimation();
            }
            more |= wantsHighlight;
            if (mAnimation != null) more |= mAnimation.calculate(now);

            int requestCount = 0;
            // Sized to the visible count, since each slot can request a further pass at most once
            // in the first loop.
            int requestedSlot[] = expandIntArray(mRequestRenderSlots,
                    mLayout.mVisibleEnd - mLayout.mVisibleStart);
            canvas.translate(-mScrollX, -mScrollY);

            renderBigTitle(canvas);

            // Slots are drawn from last to first, so earlier slots are painted over later ones.
            for (int i = mLayout.mVisibleEnd - 1; i >= mLayout.mVisibleStart; --i) {
                int r = renderItem(canvas, i, 0, wantsHighlight);
                if ((r & RENDER_MORE_FRAME) != 0) more = true;
                if ((r & RENDER_MORE_PASS) != 0) requestedSlot[requestCount++] = i;
            }

            // Each pass re-renders only the slots that asked again, compacting them to the front
            // of the array. Example: slots 3 and 5 request pass 1, only 5 requests pass 2, and the
            // loop ends after pass 2 when no slot asks again.
            for (int pass = 1; requestCount != 0; pass++) {
                int newCount = 0;
                for (int i = 0; i < requestCount; i++) {
                    int r = renderItem(canvas, requestedSlot[i], pass, wantsHighlight);
                    if ((r & RENDER_MORE_FRAME) != 0) more = true;
                    if ((r & RENDER_MORE_PASS) != 0) requestedSlot[newCount++] = requestedSlot[i];
                }
                requestCount = newCount;
            }

            // Undoes the scroll translation applied before the slot loop.
            canvas.translate(mScrollX, mScrollY);
            if (mScroller.isFinished()) {
                mIsscrollmove = false;
            } else {
                mIsscrollmove = true;
            }
            // When a frame goes from animating to idle, the end of interaction is posted through
            // the handler; the listener is captured in a final local for the runnable.
            if (mMoreAnimation && !more) {
                final UserInteractionListener listener = mUIListener;
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            listener.onUserInteractionEnd();
                        }
                    });
                }
            }
            mMoreAnimation = more;
            // Keeps requesting frames while any scroll, padding, paper or slot animation is still
            // running.
            if (more) invalidate();
        }
    }

    private void renderBigTitle(GLCanvas canvas) {
        if (mRenderer == null) return;
        // Without a title text nothing is drawn; the renderer draws the title at the top-left of
        // the rect it filled earlier.
        if (null == mLayout.mSpec.bigTitleText) return;

        canvas.save(3);

        Rect bigTitleRect = mLayout.mBigTitleTextureRect;
        canvas.translate(bigTitleRect.left, bigTitleRect.top);
        mRenderer.renderBigTitle(canvas);

        canvas.restore();
    }

    /**
     * Bit flags in the value returned by renderSlot; a slot may set both.
     */
    private static final int RENDER_MORE_PASS = 1;
    private static final int RENDER_MORE_FRAME = 2;

    /**
     * Each slot is drawn inside its own save and restore, so its translation or paper transform
     * never leaks into the next slot. With the paper active, its transform replaces the plain
     * translation to the slot's top-left.
     */
    private int renderItem(GLCanvas canvas, int index, int pass, boolean paperActive) {
        canvas.save(3);
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        mcurect = rect;
        if (paperActive) {
            canvas.multiplyMatrix(mPaper.getTransform(rect, mScrollX), 0);
        } else {
            canvas.translate(rect.left, rect.top, 0);
        }
        // Applied after the move to the slot's position, so the rising z offset is relative to the
        // slot.
        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, index, rect);
        }

        int result = mRenderer.renderSlot(
                canvas, index, pass, rect.right - rect.left, rect.bottom - rect.top);
        canvas.restore();
        return result;
    }

    public boolean setSlotCount(int slotCount) {
        boolean changed = mLayout.setSlotCount(slotCount);
        // A pending start index is centered once the new count makes it valid, then cleared.
        if (mStartIndex != -1) {
            setCenterIndex(mStartIndex);
            mStartIndex = -1;
        }
        // Re-applies the current scroll so it is clamped to the new limit, for example from 900
        // down to 50 after slots were removed.
        setScrollPosition(mScrollY);
        return changed;
    }

    public void invalidateLayoutParametersWithGLThread() {
        GLRoot root = mActivity.getGLRoot();
        // Layout parameters are recomputed under the render-thread lock so a frame never sees them
        // half-updated; the redraw is requested after unlocking.
        root.lockRenderThread();
        try {
            mLayout.initLayoutParameters();
        } finally {
            root.unlockRenderThread();
        }
        invalidate();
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

    /**
     * Moves the scroll by a fixed length every 10 ms toward the top or bottom until it reaches
     * that end or stopThread is called.
     */
    class AutoScrollThread extends Thread {
        boolean active = false;
        boolean isTop = true;
        int scrollLength;

        public AutoScrollThread(boolean isTop) {
            this.isTop = isTop;
            scrollLength = EPhotoUtils.getAutoScrollLength();
        }

        @Override
        public void run() {
            active = true;

            while (active) {
                synchronized (ExploreSlotView.this) {
                    // Runs under the view's monitor, the same one render holds, so a step never
                    // changes the scroll in the middle of a frame.
                    setScrollPosition(mScroller.getPosition() + (isTop ? -scrollLength : scrollLength));
                }
                invalidate();

                SystemClock.sleep(10);

                // An upward thread stops at position 0, a downward one at the scroll limit.
                if (mScroller.getPosition() == 0 && isTop) {
                    active = false;

                } else if (mScroller.getPosition() == mLayout.getScrollLimit() && !isTop) {
                    active = false;
                }
            }
        }

        /**
         * Clearing the flag ends the loop at its next check; the interrupt does not cut the sleep
         * short, because SystemClock.sleep ignores interrupts.
         */
        public void stopThread() {
            this.active = false;
            this.interrupt();
        }
    }

    /**
     * While disabled, startAnimateTo jumps straight to the target; while enabled, it animates over
     * 180 ms from the current value and disables itself on completion, so it must be enabled again
     * for the next animated change.
     */
    private static class IntegerAnimation extends Animation {
        private int mTarget;
        private int mCurrent = 0;
        private int mFrom = 0;
        private boolean mEnabled = false;

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public void startAnimateTo(int target) {
            if (!mEnabled) {
                mCurrent = target;
                mTarget = target;
                return;
            }
            // A repeated target does not restart the animation.
            if (target == mTarget) return;
            mFrom = mCurrent;
            mTarget = target;
            setDuration(180);
            start();
        }

        public int get() {
            return mCurrent;
        }

        public int getTarget() {
            return mTarget;
        }

        @Override
        protected void onCalculate(float progress) {
            // Example: from 0 to 40 at progress 0.25 gives 10.
            mCurrent = Math.round(mFrom + progress * (mTarget - mFrom));
            if (progress == 1) mEnabled = false;
        }
    }


}
