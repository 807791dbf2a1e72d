/*
 * Draws a scrollable grid of square thumbnails whose column count changes by pinching through six
 * levels, with an optional cover banner and a trash hint above the first row, a date scroll bar
 * and a fading index label. PinchableLayout holds per-level tables indexed by orientation,
 * resolution type and level. It maps slot indexes to rectangles, touch points to slot indexes and
 * scroll positions to a visible range, and it blends two adjacent levels while a pinch runs. The
 * scale listener passes gesture begin, scale and end to the layout, which writes the outer view's
 * pinch fields; render reads them each frame to keep the pinched slot at a fixed screen offset.
 * CoverHandler loads, crops and blurs the cover thumbnail, looks up location and weather on a
 * background thread, and turns an inflated info layout into a texture, guarding shared textures
 * with the static LOCK. The level reached is saved to one of two preference files, chosen by a
 * system setting, and read back when the layout is rebuilt.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.Settings;
import android.text.Layout.Alignment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.anim.Animation;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.filtershow.filters.AsusFilter;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.ColorTexture;
import com.teltario.gallery.glrenderer.FadeInBitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.MultiLineTexture;
import com.teltario.gallery.glrenderer.NinePatchFadeTexture;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.glrenderer.StringFadeTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.gallery.util.WeatherQuery;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Installs the layout and the cover handler through the protected factory methods
 * getPinchableLayout and getCoverHandler, so a subclass that overrides them replaces both while
 * keeping the gesture and rendering paths of this class.
 */
public class PinchableSlotView extends SlotView {

    ///////////////////////// Inner Class ////////////////////////

    public class PinchableLayout extends SlotView.Layout {

        /**
         * A higher level means fewer columns and so larger slots: in portrait with resolution type
         * 0 the count goes from 6 at level 0 down to 1 at level 5. Orientation 0 is set only in
         * landscape outside dual mode. The resolution type comes from a resource integer and must
         * be 0, 1 or 2 to index these rows.
         */
        public final int[][][] mUnitCountTab = {
                // i.e. mUnitCount[mOrientation][mResolution][mLevel]
                    { {10, 8, 6, 4, 3, 2},
                      {10, 8, 6, 4, 3, 2},
                      {12, 9, 8, 6, 4, 3},
                    },
                    { {6, 5, 4, 3, 2, 1},
                      {6, 5, 4, 3, 2, 1},
                      {7, 6, 5, 4, 3, 2},
                    },
        };

        // mSlotGapTab[0][resolution][level] is for landscape
        // mSlotGapTab[1][resolution][level] is for portrait
        protected final int[][][] mSlotGapTab = {
                    { {0, 0, 2, 3, 4, 8},
                      {0, 0, 2, 3, 4, 8},
                      {0, 0, 0, 2, 4, 8},
                    },
                    { {0, 0, 2, 3, 4, 8},
                      {0, 0, 2, 3, 4, 8},
                      {0, 0, 0, 2, 4, 8},
                    },
        };

        /**
         * The level used when the preference file holds none, indexed by resolution type; the
         * easy-mode table starts resolution type 0 one level higher, with fewer and larger slots.
         */
        protected final int[] mDefaultLevelTab = {3, 3, 3};
        protected final int[] mEZModeDefaultLevelTab = {4, 3, 3};

        /**
         * Side length in pixels of a slot at each level, filled by initAllLevelInfos from the view
         * width; it is all zero until the first setSize.
         */
        protected int[] mSlotSizeTab = new int[6];
        // the slots are square: one table gives their width and their height
        protected int[] mSlotSizeWidth = mSlotSizeTab;
        protected int[] mSlotSizeHeight = mSlotSizeTab;
        /**
         * Total scrollable height at each level: the rows of slots plus the cover, the trash hint
         * and vertical padding above and below.
         */
        protected int[] mContentLengthTab = new int[6];
        /**
         * Second index of the tables, read from resources in initLayoutParameters.
         */
        protected int mResolution;
        protected int mOrientation;
        /**
         * Current level, from 0 up to getMaxLevel().
         */
        protected int mLevel;
        /**
         * 0 when idle, 1 while a pinch moves toward mLevel + 1 (larger slots), 2 while it moves
         * toward mLevel - 1 (smaller slots); mPinchProgress says how far along it is.
         */
        protected int mPinchState;
        /**
         * Half of the drawn slot side; it is interpolated in onScale and reset from mSlotSizeTab
         * whenever the layout is rebuilt or a pinch ends.
         */
        protected int mCurrentHalfSize;
        /**
         * How many slots fit on screen at level 0, the smallest slots, plus one extra row; it caps
         * the visible range set at the start of a pinch.
         */
        protected int mMaxVisibleSize;
        /**
         * The scale factor reported by the previous onScale; the difference between it and the new
         * factor drives mPinchProgress. onScaleEnd resets it to 1.
         */
        private float mFactor;
        /**
         * The view whose scroll position onScaleEnd restores after a pinch.
         */
        private SlotView mSlotView;

        public PinchableLayout(SlotView slotView) {
            mSlotView = slotView;
        }

        /**
         * Returns a quarter of the slot side that is drawn at the moment, interpolated the same
         * way as mCurrentHalfSize during a pinch. For example, sizes of 331 and 498 at progress
         * 0.5 in state 1 give (83 + 331) / 4 = 103.
         */
        public int getVideoIconSize() {
            int videoIconSize;
            if (mLevel > 2) {
                if (mPinchState == 1) {
                    // State 1 grows from this level's size toward the next level's size as
                    // progress goes from 0 to 1.
                    videoIconSize = (int) ((mSlotSizeTab[mLevel + 1] - mSlotSizeTab[mLevel]) * mPinchProgress) + mSlotSizeTab[mLevel];
                    videoIconSize = videoIconSize / 4;
                } else if (mPinchState == 2) {
                    // State 2 shrinks from this level's size toward the previous level's size.
                    videoIconSize = mSlotSizeTab[mLevel] - (int) ((mSlotSizeTab[mLevel] - mSlotSizeTab[mLevel - 1]) * mPinchProgress);
                    videoIconSize = videoIconSize / 4;
                } else {
                    videoIconSize = mSlotSizeTab[mLevel] / 4;
                }
            } else if (mLevel == 2) {
                // At level 2 only a pinch toward larger slots is blended; a pinch toward level 1
                // keeps the level-2 size.
                if (mPinchState == 1) {
                    videoIconSize = (int) ((mSlotSizeTab[3] - mSlotSizeTab[2]) * mPinchProgress) + mSlotSizeTab[2];
                    videoIconSize = videoIconSize / 4;
                } else {
                    videoIconSize = mSlotSizeTab[2] / 4;
                }
            } else {
                // Levels 0 and 1 use the level-2 size, so video icons stop shrinking below that
                // level.
                videoIconSize = mSlotSizeTab[2] / 4;
            }

            return videoIconSize;
        }

        @Override
        public boolean setSlotCount(int slotCount) {
            // Acts only when the count changes. During a pinch the tables are left alone, because
            // initLayoutParameters resets the pinch state and the half size mid-gesture; the
            // visible range is only clamped to the new count. The method returns false in every
            // case.
            if (slotCount != mSlotCount) {
                mSlotCount = slotCount;
                if (mIsScaling) {
                    // we don't call initLayoutParameters() to prevent showing wrong photo layout in scaling.
                    int start = Math.min(mVisibleStart, mSlotCount);
                    // Both ends are clamped so no visible slot lies past the new count.
                    int end = Math.min(mVisibleEnd, mSlotCount);
                    setVisibleRange(start, end);

                } else {
                    // Rebuilds the tables, so content lengths and the scroll limit match the new
                    // count.
                    initLayoutParameters();
                }
            }
            return false;
        }

        // Return the an estimate of the rectangle occupied by the given slot. The
        // width and height of this rectangle do not have to be the same as the
        // width and height of the rectangle enclosing the actual thumbnail image.
        // The top and left of this rectangle are relative to the top-left corner
        // of the whole scrolling area.
        public Rect getSlotRect(int index) {
            // Allocates a new Rect on each call; callers that run per frame can pass their own
            // Rect to the two-argument form.
            Rect rect = new Rect();
            return getSlotRect(index, rect);
        }

        @Override
        public Rect getSlotRect(int index, Rect rect) {
            // A negative index, such as the -1 returned for a miss, yields an empty rectangle at
            // the origin instead of one computed from a negative row.
            if (index < 0)
            {
                return new Rect(0, 0, 0, 0);
            }
            // Slot positions start inside the horizontal and vertical padding.
            int x0 = mHorizontalPadding;
            int y0 = mVerticalPadding;
            return getSlotRect(x0, y0, index, rect);
        }

        // This gets the slot rectangle according to the padding we feed.
        public Rect getSlotRect(int x0, int y0, int index, Rect rect) {
            int x;
            int y;
            // During a pinch the center moves linearly between its positions at the two levels: a
            // center x of 100 at this level and 160 at the next, with progress 0.25, gives 115.
            if (mPinchState == 1) {
                x = (int) (mPinchProgress * (getSlotX(x0, mLevel + 1, index) - getSlotX(x0, mLevel, index))
                        + getSlotX(x0, mLevel, index));
                y = (int) (mPinchProgress * (getSlotY(y0, mLevel + 1, index) - getSlotY(y0, mLevel, index))
                        + getSlotY(y0, mLevel, index));
            } else if (mPinchState == 2) {
                // State 2 uses the same blend toward level - 1.
                x = (int) (-mPinchProgress * (getSlotX(x0, mLevel, index) - getSlotX(x0, mLevel - 1, index))
                        + getSlotX(x0, mLevel, index));
                y = (int) (-mPinchProgress * (getSlotY(y0, mLevel, index) - getSlotY(y0, mLevel - 1, index))
                        + getSlotY(y0, mLevel, index));
            } else {
                x = getSlotX(x0, mLevel, index);
                y = getSlotY(y0, mLevel, index);
            }

            // If the thumbnail is at the last column of current level,
            // its right edge is extended to the right padding.
            if (!mIsScaling && ((index + 1) % mUnitCountTab[mOrientation][mResolution][mLevel] == 0)) {
                // Integer division of the width can leave a few pixels unused at the right (an
                // inner width of 1000 with 3 columns and gap 3 fills only 999), so outside a pinch
                // the last column's rectangle reaches the right padding. The rectangle is a square
                // of mCurrentHalfSize around the center.
                rect.set(x - mCurrentHalfSize, y - mCurrentHalfSize,
                         mWidth - mHorizontalPadding, y + mCurrentHalfSize);
            } else {
                rect.set(x - mCurrentHalfSize, y - mCurrentHalfSize,
                         x + mCurrentHalfSize, y + mCurrentHalfSize);
            }

            return rect;
        }

        /**
         * The column is the index modulo the column count, and the center is offset + column *
         * (size + gap) + size / 2. With size 331, gap 3 and 3 columns, index 5 sits in column 2 at
         * offset + 668 + 165 = offset + 833.
         */
        public int getSlotX(int offset, int level, int index) {
            int x;
            index = index % mUnitCountTab[mOrientation][mResolution][level];
            x = (mSlotSizeTab[level] + mSlotGapTab[mOrientation][mResolution][level]) * index + offset
                    + mSlotSizeTab[level] / 2;

            return x;
        }

        /**
         * n is the 1-based row of the index. The center is the bottom of row n, found as n * (size
         * + gap) - gap, minus half a slot, moved down by the trash hint and the cover. With size
         * 331, gap 3 and 3 columns, index 5 is in row 2, centered at 668 - 3 - 165 = 500 below the
         * top offsets.
         */
        public int getSlotY(int offset, int level, int index) {
            int y;
            int n = (int) Math.ceil((double) (index + 1) / (mUnitCountTab[mOrientation][mResolution][level]));

            y = PinchableSlotView.this.mTrashGap + offset + (mSlotSizeTab[level] + mSlotGapTab[mOrientation][mResolution][level]) * n
                    - mSlotGapTab[mOrientation][mResolution][level] - mSlotSizeTab[level] / 2
                    + PinchableSlotView.this.mCoverHandler.getHeight();

            return y;
        }

        @Override
        public int getSlotHeight() {
            return getSlotSizeHeightByLevel(mLevel);
        }

        @Override
        public int getSlotWidth() {
            return getSlotSizeWidthByLevel(mLevel);
        }

        public int getSlotSizeWidthByLevel(int level) {
            return mSlotSizeWidth[level];
        }

        public int getSlotSizeHeightByLevel(int level) {
            return mSlotSizeHeight[level];
        }

        public int getSlotGap() {
            return mSlotGapTab[mOrientation][mResolution][mLevel];
        }

        /**
         * The number of columns equals the unit count in the tables for the given level.
         */
        public int getColumnCount(int level) {
            return getUnitCountByLevel(level);
        }

        public int getColumnCount() {
            return getColumnCount(mLevel);
        }

        /** The highest level; a subclass with fewer levels lowers it. */
        protected int getMaxLevel() {
            return 5;
        }

        /** The level a pinch in progress moves toward (the level itself when idle). */
        public int getScalingTargetLevel(int level) {
            // The result is clamped to the range 0 to getMaxLevel().
            if (mPinchState == 1) {
                return Math.min(level + 1, getMaxLevel());
            } else if (mPinchState == 2) {
                return Math.max(level - 1, 0);
            }
            return level;
        }

        protected void setPinchState(int state) {
            mPinchState = state;
        }

        /** @return true when the level changed. */
        protected boolean setLevel(int level, boolean force) {
            // Stores the level as given with no clamping; zoomIn and zoomOut check the bounds
            // before they call it.
            boolean changed = mLevel != level;
            mLevel = level;
            return changed;
        }

        /** One level toward more columns (zoom out) or fewer; true when the level changed. */
        public boolean zoomInOut(boolean isZoomOut) {
            // Comparing with the level from before reports false at either end, where zoomIn or
            // zoomOut leave the level unchanged.
            int oldLevel = mLevel;
            if (isZoomOut) {
                zoomOut();
            } else {
                zoomIn();
            }
            return oldLevel != mLevel;
        }

        /** The cover and the trash hint above the first row. */
        int calculateExtraTopContentLength() {
            // The cover height is 0 when the cover is hidden, and mTrashGap stays 0 until a trash
            // hint texture has been generated.
            return PinchableSlotView.this.mCoverHandler.getHeight() + PinchableSlotView.this.mTrashGap;
        }

        protected int getContentLength(int level) {
            return mContentLengthTab[level];
        }

        protected int getContentLength() {
            return getContentLength(mLevel);
        }

        protected int screenXToGLX(float x) {
            return Math.round(x);
        }

        /**
         * Adding the scroll position turns a view y into a content y; x needs no shift because the
         * grid does not scroll sideways.
         */
        protected int screenYToGLY(float y) {
            return Math.round(y) + mScrollPosition;
        }

        /** The slot kept on screen when the size changes: the middle of the visible range. */
        protected int calculateScreenCenterIndex() {
            // At the very top it returns 0, so a size change keeps the top pinned; otherwise it
            // takes the middle, for example slots 30 to 60 give 45.
            return mVisibleStart == 0 ? 0 : (mVisibleStart + mVisibleEnd) / 2;
        }

        /** The first slot of the row that holds index. */
        protected int toLeftmostIndex(int index) {
            // With 4 columns, index 17 gives 17 - 1 = 16.
            return index - index % getColumnCount();
        }

        /** The slot whose date the scroll bar's main label shows: the one level with the thumb. */
        protected int calculateMainLabelSlotIndex(final GLCompatibleScrollBar scrollBar) {
            // Samples the middle of the first column at the height of the scroll bar's thumb
            // center; getSlotIndexByPosition adds the scroll position to that view y.
            return getSlotIndexByPosition(mHorizontalPadding + getSlotWidth() / 2, scrollBar.getBarYCenter());
        }

        protected void initLayoutParameters() {
            // Orientation 0 is used only in landscape outside dual mode; dual mode uses the
            // portrait rows of the tables.
            mOrientation = EPhotoUtils.isLandscape() && !EPhotoUtils.isDualMode(mActivity) ? 0 : 1;
            mVerticalPadding = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_gap_v);

            // A layout with a cover uses a different horizontal padding dimension.
            if (mShowCover) {
                mHorizontalPadding = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_gap_h_two);
            } else {
                mHorizontalPadding = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_gap_h);
            }

            // A missing setting reads as 0. A positive value selects the easy-mode preference file
            // and default levels.
            int easyLauncherValue = Settings.System.getInt(mActivity.getContentResolver(), "asus_easy_launcher", 0);
            // Must be 0, 1 or 2, since the tables and both default-level arrays have three rows.
            mResolution = mActivity.getAndroidContext().getResources().getInteger(R.integer.resolution_type);

            SharedPreferences pref = null;
            int defaultLevel = 0;
            if (easyLauncherValue > 0) {
                // easyLauncher
                pref = mActivity.getAndroidContext().getSharedPreferences("ezmode_photo_wall_setting", Context.MODE_PRIVATE);
                defaultLevel = mEZModeDefaultLevelTab[mResolution];
                // mPinchModeRecord remembers which mode built this layout, so resume can compare
                // it with the current setting and rebuild when they differ.
                mPinchModeRecord = 1;
            } else {
                // nonEasyLauncher
                pref = mActivity.getAndroidContext().getSharedPreferences("photo_wall_setting", Context.MODE_PRIVATE);
                defaultLevel = mDefaultLevelTab[mResolution];
                mPinchModeRecord = 0;
            }

            // A saved level above getMaxLevel() is lowered to it.
            mLevel = Math.min(pref.getInt("level", defaultLevel), getMaxLevel());

            // At the largest level the renderer is switched into its large-size mode; onScaleBegin
            // switches it off for the gesture and onScaleEnd switches it back on.
            if (mLevel == 5) {
                ((AlbumSlotRenderer)mRenderer).onLargeSizeChange(true);
            }

            // A rebuild drops any half-finished pinch blend.
            setPinchState(0);
            // The inner width, with the horizontal padding taken off both sides.
            int slotViewWidth = mWidth - mHorizontalPadding * 2;

            // The cover must be sized before the tables are filled, because initAllLevelInfos adds
            // the cover height, which initWidth sets, to each content length.
            if (mShowCover) {
                PinchableSlotView.this.mCoverHandler.initWidth(mHorizontalPadding, mVerticalPadding, slotViewWidth);
            }

            initAllLevelInfos();
            setLevel(mLevel, true);

            // Row pitch at level 0; the Math.max guards the division when the width is still 0 and
            // the slot size is 0.
            int zeroHeight = Math.max(1, mSlotSizeTab[0] + mSlotGapTab[mOrientation][mResolution][0]);
            // Rows that fit on screen plus one more: a height of 1920 with a pitch of 180 gives
            // ceil(10.67) + 1 = 12 rows, and with 6 columns mMaxVisibleSize is 72.
            int m = (int) (Math.ceil((double) (mHeight) / zeroHeight) + 1);
            mMaxVisibleSize = m * mUnitCountTab[mOrientation][mResolution][0];

            if (mRenderer != null) {
                // The renderer is told the same value for width and height because slots are
                // square.
                mRenderer.onSlotSizeChanged(mSlotSizeTab[mLevel], mSlotSizeTab[mLevel]);
            }
            mCurrentHalfSize = mSlotSizeTab[mLevel] / 2;
            // Recomputed after the tables change, because the slot size and row pitch used by the
            // range both depend on the level.
            updateVisibleSlotRange();
        }

        /** Slot size and content length of every level for the current size and slot count. */
        protected void initAllLevelInfos() {
            // All six levels are filled, whatever getMaxLevel() returns, so pinching and
            // getScrollLimit can read any level.
            int slotViewWidth = mWidth - mHorizontalPadding * 2;
            for (int i = 0; i < 6; ++i) {
                int c = mUnitCountTab[mOrientation][mResolution][i];
                // Width left after the gaps between columns, shared evenly and floored: an inner
                // width of 1000 with 3 columns and gap 3 gives (1000 - 6) / 3 = 331. Math.max
                // keeps it from going negative when the view is narrower than the gaps.
                mSlotSizeTab[i] = Math.max(0, (slotViewWidth
                        - mSlotGapTab[mOrientation][mResolution][i] * (c - 1)) / c);
                int h = (int) Math.ceil((double) mSlotCount / c);
                // Rows times row pitch plus the top extras and the padding: 10 slots in 3 columns
                // give 4 rows, so 4 * 334 = 1336 plus the extras.
                mContentLengthTab[i] = (mSlotSizeTab[i] + mSlotGapTab[mOrientation][mResolution][i]) * h
                        + calculateExtraTopContentLength() + mVerticalPadding * 2;
            }
        }

        @Override
        public void setSize(int width, int height) {
            // A new size rereads the preferences and rebuilds every table.
            mWidth = width;
            mHeight = height;
            initLayoutParameters();
        }

        /**
         * No label appears on the first call, while mPreviousStart is -1. Later calls build a
         * fading white label centered across the width, with its vertical center at
         * mIndexSlotHeight. The nine-patch background is 1.2 times the text width and 1.4 times
         * its height, so text of 200 by 40 gets a 240 by 56 background whose top is at
         * mIndexSlotHeight - 28. The background is built again only when it is missing or the text
         * has changed. The work holds mIndexStringLock because checkDrawIndex reads and clears
         * these fields while drawing.
         */
        protected void showIndex(int startIndex) {
            if (mPreviousStart != -1) {
                String text = mRendererCallback.getIndexString(startIndex);
                if (text != null) {
                    synchronized (mIndexStringLock) {
                        float textSize = mActivity.getResources().getDimensionPixelSize(R.dimen.index_text_size);
                        mIndexStringTexture = StringFadeTexture.newInstance(text, textSize, Color.WHITE, Float.MAX_VALUE, false);
                        mIndexStringX = (mLayout.mWidth - mIndexStringTexture.getWidth()) / 2;
                        mIndexStringY = mIndexSlotHeight - mIndexStringTexture.getHeight() / 2;
                        if (mIndexBackgroundTexture == null || !mPreviousString.equals(text)) {
                            mIndexBackgroundTexture = new NinePatchFadeTexture(mActivity, R.drawable.index_hint);
                            mIndexBackgroundW = (int) (1.2 * mIndexStringTexture.getWidth());
                            mIndexBackgroundH = (int) (1.4 * mIndexStringTexture.getHeight());
                            mIndexBackgroundX = (mLayout.mWidth - mIndexBackgroundW) / 2;
                            mIndexBackgroundY = mIndexSlotHeight - mIndexBackgroundH /2;
                            mPreviousString = text;
                        }
                    }
                }
            }
            // Recorded on every call, so updateVisibleSlotRange shows a label only when the first
            // visible slot moves.
            mPreviousStart = startIndex;
        }

        protected void updateVisibleSlotRange() {
            // update visible slot range only when not scaling.
            if (!mIsScaling) {
                // The scroll position measured from the top of the first row of slots.
                int position = mScrollPosition - mVerticalPadding - PinchableSlotView.this.mCoverHandler.getHeight() - PinchableSlotView.this.mTrashGap;
                int p = mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel];

                // A zero pitch, before the first size, is replaced by 1 so the divisions below do
                // not throw.
                if (p == 0) p = 1;
                int startBlock = position / p;
                // The end row is rounded up to cover a partly visible bottom row: a pitch of 334
                // at position 1000 with a height of 1920 gives rows 2 to 9, which is slots 6 to 27
                // with 3 columns.
                int endBlock = (mHeight + position + p - 1) / p;

                // A negative position, when scrolled into the cover or the hint, gives a start row
                // of 0 or below, and the clamp raises it to 0.
                int start = Utils.clamp(
                        mUnitCountTab[mOrientation][mResolution][mLevel] * startBlock, 0, mSlotCount);
                // The end is kept between start and the slot count, and at most 128 slots past
                // start.
                int end = Utils.clamp(mUnitCountTab[mOrientation][mResolution][mLevel] * endBlock, start,
                        Math.min(start + 128, mSlotCount));

                setVisibleRange(start, end);

                // The index label is refreshed only when it is enabled and the first visible slot
                // has changed.
                if (PinchableSlotView.this.mShouldShowIndex && mPreviousStart != start) {
                    showIndex(start);
                }
            }
        }

        @Override
        public void setScrollPosition(int position) {
            // An unchanged position skips the range update.
            if (mScrollPosition != position) {
                mScrollPosition = position;
                updateVisibleSlotRange();
            }
        }

        protected void setVisibleRange(int start, int end) {
            // An unchanged range does not notify the renderer again.
            if (start == mVisibleStart && end == mVisibleEnd)
                return;
            if (start < end) {
                mVisibleStart = start;
                mVisibleEnd = end;
            } else {
                // An empty or inverted range collapses to 0..0.
                mVisibleEnd = mVisibleStart = 0;
            }
            if (mRenderer != null)
                mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
        }

        /**
         * Returns -1 for a point above or left of the grid, in the right padding past the last
         * column, or past the last slot.
         */
        @Override
        public int getSlotIndexByPosition(float x, float y) {
            int slotIndex = -1;
            int xi = Math.round(x);
            int yi = Math.round(y) + mScrollPosition;
            xi -= mHorizontalPadding;
            // The point is moved into content coordinates and measured from the top-left of the
            // first slot.
            yi -= mVerticalPadding + PinchableSlotView.this.mCoverHandler.getHeight() + PinchableSlotView.this.mTrashGap;
            if (xi >= 0 && yi >= 0) {
                try {
                    // Rows and columns are found by dividing by the pitch, so a point in a gap
                    // counts toward the slot before it. With pitch 334 and 3 columns, the point
                    // (700, 500) is row 1, column 2, slot 5. A zero pitch throws
                    // ArithmeticException, which is caught, and -1 is returned.
                    int iy = yi / (mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel]);
                    int ix = (int) Math.floor((double) xi
                            / (mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel]));
                    if (ix < mUnitCountTab[mOrientation][mResolution][mLevel]) {
                        slotIndex = mUnitCountTab[mOrientation][mResolution][mLevel] * iy + ix;
                        if (slotIndex >= mSlotCount)
                            slotIndex = -1;
                    }
                } catch (Exception e) {}
            }
            return slotIndex;
        }

        @Override
        public int getScrollLimit() {
            return getScrollLimit(mIsScaling);
        }

        /**
         * While scaling, the limit uses level 5, where the tables have the fewest columns and so
         * the most rows, plus the vertical padding, so the scroll set during a pinch is not
         * clamped by a level that changes mid-gesture. In selection mode the button height is
         * added so the last row can scroll above the button. Results of 0 or less return 0.
         */
        protected int getScrollLimit(boolean scaling) {
            int limit;

            if (scaling) {
                limit = getContentLength(5) - mHeight + mVerticalPadding * 2;
            } else {
                limit = getContentLength() - mHeight;
            }

            if(mSelectionMode){
                limit += mButtonHeight;
            }
            if (limit <= 0)
                return 0;
            return limit;
        }

        public int getSlotSizeByLevel(int level) {
            return mSlotSizeTab[level];
        }

        public int getUnitCountByLevel(int level) {
            return mUnitCountTab[mOrientation][mResolution][level];
        }

        /**
         * Moves one level toward fewer columns and larger slots, stopping at getMaxLevel(), and
         * returns the resulting level.
         */
        public int zoomIn() {
            if (mLevel < getMaxLevel()) {
                setLevel(mLevel + 1, false);
            }
            return mLevel;
        }

        /**
         * Moves one level toward more columns and smaller slots, stopping at 0.
         */
        public int zoomOut() {
            if (mLevel > 0) {
                setLevel(mLevel - 1, false);
            }
            return mLevel;
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * Chooses the slot that stays fixed on screen while the sizes change. Near the top, within
         * one slot height of scroll, it uses slot 0 so the top stays pinned. Over a slot, it uses
         * the last slot when that slot's top is already on screen, so the bottom stays anchored.
         * Off the grid it uses the last slot, and with no slots it uses 0.
         */
        protected int getPinchCenterIdx(float x, float y) {
            int pinchCenterIdx = getSlotIndexByPosition(x, y);
            // if event.getY() < height of slot 0, pinch center idx equals 0
            if (mScrollPosition < getSlotHeight()) {
                pinchCenterIdx = 0;
            } else if (pinchCenterIdx != -1) {
                // If the last slot is on screen, pinch around the last slot
                if (mSlotCount > 0 && getSlotRect(mSlotCount - 1).top - mScrollPosition < mHeight) {
                    pinchCenterIdx = mSlotCount - 1;
                }
            } else if (mSlotCount > 0) {
                pinchCenterIdx = mSlotCount - 1;
            } else {
                pinchCenterIdx = 0;
            }

            return pinchCenterIdx;
        }

        public void onScaleBegin(ScaleGestureDetector detector) {
            // Set first, so updateVisibleSlotRange and setSlotCount leave the range alone during
            // the gesture.
            PinchableSlotView.this.mIsScaling = true;

            if (mLevel == 5) {
                ((AlbumSlotRenderer)mRenderer).onLargeSizeChange(false);
            }

            PinchableSlotView.this.mPinchCenterIdx = getPinchCenterIdx(detector.getFocusX(), detector.getFocusY());
            Rect rect = getSlotRect(PinchableSlotView.this.mPinchCenterIdx);
            // The distance from the pinch slot's center to the scroll position; render adds it
            // back to the slot's new center each frame. A scroll of 2000 with the center at 2400
            // gives -400, so if the center moves to 1800 the scroll becomes 1400.
            PinchableSlotView.this.mPinchOffset = mScrollPosition - (rect.top + rect.bottom) / 2;
            // The visible range is sized for level 0, the smallest slots, where the most slots can
            // be on screen during the gesture. n is the number of level-0 rows between the top of
            // the view and the pinch center. With an offset of -400 and a pitch of 180, n is 3;
            // with 6 columns the range starts 18 slots before the center and spans up to
            // mMaxVisibleSize slots.
            int height = Math.max(1, getSlotSizeByLevel(0) + mSlotGapTab[mOrientation][mResolution][0]);
            int n = (int) Math.ceil((double) -PinchableSlotView.this.mPinchOffset / height);
            int c = n * getUnitCountByLevel(0);
            int start = 0;
            if (PinchableSlotView.this.mPinchCenterIdx != 0)
                start = Math.max(0, PinchableSlotView.this.mPinchCenterIdx - c);
            int end = Math.min(mSlotCount, mMaxVisibleSize + start);
            setVisibleRange(start, end);
            // Each gesture starts with no blend.
            PinchableSlotView.this.mPinchProgress = 0;
        }

        /**
         * A factor larger than the previous one, with the fingers spreading, pushes toward larger
         * slots (state 1); a smaller one pushes toward smaller slots (state 2). The first change
         * from idle only picks the state. After that, progress moves by 4 times the change in
         * factor. For example, progress 0.9 in state 1 with the factor going from 1.05 to 1.10
         * reaches 1.1, so the level goes up by one and progress carries 0.1. At the last level in
         * either direction the state returns to idle with progress 0.
         */
        public void onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            if (factor > mFactor) {
                if (mPinchState == 0) {
                    if (mLevel < getMaxLevel()) {
                        setPinchState(1);
                    }
                } else if (mPinchState == 1) {
                    PinchableSlotView.this.mPinchProgress += (factor - mFactor) * 4;
                    if (PinchableSlotView.this.mPinchProgress > 1) {
                        zoomInOut(false);
                        if (mLevel == getMaxLevel()) {
                            setPinchState(0);
                            PinchableSlotView.this.mPinchProgress = 0;
                        } else {
                            PinchableSlotView.this.mPinchProgress=PinchableSlotView.this.mPinchProgress - 1;
                        }
                    }
                } else {
                    // Spreading during state 2 reduces progress; passing below 0 flips to state 1
                    // with the excess as its progress, unless the level is already the largest.
                    PinchableSlotView.this.mPinchProgress -= (factor - mFactor) * 4;
                    if (PinchableSlotView.this.mPinchProgress < 0) {
                        if (mLevel < getMaxLevel()) {
                            setPinchState(1);
                            PinchableSlotView.this.mPinchProgress = -PinchableSlotView.this.mPinchProgress;
                        } else
                            PinchableSlotView.this.mPinchProgress = 0;
                    }
                }
            } else {
                if (mPinchState == 0) {
                    if (mLevel > 0) {
                        setPinchState(2);
                    }
                } else if (mPinchState == 2) {
                    PinchableSlotView.this.mPinchProgress += (mFactor - factor) * 4;
                    if (PinchableSlotView.this.mPinchProgress > 1) {
                        zoomInOut(true);
                        if (mLevel == 0) {
                            setPinchState(0);
                            PinchableSlotView.this.mPinchProgress = 0;
                        } else {
                            PinchableSlotView.this.mPinchProgress=PinchableSlotView.this.mPinchProgress - 1;
                        }
                    }
                } else {
                    // Pinching during state 1 mirrors this: passing below 0 flips to state 2
                    // unless the level is already 0.
                    PinchableSlotView.this.mPinchProgress -= (mFactor - factor) * 4;
                    if (PinchableSlotView.this.mPinchProgress < 0) {
                        if (mLevel > 0) {
                            setPinchState(2);
                            PinchableSlotView.this.mPinchProgress = -PinchableSlotView.this.mPinchProgress;
                        } else {
                            PinchableSlotView.this.mPinchProgress = 0;
                        }
                    }
                }
            }

            // The drawn half size follows the blend: sizes of 331 and 498 at progress 0.5 give (83
            // + 331) / 2 = 207.
            if (mPinchState == 1) {
                mCurrentHalfSize = ((int) ((mSlotSizeTab[mLevel + 1] - mSlotSizeTab[mLevel]) * PinchableSlotView.this.mPinchProgress) + mSlotSizeTab[mLevel])/2;
            } else if (mPinchState == 2) {
                mCurrentHalfSize = (mSlotSizeTab[mLevel] -(int) ((mSlotSizeTab[mLevel] - mSlotSizeTab[mLevel - 1]) * PinchableSlotView.this.mPinchProgress))/2;
            } else {
                mCurrentHalfSize = mSlotSizeTab[mLevel] / 2;
            }

            mFactor = factor;
        }

        /**
         * A gesture that ends past halfway commits to the target level; otherwise the level stays
         * where it is.
         */
        public void onScaleEnd() {
            if (PinchableSlotView.this.mPinchProgress > 0.5f) {
                if (mPinchState == 1 && mLevel < getMaxLevel()) {
                    zoomIn();
                } else if (mPinchState == 2 && mLevel > 0) {
                    zoomOut();
                }
            }

            mCurrentHalfSize = mSlotSizeTab[mLevel] / 2;
            PinchableSlotView.this.mPinchProgress = 0;
            setPinchState(0);
            mFactor = 1;
            PinchableSlotView.this.mIsScaling = false;
            // Scaling is cleared before this, so the rectangle is computed at the final level
            // without a blend, and the pinch slot keeps the same offset from the top as during the
            // gesture.
            Rect rect = getSlotRect(PinchableSlotView.this.mPinchCenterIdx);
            mSlotView.setScrollPosition((rect.top + rect.bottom) / 2 + PinchableSlotView.this.mPinchOffset);
            PinchableSlotView.this.mPinchCenterIdx = 0;
            PinchableSlotView.this.mPinchOffset = 0;

            SharedPreferences pref = null;
            // The preference file is chosen the same way as in initLayoutParameters, so the next
            // rebuild reads back this level.
            int easyLauncherValue = Settings.System.getInt(mActivity.getContentResolver(), "asus_easy_launcher", 0);
            if (easyLauncherValue > 0) {
                // easyLauncher
                pref = mActivity.getAndroidContext().getSharedPreferences("ezmode_photo_wall_setting", Context.MODE_PRIVATE);
            } else {
                // nonEasyLauncher
                pref = mActivity.getAndroidContext().getSharedPreferences("photo_wall_setting", Context.MODE_PRIVATE);
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("level", mLevel);
            // commit writes to storage before returning, on the thread that ends the gesture.
            editor.commit();

            // Now that scaling is off, the range is recomputed for the final level and scroll
            // position.
            updateVisibleSlotRange();

            if (mLevel == 5) {
                ((AlbumSlotRenderer)mRenderer).onLargeSizeChange(true);
            }
        }
    }

    /**
     * onScaleBegin returns true so the detector goes on with the gesture. onScale returns false,
     * which tells the detector the event was not handled, so getScaleFactor keeps measuring from
     * the last handled event and the layout compares it with its previous value.
     */
    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ((PinchableLayout)mLayout).onScaleBegin(detector);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ((PinchableLayout)mLayout).onScale(detector);
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ((PinchableLayout)mLayout).onScaleEnd();
        }
    }

    /**
     * Owns the cover: the thumbnail texture drawn in mCoverBound, over an info texture built from
     * an inflated layout of the date, location and weather. Loading and lookups run off the UI
     * thread and meet the render thread under LOCK.
     */
    protected class CoverHandler {
        /**
         * Texture of the cropped cover image; drawContent wraps it in a fade-in once it arrives.
         */
        protected BitmapTexture mBitmapTexture;
        /**
         * What drawContent draws: null while loading, then the bitmap texture, then its fade-in
         * wrapper.
         */
        protected Texture mContent;
        /**
         * The rasterized info layout drawn in mInfoBound; render draws nothing until it has a
         * bitmap.
         */
        protected BitmapTexture mInfo;
        protected int mWidth, mHeight, mStartX, mStartY;
        protected boolean mIsPhoneLayout;
        private Drawable mWeather;
        private String mWeatherText;
        /**
         * Administrative area and country name, or null when the lookup failed or has not
         * finished.
         */
        private String[] mLocation;
        protected MediaItem mItem;
        /**
         * Month abbreviation, day and year, filled by splitting the formatted date on commas.
         */
        private String[] mDate;
        /**
         * Blurred top half of the cover crop, shown as the background image inside the info
         * layout.
         */
        private Bitmap mBitmap;
        private boolean mThumbnailError;
        /**
         * True while the placeholder is on screen, so the next frame with content starts a fade-in
         * instead of drawing it straight away.
         */
        private boolean mIsWaitDisplayed;
        /**
         * Dims the cover and turns off cover clicks while selection mode is active.
         */
        private boolean mDark;
        private WeatherQuery mWeatherQuery;
        private Paint mPaint = new Paint();
        protected Rect mCoverBound;
        protected Rect mInfoBound;
        protected Rect mDescriptionBound;
        protected int mPaddingBottom;
        private CoverLoader mLoader;
        private int mWaitingColor;
        /**
         * A 16 by 9 color texture drawn, scaled to mCoverBound, while the thumbnail loads.
         */
        private final ColorTexture mWaitLoadingTexture;
        protected boolean mNeedPaddingBottom;
        ResourceTexture mPhotoErrorIcon;
        ResourceTexture mVideoErrorIcon;
        /**
         * Set by a touch-down inside the cover, so a later touch-up inside it counts as a click.
         */
        private boolean mIsDown;

        public CoverHandler() {
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mWaitingColor = mActivity.getAndroidContext().getResources().getColor(R.color.item_background);
            mWaitLoadingTexture = new ColorTexture(mWaitingColor);
            // The texture is stretched to the cover bounds when drawn, so this size only sets its
            // shape.
            mWaitLoadingTexture.setSize(16, 9);
            mHeight = 0;
            mCoverBound = new Rect(0, 0, 0, 0);
            mInfoBound = new Rect(0, 0, 0, 0);
            mDescriptionBound = new Rect(0, 0, 0, 0);
            mDate = new String[] {
                    "1", "Jan", "1970" }; // Default time
            mWeatherQuery = new WeatherQuery();
            mPaddingBottom = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.info_descriptor_margin_top);
            mPhotoErrorIcon = new ResourceTexture(mActivity.getBaseContext(), R.drawable.ic_cannot_load_image);
            mVideoErrorIcon = new ResourceTexture(mActivity.getBaseContext(), R.drawable.ic_cannot_load_video);
            mIsDown = false;
        }

        /**
         * The touch y is moved into content coordinates because the cover scrolls with the grid. A
         * click is a down followed by an up, both inside the cover bounds while not dimmed; moves
         * inside keep the pending down, and any event outside clears it.
         */
        public boolean isClickCover(MotionEvent event) {
            boolean isClick = false;
            int action = event.getAction();
            int x = (int) event.getX();
            int y =(int) event.getY() + mScroller.getPosition();

            if (mCoverBound != null && !mDark && x >= mCoverBound.left &&
                    x <= mCoverBound.right &&
                    y >= mCoverBound.top &&
                    y <= mCoverBound.bottom) {

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mIsDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mIsDown) {
                            mIsDown = false;
                            isClick = true;
                        }
                        break;
                    default:
                        break;
                }

            } else {
                mIsDown = false;
            }

            return isClick;
        }

        /**
         * Releases the cover textures and the info texture; the info texture is recycled under
         * LOCK so render cannot draw it at the same moment.
         */
        public void freeResources() {
            freeTextures();
            synchronized (LOCK) {
                if (mInfo != null) {
                    mInfo.recycle();
                    mInfo = null;
                }
            }
        }

        private void freeTextures() {
            synchronized (LOCK) {
                // Clearing mContent makes drawContent show the placeholder until new content
                // arrives.
                mContent = null;
                if (mBitmapTexture != null) {
                    mBitmapTexture.recycle();
                }
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
            }
        }

        public void setDark(boolean isDark) {
            mDark = isDark;
        }

        /**
         * A null item is ignored. Otherwise the state is reset for the new item, old textures are
         * released, any request still running for the previous item is cancelled, and a fresh
         * loader and a location and weather thread are started.
         */
        public void updateCover(MediaItem item) {
            if (item != null) {
                mThumbnailError = false;
                mItem = item;
                Date date = new Date();
                date.setTime(mItem.getDateInMs());
                String format = "MMM,dd, yyyy";
                SimpleDateFormat sdf_date = new SimpleDateFormat(format);
                // The year part keeps the space that follows its comma in the pattern.
                mDate = sdf_date.format(date).split(",");
                mIsWaitDisplayed = true;
                freeTextures();
                if (mLoader != null && mLoader.isRequestInProgress()) {
                    mLoader.cancelLoad();
                }
                mLoader = new CoverLoader(mItem);
                mLoader.startLoad();
                new LocationWeatherTask(mItem).start();
            }
        }

        /**
         * A tiled texture that is not yet ready is treated as absent.
         */
        private Texture checkTexture(Texture texture) {
            return (texture instanceof TiledTexture
                    && !((TiledTexture) texture).isReady()) ? null : texture;
        }

        public boolean render(GLCanvas canvas) {
            // save alpha and matrix
            canvas.save(3);
            // The cover is positioned at its start point and moved up by the scroll, so it scrolls
            // with the slots.
            canvas.translate(mStartX, -mScroller.getPosition() + mStartY);
            boolean inAnimation = false;
            synchronized (LOCK) {
                if (mInfo != null && mInfo.getBitmap() != null) {
                    mInfo.draw(canvas, mInfoBound.left, mInfoBound.top, mInfoBound.width(),
                            mInfoBound.height());
                    // The thumbnail is drawn only once the info texture exists, and on top of it.
                    // The result is true while the thumbnail fades in.
                    inAnimation = drawContent(canvas);
                }
            }
            canvas.restore();
            return inAnimation;
        }

        protected boolean drawContent(GLCanvas canvas) {
            boolean inAnimation = false;
            Texture content = checkTexture(mContent);
            // With no content the placeholder is drawn and the wait flag is set again.
            if (mContent == null) {
                content = mWaitLoadingTexture;
                mIsWaitDisplayed = true;
            } else if (mIsWaitDisplayed) {
                // The first frame with content wraps the bitmap texture in a fade from the
                // placeholder color and stores it, so later frames continue the same fade.
                content = new FadeInBitmapTexture(mWaitingColor, mBitmapTexture);
                mContent = content;
                mIsWaitDisplayed = false;
            }
            content.draw(canvas, mCoverBound.left, mCoverBound.top, mCoverBound.width(),
                    mCoverBound.height());
            if (FadeInBitmapTexture.class.isInstance(content) &&
                    ((FadeInBitmapTexture) content).isAnimating()) {
                inAnimation = true;
            }
            // The selection-mode dimming is a mask color filled over the cover.
            if (mDark) {
                canvas.fillRect(mCoverBound.left, mCoverBound.top, mCoverBound.width(),
                        mCoverBound.height(), mActivity.getAndroidContext().getResources().getColor(R.color.bucket_item_mask));
            }
            if (mThumbnailError) {
                // The error icon is a fifth of the cover's shorter side and centered: a 600 by 300
                // cover gets a 60 pixel icon at left + 270 and top + 120.
                int iconSize = (int)(Math.min(mCoverBound.width(), mCoverBound.height()) * 0.2f);
                int iconX = mCoverBound.left + (mCoverBound.width() - iconSize) / 2;
                int iconY = mCoverBound.top + (mCoverBound. height() - iconSize) / 2;
                if (mItem.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO) {
                    mVideoErrorIcon.draw(canvas, iconX, iconY, iconSize, iconSize);
                } else {
                    mPhotoErrorIcon.draw(canvas, iconX, iconY, iconSize, iconSize);
                }
            }

            return inAnimation;
        }

        public void initWidth(int startX, int startY, int width) {
            // Bottom padding is kept except in the phone layout outside landscape, or in dual
            // mode.
            mNeedPaddingBottom = true;
            mStartX = startX;
            mStartY = startY;
            mWidth = width;
            mIsPhoneLayout = (mActivity.getAndroidContext().getResources().getInteger(R.integer.resolution_type) == 0);

            if ((!EPhotoUtils.isLandscape() || EPhotoUtils.isDualMode(mActivity)) && mIsPhoneLayout) {
                mNeedPaddingBottom = false;
            }
            // The cover height is a fixed dimension; getHeight adds 3 pixels to it.
            mHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.info_no_descriptor_height);

            mInfoBound = new Rect(0, 0, mWidth, mHeight);
            mDescriptionBound = new Rect(0, 0, 0, 0);
            // Builds the info texture again at the new width.
            updateInfoAndmDescription();
        }

        public int getHeight() {
            // A hidden cover takes no space, which removes it from every slot offset and content
            // length.
            return !mShowCover ? 0 : mHeight + 3;
        }

        /**
         * Inflates the layout that has a weather row when a weather icon exists, and the one
         * without it otherwise, then fills it and draws it into the bitmap canvas. As a side
         * effect it sets mCoverBound from the shadow view.
         */
        private void drawInfo(Canvas canvas, int width, int height, Drawable drawable) {
            Rect rect = new Rect(0, 0, width, height);

            LayoutInflater myInflater = LayoutInflater.from(mActivity);
            View view;

            if (drawable != null) {
                view = myInflater.inflate(R.layout.include_info_layout, null);

                if (mBitmap != null && !mBitmap.isRecycled()) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.cover_view);
                    imageView.setImageBitmap(mBitmap);
                }

                ImageView coverView = (ImageView) view.findViewById(R.id.shadow_view);
                TextView month = (TextView) view.findViewById(R.id.month);
                TextView date = (TextView) view.findViewById(R.id.date);
                TextView year = (TextView) view.findViewById(R.id.year);

                // The weather layout follows the day with ", " while the layout without weather
                // leaves the day bare.
                month.setText(mDate[0] + " ");
                date.setText(mDate[1] + ", ");
                year.setText(mDate[2]);

                View tableRow = view.findViewById(R.id.tableRow2);

                // The location row is hidden until a lookup has succeeded.
                if (mLocation != null) {
                    tableRow.setVisibility(View.VISIBLE);
                    TextView state = (TextView) view.findViewById(R.id.state);
                    TextView country = (TextView) view.findViewById(R.id.country);

                    state.setText(mLocation[0] + ", ");
                    country.setText(mLocation[1]);
                } else {
                    tableRow.setVisibility(View.GONE);
                }

                ImageView weatherIcon;
                TextView weatherText;

                weatherIcon = (ImageView) view.findViewById(R.id.weatherIcon);
                weatherText = (TextView) view.findViewById(R.id.weatherText);
                weatherIcon.setImageDrawable(drawable);
                weatherText.setText(mWeatherText);

            } else {
                view = myInflater.inflate(R.layout.include_info_layout_without_weater, null);

                if (mBitmap != null && !mBitmap.isRecycled()) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.cover_view);
                    imageView.setImageBitmap(mBitmap);
                }

                ImageView coverView = (ImageView) view.findViewById(R.id.shadow_view);
                TextView month = (TextView) view.findViewById(R.id.month);
                TextView date = (TextView) view.findViewById(R.id.date);
                TextView year = (TextView) view.findViewById(R.id.year);

                month.setText(mDate[0] + " ");
                date.setText(mDate[1]);
                year.setText(mDate[2]);

                View tableRow = view.findViewById(R.id.tableRow2);

                if (mLocation != null) {
                    tableRow.setVisibility(View.VISIBLE);
                    TextView state = (TextView) view.findViewById(R.id.state);
                    TextView country = (TextView) view.findViewById(R.id.country);

                    state.setText(mLocation[0] + ", ");
                    country.setText(mLocation[1]);
                } else {
                    tableRow.setVisibility(View.GONE);
                }
            }

            // Exact specs force the view to the bitmap's size, so its children are placed the same
            // way every time it is drawn.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(rect.width(),
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(rect.height(),
                    View.MeasureSpec.EXACTLY);

            view.measure(widthSpec, heightSpec);
            view.layout(rect.left, rect.top, rect.right, rect.bottom);

            ImageView v = (ImageView) view.findViewById(R.id.shadow_view);

            Rect rect_v = new Rect();
            v.getGlobalVisibleRect(rect_v);
            // The shadow view's visible rectangle, shrunk by its padding and one pixel on each
            // side, becomes the area where drawContent draws the thumbnail over the info texture.
            mCoverBound = new Rect(rect_v.left + v.getPaddingLeft() + 1,
                    rect_v.top + v.getPaddingTop() + 1,
                    rect_v.right - v.getPaddingRight() - 1,
                    rect_v.bottom - v.getPaddingBottom() - 1);

            view.draw(canvas);
        }

        /**
         * The bitmap size is rounded down to even numbers, so 1001 becomes 1000. The new texture
         * is put in place under LOCK before the old one is recycled, so render never draws a
         * recycled texture. It runs on the UI thread after loading and on the lookup thread after
         * the lookups.
         */
        protected void updateInfoAndmDescription() {
            if (mInfoBound.width() > 0 && mInfoBound.height() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(
                        mInfoBound.width() / 2 * 2,
                        mInfoBound.height() / 2 * 2,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);

                synchronized (LOCK) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    drawInfo(canvas, width, height, mWeather);

                    if (mInfo != null) {
                        BitmapTexture rec = mInfo;
                        mInfo = new BitmapTexture(bitmap);
                        rec.recycle();
                    } else {
                        mInfo = new BitmapTexture(bitmap);
                    }
                }
            }

            // Asks for a redraw even when the bounds are empty.
            invalidate();
        }

        public void onLoadingDone(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                Bitmap bmp = null;

                // When detectFace returns a point with both coordinates nonzero the crop is built
                // around it; otherwise a plain crop is used. Both rotate by the item's rotation.
                Point pt = FaceUtils.detectFace(bitmap);
                int rot = mItem.getRotation();
                Matrix m;
                Rect src;
                if (pt.x != 0 && pt.y != 0) {
                    m = new Matrix();
                    m.setRotate(rot);
                    src = new Rect();
                    if (rot == 90 || rot == 270) {
                        src.set(0, 0, 1, 1);
                    } else {
                        src.set(0, 0, 1, 1);
                    }
                    bmp = BitmapUtils.cropBitmapWithFace(src, bitmap, m, pt, true);
                }
                else {
                    m = new Matrix();
                    m.setRotate(rot);
                    src = new Rect();
                    if (rot == 90 || rot == 270) {
                        src.set(0, 0, 1, 1);
                    } else {
                        src.set(0, 0, 1, 1);
                    }
                    bmp = BitmapUtils.cropBitmap(src, bitmap, m, true);
                }

                // "false" keeps bmp from being recycled after the crop
                mBitmap = BitmapUtils.cropBitmap(new Rect(0, 0, bmp.getWidth(),
                        bmp.getHeight() / 2), bmp, new Matrix(), false);
                // The top half of the crop (for example 512 by 256 from 512 by 512) is blurred in
                // place and becomes the background of the info layout.
                doBlur(mBitmap, 5);

                if (bmp != null && !bmp.isRecycled()) {
                    // The full crop becomes the cover content; drawContent fades it in on the next
                    // frame.
                    mBitmapTexture = new BitmapTexture(bmp);
                    mContent = mBitmapTexture;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            updateInfoAndmDescription();
                        }
                    };
                    // The info texture is rebuilt on the UI thread because drawInfo inflates and
                    // lays out views.
                    mActivity.runOnUiThread(runnable);
                }
            }
        }

        /**
         * Copies the pixels into a row-major int array with a stride of the width, runs the blur
         * filter and writes the result back. A null result leaves the bitmap as it was. Locking on
         * the handler lets only one blur run at a time.
         */
        public void doBlur(Bitmap src, int scale) {
        	int width = src.getWidth();
        	int height = src.getHeight();
        	int[] _data = new int[width * height];
        	src.getPixels(_data, 0, width, 0, 0, width, height);
        	AsusFilter filter = new AsusFilter();
        	int[] dst_data;
        	synchronized (this) {
				dst_data = filter.blurringFilter(_data, width, height, scale);
			}
            if (dst_data != null) {
                src.setPixels(dst_data, 0, width, 0, 0, width, height);
            }
        }

        protected Future<Bitmap> getBitmapFuture(FutureListener<Bitmap> listener) {
            // Requests the micro-thumbnail of the current cover item on the activity's thread
            // pool; the listener receives the result.
            return mActivity.getThreadPool().submit(mItem.requestImage(MediaItem.TYPE_MICROTHUMBNAIL), listener);
        }

        /**
         * A bitmap loader for one cover item; updateCover cancels a running one before it replaces
         * it.
         */
        protected class CoverLoader extends BitmapLoader {
            private MediaItem mItem;

            public CoverLoader(MediaItem item) {
                mItem = item;
            }

            @Override
            protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener) {
                // The loader itself is given as the listener.
                return getBitmapFuture(this);
            }

            @Override
            protected void onLoadComplete(Bitmap bitmap) {
                // A null bitmap sets the error flag only when the loader reports an error, so
                // drawContent then shows the error icon.
                if (bitmap == null) {
                    if (isError()) {
                        mThumbnailError = true;
                    }
                } else {
                    // An exception while cropping or blurring is dropped, and the cover keeps
                    // whatever it showed before.
                    try {
                        onLoadingDone(bitmap);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Started once for each updateCover call. It fills the location and the weather for the
         * item it was given, then rebuilds the info texture.
         */
        class LocationWeatherTask extends Thread {

            private MediaItem mItem;

            public LocationWeatherTask(MediaItem item) {
                mItem = item;
            }

            @Override
            public void run() {

                if (mItem == null || mItem.getContentUri() == null) {
                    return;
                }

                // Cleared under LOCK so an info texture built meanwhile does not show the previous
                // item's values.
                synchronized (LOCK) {
                    mLocation = null;
                    mWeather = null;
                }

                boolean isPhoto = mItem.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO ? false : true;
                Uri uri = isPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // The row id is what is left of the item's content URI once the table's base URI
                // and a slash are removed.
                String id = mItem.getContentUri().toString().replace(uri.toString() + '/', "");

                Cursor cursor = null;

                try {
                    cursor = mActivity.getAndroidContext().getContentResolver().query(uri, null, "_id=?", new String[] { id }, null);

                    double latitude = 0;
                    double longitude = 0;

                    // Only photos read coordinates; a video looks up 0, 0.
                    if (cursor.moveToFirst()) {
                        if (isPhoto) {
                            latitude = cursor.getDouble(cursor.getColumnIndex(ImageColumns.LATITUDE));
                            longitude = cursor.getDouble(cursor.getColumnIndex(ImageColumns.LONGITUDE));
                        }
                    }

                    ReverseGeocoder reverseGeocoder = new ReverseGeocoder(mActivity);

                    // Any failure here, such as a null cursor or a null address, ends in the catch
                    // block and leaves the location null.
                    Address addr = reverseGeocoder.lookupAddress(latitude, longitude, true);

                    synchronized (LOCK) {
                        mLocation = new String[2];
                        mLocation[0] = addr.getAdminArea();
                        mLocation[1] = addr.getCountryName();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (LOCK) {
                        mLocation = null;
                    }

                } finally {
                    // The cursor is closed on both the success path and the failure path.
                    Utils.closeSilently(cursor);
                }

                // Weather is looked up by the item's date in milliseconds written as text; the
                // icon and text change only on success.
                boolean get_weather = mWeatherQuery.queryWeather(mActivity, String.valueOf(mItem.getDateInMs()));

                if (get_weather) {
                    synchronized (LOCK) {
                        mWeather = mWeatherQuery.getWeatherIcon(mActivity, 0);
                        mWeatherText = mWeatherQuery.getWeatherText();
                    }
                }

                // Called off the UI thread; drawInfo holds LOCK while it reads the fields set
                // above.
                updateInfoAndmDescription();
                invalidate();
            }
        }
    }
    ///////////////////////// End Of Inner Class ////////////////////////

    // Constant Value
    // The lock is used to prevent A from recycling the bitmap while B is using it.
    public static final Object LOCK = new Object();

    /**
     * Every touch event is given to it first, in onTouch.
     */
    private final ScaleGestureDetector mScaleDetector;

    /**
     * Supplies the date text for a slot, used by the index label and the scroll bar label.
     */
    protected AlbumSlotRenderer.SlotViewCallback mRendererCallback;
    protected CoverHandler mCoverHandler;

    private OnCoverClickListener mOnCoverClickListener;

    protected NinePatchFadeTexture mIndexBackgroundTexture;
    protected StringFadeTexture mIndexStringTexture;
    protected int mIndexStringX;
    protected int mIndexStringY;
    protected int mIndexBackgroundX;
    protected int mIndexBackgroundY;
    protected int mIndexBackgroundW;
    protected int mIndexBackgroundH;
    /**
     * Vertical center of the index label: a fifth of the screen size chosen in the constructor.
     */
    protected int mIndexSlotHeight;

    /** The album's sort type (21 by time, 26 by sender in an Omlet chat). */
    protected int mDataSortType = 21;

    public void setDataSortType(int sortType) {
        mDataSortType = sortType;
    }

    /**
     * The same trash hint text in two colors: one for normal mode and one for selection mode.
     */
    private MultiLineTexture mTrashHintTexture;
    private MultiLineTexture mTrashHintSelectionTexture;

    private static Context mContext;
    protected EPhotoActivity mActivity;

    private boolean mExtendButtonLimit;
    private boolean mIsTrashAlbum;
    /**
     * Set when selection mode starts; cleared when the closing scroll animation ends, or straight
     * away when no scroll is needed.
     */
    private boolean mSelectionMode;

    private PhotoWallFABController mFABController;
    private MultipleSelectPageButtonAnimation mMultipleSelectPageButtonAnimation;

    private final Handler mHandler;
    private Geocoder mGeocoder;
    protected boolean mShowCover;
    /**
     * Extra scroll room added in selection mode, and the distance the closing animation scrolls.
     */
    private int mButtonHeight;
    /**
     * True from onScaleBegin to onScaleEnd; it freezes the visible range and makes render
     * recompute the scroll every frame.
     */
    protected boolean mIsScaling = false;
    // the scroll bar along the right edge, and the date labels beside it
    protected GLCompatibleScrollBar mGLScrollBar;
    protected DateLabelManager mDateLabelManager;
    /**
     * Distance from the right edge at which the date labels are drawn.
     */
    protected final int DATE_LABEL_RIGHT_MARGIN;
    /**
     * The scroll seen on the previous scroll bar frame; -1 before the first, so that frame does
     * not count as a scroll.
     */
    private int mLabelScrollY = -1;

    /**
     * Slot kept fixed during a pinch, its offset from the scroll position, and the blend between
     * two levels from 0 to 1.
     */
    protected int mPinchCenterIdx = 0;
    protected int mPinchOffset = 0;
    protected float mPinchProgress = 0;
    /**
     * -1 until the first visible range has been computed; showIndex does nothing while it is -1.
     */
    protected int mPreviousStart = -1;
    protected Object mIndexStringLock = new Object();
    /**
     * Height of the trash hint plus 10dp above and below it; 0 until the hint texture is
     * generated.
     */
    private int mTrashGap;
    private String mPreviousString = "";

    boolean isAirViewEnabled = false;
    /**
     * -1 until the layout is first initialized, then 0 or 1 for normal or easy mode.
     */
    public int mPinchModeRecord = -1;

    private Object mHintTextureLock = new Object();

    public void setRendererCallback(AlbumSlotRenderer.SlotViewCallback rendererCallback) {
        mRendererCallback = rendererCallback;
    }

    public void setOnCoverClickListener(OnCoverClickListener onCoverClickListener) {
        mOnCoverClickListener = onCoverClickListener;
    }

    public PinchableSlotView(AbstractEPhotoActivity abstractEPhotoActivity, SlotView.Spec spec, boolean showCover, boolean showTrashHint) {
        super(abstractEPhotoActivity, spec);
        mContext = abstractEPhotoActivity;
        mLayout = getPinchableLayout();
        mScaleDetector = new ScaleGestureDetector(abstractEPhotoActivity.getAndroidContext(), new MyScaleListener());
        mShowCover = showCover;
        mActivity = (EPhotoActivity)abstractEPhotoActivity;
        mGeocoder = new Geocoder(mActivity.getAndroidContext());
        mButtonHeight = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.fab_button_height);
        mSelectionMode = false;
        mFABController = mActivity.getFABController();
        mIsTrashAlbum = showTrashHint;
        setScrollListener(new PhotoWallScrollListener());
        mCoverHandler = getCoverHandler();
        // Takes the smaller of the screen width and the full screen height with its status bar and
        // action bar, so the result barely changes with orientation: a width of 1080 gives an
        // index height of 216.
        int screenHeight = Math.min(EPhotoUtils.getScreenWidth(), EPhotoUtils.getScreenHeight() + EPhotoUtils.getStatusBarHeight() + abstractEPhotoActivity.getActionBar().getHeight());
        mIndexSlotHeight = screenHeight / 5;
        mHandler = new Handler(mContext.getMainLooper());
        mGLScrollBar = new GLCompatibleScrollBar(mActivity);
        mDateLabelManager = new DateLabelManager(mActivity, null);
        DATE_LABEL_RIGHT_MARGIN = mActivity.getResources().getDimensionPixelSize(R.dimen.timeline_date_label_right_margin);
    }

    protected CoverHandler getCoverHandler() {
        return new CoverHandler();
    }

    protected PinchableLayout getPinchableLayout() {
        return new PinchableLayout(this);
    }

    public void setExtendButtonLimit(boolean extendButtonLimit){
        mExtendButtonLimit = extendButtonLimit;
    }
    /**
     * Runs only on a real size change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            if (mIsTrashAlbum) {
                synchronized(mHintTextureLock) {
                    mTrashHintTexture = null;
                    mTrashHintSelectionTexture = null;
                    // The trash hint is built again because its wrap width depends on the screen
                    // width.
                    generateHintTexture();
                }
            }

            // Make sure we are still at a resonable scroll position after the size
            // change (like orientation).
            // (before the first size there are no slots on screen)
            int visibleIndex = mLayout.mWidth == 0 ? 0
                    : ((PinchableLayout) mLayout).calculateScreenCenterIndex();

            // The center slot is read before the resize, because setSize rebuilds the tables and
            // changes slot positions.
            mLayout.setSize(right - left, bottom - top);
            // Scrolls so the slot that was centered before the resize is centered again.
            makeSlotVisible(visibleIndex);
            if (mOverscrollEffect == OVERSCROLL_3D) {
                mPaper.setSize(right - left, bottom - top);
            }
            // Index textures are dropped because their positions were computed from the old width.
            synchronized (mIndexStringLock) {
                mIndexStringTexture = null;
                mIndexBackgroundTexture = null;
            }
        }
    }

    /**
     * When the scroll is within one button height of its limit and not at the top, it animates the
     * scroll up by that shortfall; otherwise selection mode ends at once. The duration scales with
     * the shortfall: a 150 pixel button with 50 pixels to spare lasts 300 * 100 / 150 = 200 ms.
     */
    public void startMultipleSelectPageButtonAnimation(){
        int startPosition = mScroller.getPosition();
        int endPosition = mLayout.getScrollLimit();
        if(endPosition - startPosition < mButtonHeight && startPosition != 0){
            int duration = (int)(300.0f * (mButtonHeight - (endPosition - startPosition)) / mButtonHeight);
            endPosition -= mButtonHeight;
            mMultipleSelectPageButtonAnimation = new MultipleSelectPageButtonAnimation(startPosition, endPosition);
            mMultipleSelectPageButtonAnimation.setDuration(duration);
            mMultipleSelectPageButtonAnimation.start();
            invalidate();
        } else {
            mSelectionMode = false;
        }
    }

    @Override
    public void makeSlotVisible(int index) {
        Rect rect = mLayout.getSlotRect(index, new Rect());
        // Centers the slot vertically in the view; slot 0 goes to the top. A rectangle from 1000
        // to 1330 in a view 1920 high gives a scroll of (2330 - 1920) / 2 = 205.
        int position = index == 0 ? 0 : (rect.bottom + rect.top - getHeight()) / 2;
        setScrollPosition(position);
    }

    public void freeResources() {
        if (mShowCover)
            mCoverHandler.freeResources();
    }

    public void updateCover(MediaItem item) {
        if (mShowCover) {
            mCoverHandler.updateCover(item);
        }
    }

    /**
     * Leaving selection mode only removes the dimming; mSelectionMode is cleared by the scroll
     * animation or by startMultipleSelectPageButtonAnimation.
     */
    public void onSelectionModeChange(int mode) {
        // 1: entering selection mode, 2: leaving selection mode
        if (mode == 1) {
            mCoverHandler.setDark(true);
            mSelectionMode = true;
        } else if (mode == 2) {
            mCoverHandler.setDark(false);
        }
    }

    public int getVideoIconSize() {
        return ((PinchableLayout)mLayout).getVideoIconSize();
    }

    @Override
    protected void render(GLCanvas canvas) {
        boolean inAnimation = false;
        // During a pinch the scroll follows the pinched slot's blended center plus its fixed
        // offset, so the slot under the fingers stays still while the sizes change.
        if (mIsScaling) {
            Rect rect = new Rect();
            rect = mLayout.getSlotRect(mPinchCenterIdx, rect);
            int position = (rect.top + rect.bottom) / 2 + mPinchOffset;
            setScrollPosition(position);
        }

        super.render(canvas);

        inAnimation |= renderScrollBar(canvas);

        if(mMultipleSelectPageButtonAnimation != null){
            long currentTime = AnimationTime.get();
            // Advances the closing scroll animation, which moves the scroller and clears selection
            // mode when it finishes.
            inAnimation |= mMultipleSelectPageButtonAnimation.calculate(currentTime);
        }
        if (mIsTrashAlbum) {
            inAnimation |= renderTrashHint(canvas, inAnimation);
        }

        if (!mShowCover) {
            // Another frame is requested while the index label shows or any layer above reported
            // an animation.
            if (checkDrawIndex(canvas, inAnimation)) {
                invalidate();
            }
        } else {
            inAnimation |= mCoverHandler.render(canvas);
            if (checkDrawIndex(canvas, inAnimation)) {
                invalidate();
            }
        }
    }

    /**
     * Content longer than the view shows the scroll bar with the date of the slot level with its
     * thumb (from the renderer callback) and the overview labels; they show when the content
     * scrolls and fade out after. Returns true while they fade.
     */
    private boolean renderScrollBar(GLCanvas canvas) {
        // Nothing is drawn when the content fits in the view. The first frame does not count as a
        // scroll, so the labels do not flash on open. The bar itself is drawn only while the label
        // manager reports that it is showing.
        PinchableLayout layout = (PinchableLayout) mLayout;
        if (layout.getContentLength() <= getHeight()) {
            return false;
        }
        mGLScrollBar.update(mScrollY, getHeight(), layout.getContentLength());
        boolean scrolled = mLabelScrollY != -1 && mLabelScrollY != mScrollY;
        mLabelScrollY = mScrollY;
        int index = layout.calculateMainLabelSlotIndex(mGLScrollBar);
        if (mRendererCallback != null && index >= 0) {
            String label = mRendererCallback.getIndexString(index);
            if (label != null) {
                mDateLabelManager.setMainString(label);
            }
        }
        boolean more = mDateLabelManager.draw(canvas, scrolled,
                getWidth() - DATE_LABEL_RIGHT_MARGIN, mGLScrollBar.getBarYCenter(), 255);
        if (mDateLabelManager.getFadingState().isShowing()) {
            mGLScrollBar.render(canvas, getWidth());
        }
        return more;
    }

    /**
     * The background is drawn at the text's elapsed time, so both fade together; once the text
     * stops showing, both textures are dropped. The return value is true while the label is drawn,
     * or else whatever was passed in.
     */
    private boolean checkDrawIndex(GLCanvas canvas, boolean inAnimation) {
        synchronized (mIndexStringLock) {
            if (mIndexStringTexture != null) {
                mIndexBackgroundTexture.draw(canvas, mIndexBackgroundX, mIndexBackgroundY, mIndexBackgroundW,
                        mIndexBackgroundH, mIndexStringTexture.getElapseTime());
                mIndexStringTexture.draw(canvas, mIndexStringX, mIndexStringY);
                inAnimation = true;
                if (!mIndexStringTexture.isShowing()) {
                    mIndexStringTexture = null;
                    mIndexBackgroundTexture = null;
                }
            }
            return inAnimation;
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // The scale detector sees every event, including the ones that make up a cover click,
        // before the base view handles scrolling and slot taps.
        mScaleDetector.onTouchEvent(event);

        if (mShowCover && mCoverHandler != null && mCoverHandler.isClickCover(event) && mOnCoverClickListener != null) {
            mOnCoverClickListener.onCoverClick();
        }

        return super.onTouch(event);
    }

    public int getLevel() {
        return ((PinchableLayout)mLayout).getLevel();
    }

    @Override
    public void resume() {
        // Rebuilds only when the easy-mode setting has changed since the layout was last
        // initialized.
        if (needReinitLayout() && (mLayout instanceof PinchableLayout)) {
            ((PinchableLayout)mLayout).initLayoutParameters();
        }
    }

    private boolean needReinitLayout(){
        int easyLauncherValue = Settings.System.getInt(mActivity.getContentResolver(), "asus_easy_launcher", 0);
        // A record of -1 means no layout has been built yet, so there is nothing to compare.
        if(mPinchModeRecord != -1 && easyLauncherValue != mPinchModeRecord)
            return true;
        return false;
    }
    /**
     * Builds the hint textures if they are missing, then draws the one for the current mode at the
     * indent and 10dp down, moved up by the scroll so it scrolls with the grid. inAnimation is
     * passed back unchanged.
     */
    private boolean renderTrashHint(GLCanvas canvas, boolean inAnimation) {
        synchronized(mHintTextureLock) {
            if (mTrashHintTexture == null || mTrashHintSelectionTexture == null) {
                generateHintTexture();
            }

            if (!mSelectionMode) {
                mTrashHintTexture.draw(
                    canvas, EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_indent),
                    EPhotoUtils.dpToPixel(10) - mLayout.mScrollPosition);
            } else {
                mTrashHintSelectionTexture.draw(
                    canvas, EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_indent),
                    EPhotoUtils.dpToPixel(10) - mLayout.mScrollPosition);
            }

            return inAnimation;
        }
    }

    /**
     * Wraps the hint to the screen width less the indent on both sides. mTrashGap, which pushes
     * every slot and the content length down, is the text height plus 10dp above and below.
     */
    private void generateHintTexture() {
        synchronized(mHintTextureLock) {
            mTrashHintTexture = MultiLineTexture.newInstance(
                mActivity.getResources().getString(R.string.album_trash_hint), EPhotoUtils.getScreenWidth()
                - (EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_indent) * 2),
                EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_text_size),
                mActivity.getResources().getColor(R.color.album_trash_hint_color), Alignment.ALIGN_NORMAL,
                false, false);

            mTrashHintSelectionTexture = MultiLineTexture.newInstance(
                mActivity.getResources().getString(R.string.album_trash_hint), EPhotoUtils.getScreenWidth()
                - (EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_indent) * 2),
                EPhotoUtils.getDimensionPixelSize(R.dimen.album_trash_hint_text_size),
                mActivity.getResources().getColor(R.color.album_trash_hint_color_selection), Alignment.ALIGN_NORMAL,
                false, false);

            mTrashGap = mTrashHintTexture.getHeight() + EPhotoUtils.dpToPixel(10) * 2;
        }
    }

    /**
     * Installed by the constructor; it implements none of the listener's methods.
     */
    private class PhotoWallScrollListener implements onScrollListener { }

    /**
     * Scrolls from mSrc to mDest as progress runs from 0 to 1: from 1000 to 850, progress 0.5 puts
     * the scroll at 925. At progress 1 it leaves the scroll alone and clears selection mode.
     */
    public class MultipleSelectPageButtonAnimation extends Animation{
        private int mSrc;
        private int mDest;
        private int mDist;

        public MultipleSelectPageButtonAnimation(int start, int dest){
            mSrc = start;
            mDest = dest;
            mDist = mDest - mSrc;
        }

        @Override
        protected void onCalculate(float progress) {
            if(progress >= 1.0f){
                mSelectionMode = false;
            } else {
                mScroller.setPosition((int) (mSrc + mDist * progress));
            }
            invalidate();
        }
    }

    /**
     * Notified from onTouch when a down and up inside the cover form a click.
     */
    public static interface OnCoverClickListener{
        public void onCoverClick();
    }
}
