/*
 * Lays out a pinch-zoomable grid of slots at four zoom levels, where slots are split into groups
 * (by month at levels 0 and 1, by day at levels 2 and 3). Each group opens with a header and
 * starts its rows at column 0. GroupedLayout turns each level's grouping result into two
 * cumulative tables, rows per group and pixel height per group. Every position query (slot
 * rectangle, hit test, visible range, scroll-bar labels) walks those tables to map between slot
 * indices and y coordinates. During a pinch, headers that exist at only one of the two levels
 * shrink with pinch progress, and the view draws both levels by swapping the layout's level, pinch
 * state and progress for one pass and restoring them for the next. Taps and scroll-bar queries can
 * land on headers, which are reported as flattened indices placed after the last slot index.
 */
package com.teltario.gallery.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.TimelineAlbum.GroupInfo;
import com.teltario.gallery.data.TimelineAlbum.GroupingResult;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.util.Cdf;
import com.teltario.gallery.util.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupedPinchableSlotView extends PinchableSlotView {
    /**
     * Adds header drawing to the base slot renderer; renderNormalLayoutContent treats bit 2 of the
     * returned flags as a request for more frames.
     */
    interface SlotRenderer extends SlotView.SlotRenderer {
        /**
         * Render the header of a group.
         *
         * @param canvas the canvas to draw on.
         * @param width the width of the header.
         * @param height the height of the header.
         * @param groupInfo the info of the group
         * @param lastGroupInfo the group this header changes from (null: none)
         * @param alpha the progress of that change (0: none)
         * @return render request flags.
         */
        int renderHeader(GLCanvas canvas, int width, int height, GroupInfo groupInfo,
                GroupInfo lastGroupInfo, float alpha);
    }

    /**
     * Chooses how getSlotIndexByPosition answers for points that are not on a slot.
     */
    private enum IndexingMode {
        /** Positions outside any slot give -1. */
        NORMAL,

        /** Positions outside any slot fall back to the nearest slot. */
        NORMAL_TRY_NOT_NONE,

        /** Positions on a group header give a typed (flattened) header index. */
        TYPED,
    }

    /**
     * Kinds of header target; a header is encoded as a flattened index placed after all slot
     * indices, as toFlattenedIndex and toTypedIndex show.
     */
    public enum IndexType {
        HEADER_DATE,

        HEADER_LOCATION,

        HEADER_BLANK,
        ;

        /**
         * Fixed list of the constants; its size is the stride used to interleave header types per
         * group.
         */
        public static final List<IndexType> sValues = Collections.unmodifiableList(Arrays.asList(values()));

        /**
         * Interleaves types per group: with three types, group 5 as HEADER_BLANK (ordinal 2) gives
         * 5 * 3 + 2 = 17.
         */
        private int flatten(int groupIdx) {
            return groupIdx * sValues.size() + ordinal();
        }

        /**
         * Inverse of flatten: 17 gives type 17 % 3 = 2 (HEADER_BLANK) and group 17 / 3 = 5.
         */
        private static Pair<IndexType, Integer> type(int flattenIdx) {
            return Pair.create(sValues.get(flattenIdx % sValues.size()), flattenIdx / sValues.size());
        }
    }

    /**
     * Scratch pair filled by the group lookups in renderNormalLayoutContent.
     */
    private final int[] mTmpSlotPosition0;

    private class GroupedLayout extends PinchableLayout {
        // This holds a to-be-CDF table recording the total number of rows in each group
        private final Cdf mRowCountCdfTable[] = new Cdf[4];
        // This holds a CDF table recording the total height of each group
        private final Cdf mGroupHeightCdfTable[] = new Cdf[4];
        /**
         * Full header height in pixels from resources; getHeaderHeight scales it down while a
         * header collapses during a pinch.
         */
        private int mHeaderHeight;
        /**
         * Used both as the horizontal gap between columns and as the vertical gap between rows.
         */
        private int mTimelineSlotGap;
        /**
         * One entry per group at the current level: true when that group's header also exists at
         * the pinch target level, so it keeps full height.
         */
        private final List<Boolean> mForwardScalingHeaderVisibilities = new ArrayList<>();
        /**
         * One entry per group at the pinch target level, with the same meaning seen from that
         * level.
         */
        private final List<Boolean> mBackwardScalingHeaderVisibilities = new ArrayList<>();
        /**
         * Points at the list used by the current render pass; null otherwise, which makes
         * getHeaderHeight return full height.
         */
        private List<Boolean> mFutureScalingHeaderVisibilities = null;

        /**
         * Parallel scratch lists of label names and scroll-bar y positions for
         * updateDateOverviewLabels.
         */
        private final List<String> mTmpGroupNameList = new ArrayList<>();
        private final List<Integer> mTmpDateOverviewYPositions = new ArrayList<>();

        /**
         * Each scratch pair belongs to one method (1 to getSlotRect, 2 to updateVisibleSlotRange,
         * 3 to getSlotIndexByPosition), so one method's lookup result is not overwritten by
         * another's.
         */
        private final int[] mTmpSlotPosition1 = new int[2];
        private final int[] mTmpSlotPosition2 = new int[2];
        private final int[] mTmpSlotPosition3 = new int[2];

        private final Rect mTmpHeaderRect = new Rect();

        /**
         * Fills both tables with empty Cdf objects, so every level has a table before any grouping
         * data is loaded.
         */
        GroupedLayout() {
            super(GroupedPinchableSlotView.this);
            for (int i = 0; i < mRowCountCdfTable.length; i++) {
                mRowCountCdfTable[i] = new Cdf();
            }
            for (int i = 0; i < mGroupHeightCdfTable.length; i++) {
                mGroupHeightCdfTable[i] = new Cdf();
            }
        }

        // four levels: months at 0 and 1, days at 2 and 3
        @Override
        protected int getMaxLevel() {
            return mRowCountCdfTable.length - 1;
        }

        @Override
        public void setSize(int width, int height) {
            super.setSize(width, height);
            // Only the timeline renderer holds a string texture cache; it is dropped on every
            // resize.
            if (mRenderer instanceof TimelineAllPhotosSlotRenderer) {
                ((TimelineAllPhotosSlotRenderer)mRenderer).clearStringTextureCache();
            }
        }

        // For every level, build the number of rows each group needs.
        private void initRowCountCdf() {
            // A level whose grouping result is null gets an empty table, meaning zero groups and
            // zero rows. Otherwise each group needs ceil(slots / columns) rows: 10 slots in 4
            // columns give 3 rows, the last one partly empty.
            List<Integer> rowCountList = new ArrayList<>();
            for (int i = 0; i < mRowCountCdfTable.length; i++) {
                GroupingResult gr = mGroupingResultTable.get(i);
                rowCountList.clear();
                if (gr == null) {
                    mRowCountCdfTable[i].initWithItemValueList(rowCountList);
                    continue;
                }
                Cdf indexHelper = gr.getIndexHelper();
                int groupCount = indexHelper.getItemCount();
                int colCount = getColumnCount(i);
                for (int j = 0; j < groupCount; j++) {
                    int groupSlotCount = indexHelper.getItemValue(j);
                    rowCountList.add((int)Math.ceil((double)groupSlotCount / colCount));
                }

                mRowCountCdfTable[i].initWithItemValueList(rowCountList);
            }
        }

        /**
         * Pixels from a group's top to its first slot row: top padding (first group only), the
         * header height and one gap. Example: padding 8, header 40, gap 2 give 50 for group 0 and
         * 42 for later groups.
         */
        private int getHeightInGroupAboveTopSlot(int groupIdx) {
            return (groupIdx == 0 ? mPaddingTop : 0)
                    + getHeaderHeight(groupIdx)
                    + getSlotGap();
        }

        /**
         * Builds a cumulative table of group heights per level from the row counts, so it must run
         * after initRowCountCdf. Example with slot height 100 and gap 2: group 0 with 3 rows is 50
         * + 3 * 102 = 356. Header heights can shrink during a pinch, which is why this is rebuilt
         * on each scaling frame.
         */
        private void initGroupHeightCdf() {
            List<Integer> heightList = new ArrayList<>();
            for (int i = 0; i < mGroupHeightCdfTable.length; i++) {
                heightList.clear();
                Cdf rowCdf = mRowCountCdfTable[i];
                int groupCount = rowCdf.getItemCount();
                int vGap = getSlotGap();
                for (int j = 0; j < groupCount; j++) {
                    int numRows = rowCdf.getItemValue(j);
                    int groupHeight = getHeightInGroupAboveTopSlot(j) +
                            numRows * (getSlotSizeHeightByLevel(i) + vGap);
                    heightList.add(groupHeight);
                }
                mGroupHeightCdfTable[i].initWithItemValueList(heightList);
            }
        }

        @Override
        int calculateExtraTopContentLength() {
            return 0;
        }

        /**
         * Places one overview label per group with a nonempty brief name on the scroll bar, at the
         * bar position matching that group's top edge. Returns the label manager's result.
         */
        private boolean updateDateOverviewLabels(GLCompatibleScrollBar scrollBar) {
            GroupingResult result = mGroupingResultTable.get(mLevel);
            int groupCount = result.getIndexHelper().getItemCount();

            mTmpGroupNameList.clear();
            mTmpDateOverviewYPositions.clear();
            Cdf groupHeightCdf = mGroupHeightCdfTable[mLevel];
            float maxScrollAmount = scrollBar.calculateScrollableRatio(mHeight, getContentLength());
            for (int j = 0; j < groupCount; j++) {
                GroupInfo groupInfo = result.getGroupInfo(j);
                if (groupInfo != null) {
                    String groupBriefName = groupInfo.getBriefName();
                    if (!groupBriefName.isEmpty()) {
                        mTmpGroupNameList.add(groupBriefName);

                        // getCdfValue(j - 1) is the summed height of groups before j, i.e. the
                        // content y where group j begins.
                        int scrollBarPos = scrollBar.toBarCenterCoordinate(maxScrollAmount, groupHeightCdf.getCdfValue(j - 1));
                        mTmpDateOverviewYPositions.add(scrollBarPos);
                    }
                }
            }
            return mDateLabelManager.setOverviewLabels(
                    mWidth - DATE_LABEL_RIGHT_MARGIN,
                    mTmpDateOverviewYPositions,
                    mTmpGroupNameList);
        }

        @Override
        protected boolean setLevel(int level, boolean force) {
            int oldLevel = mLevel;
            boolean changed = super.setLevel(level, force);

            if (force || oldLevel != mLevel) {
                if (mGLScrollBar != null) {
                    updateDateOverviewLabels(mGLScrollBar);
                }
                // Runs even without a scroll bar, so overlapping active labels are turned off
                // after every level change.
                mDateLabelManager.inactivateOverlappingActiveOverviewLabels(mHeight);
            }

            return changed;
        }

        /**
         * Decides which headers exist at both the current and the target level of a pinch. Each
         * header's distance from the pinch center slot is measured in rows plus headers. Walking
         * both levels' headers in index order like a merge, equal distances mean the same header
         * sits at the same place at both levels and is marked visible in both lists; the side with
         * the smaller distance has no partner and is marked hidden.
         */
        private void initScalingHeaderVisibilities() {
            mForwardScalingHeaderVisibilities.clear();
            mBackwardScalingHeaderVisibilities.clear();
            int srcLevel = mLevel;
            int tgtLevel = getScalingTargetLevel(srcLevel);
            Cdf srcIndexHelper = mGroupingResultTable.get(srcLevel).getIndexHelper();
            Cdf tgtIndexHelper = mGroupingResultTable.get(tgtLevel).getIndexHelper();
            int srcGroupIndex[] = new int[2];
            int tgtGroupIndex[] = new int[2];
            // If the pinch center slot is not found at either level, both lists stay empty and
            // getHeaderHeight then keeps every header at full height.
            if (!(srcIndexHelper.findItemIndexAndValue(mPinchCenterIdx, srcGroupIndex)
                    && tgtIndexHelper.findItemIndexAndValue(mPinchCenterIdx, tgtGroupIndex))) {
                Log.w("GroupedPinchable", String.format(Locale.ENGLISH, "Unexpected pinchCenterIndex(%d) for indexHelper: \nsrcIndexHelper(level:%d):%s\ntargetIndexHelper(level:%d):%s",
                        mPinchCenterIdx, srcLevel, srcIndexHelper, tgtLevel, tgtIndexHelper));
                return;
            }
            // MAX_VALUE marks a distance that still has to be computed for the next header on that
            // side.
            int srcGroupDistance = Integer.MAX_VALUE,
                tgtGroupDistance = Integer.MAX_VALUE;
            int numSrcVisibilities = 0,
                    numTgtVisibilities = 0;
            // The walk stops as soon as either level runs out of headers; whatever remains is
            // hidden below.
            while (numSrcVisibilities < srcIndexHelper.getItemCount()) {
                if (numTgtVisibilities >= tgtIndexHelper.getItemCount()) {
                    break;
                }
                if (srcGroupDistance == Integer.MAX_VALUE) {
                    srcGroupDistance = calculateRowAndHeaderDistance(srcLevel, srcGroupIndex, numSrcVisibilities);
                }
                if (tgtGroupDistance == Integer.MAX_VALUE) {
                    tgtGroupDistance = calculateRowAndHeaderDistance(tgtLevel, tgtGroupIndex, numTgtVisibilities);
                }
                if (srcGroupDistance == tgtGroupDistance) {
                    mForwardScalingHeaderVisibilities.add(true);
                    mBackwardScalingHeaderVisibilities.add(true);
                    numSrcVisibilities++;
                    numTgtVisibilities++;
                    srcGroupDistance = tgtGroupDistance = Integer.MAX_VALUE;
                } else if (srcGroupDistance < tgtGroupDistance) {
                    mForwardScalingHeaderVisibilities.add(false);
                    srcGroupDistance = Integer.MAX_VALUE;
                    numSrcVisibilities++;
                } else {
                    mBackwardScalingHeaderVisibilities.add(false);
                    tgtGroupDistance = Integer.MAX_VALUE;
                    numTgtVisibilities++;
                }
            }
            // Pads each list with false so it holds exactly one entry per group at its level.
            mForwardScalingHeaderVisibilities.addAll(Collections.nCopies(srcIndexHelper.getItemCount() - numSrcVisibilities, false));
            mBackwardScalingHeaderVisibilities.addAll(Collections.nCopies(tgtIndexHelper.getItemCount() - numTgtVisibilities, false));
        }

        @Override
        protected int calculateScreenCenterIndex() {
            Rect rect = new Rect();
            getSlotRect(mVisibleStart, rect);
            int screenTop = rect.centerY();
            // The last index is clamped to 0..slotCount-1 so an empty range still names a valid
            // index.
            getSlotRect(Utils.clamp(mVisibleEnd - 1, 0, Math.max(0, mSlotCount - 1)), rect);
            int screenBottom = rect.centerY();
            return getSlotIndexByPosition(getSlotWidth() / 2, (screenTop + screenBottom) / 2 - mScrollY, IndexingMode.NORMAL_TRY_NOT_NONE);
        }

        /**
         * Signed distance, in rows plus headers, from the slot at groupIndex (group, position in
         * group) to header headerIdx: negative when the header is above the slot. Example with row
         * counts [2, 3, 4] and the slot in group 2, row 1, header 1: group 1's 3 rows, 1 row above
         * the slot and headers 1 and 2 give -(5 - 2 + 1 + 2) = -6.
         */
        private int calculateRowAndHeaderDistance(int level, int groupIndex[], int headerIdx) {
            Cdf rowCountCdf = mRowCountCdfTable[level];
            int slotRow = groupIndex[1] / getColumnCount(level);
            if (groupIndex[0] >= headerIdx) {
                return -(rowCountCdf.getCdfValue(groupIndex[0] - 1)
                        - rowCountCdf.getCdfValue(headerIdx - 1)
                        + slotRow
                        // include the slot's vertical center.
                        + (groupIndex[0] - headerIdx + 1));
            } else {
                // Header below the slot: rows of the groups in between, the rows under the slot in
                // its own group, and the headers crossed. Example with the same counts, slot in
                // group 0 row 0, header 2: (5 - 2) + (2 - 0 - 1) + 2 = 6.
                return (rowCountCdf.getCdfValue(headerIdx - 1)
                        - rowCountCdf.getCdfValue(groupIndex[0])
                        + (rowCountCdf.getItemValue(groupIndex[0]) - slotRow - 1)
                        // include the slot's vertical center.
                        + (headerIdx - groupIndex[0]));
            }
        }

        private Rect getGroupHeaderRect(int groupIdx, Rect rect) {
            // The header sits at the group's top, pushed down by the top padding for group 0 only,
            // matching getHeightInGroupAboveTopSlot.
            int heightLengthTillCurrentGroup = mGroupHeightCdfTable[mLevel].getCdfValue(groupIdx - 1);
            int x = mHorizontalPadding;
            int top = heightLengthTillCurrentGroup + (groupIdx == 0 ? mPaddingTop : 0);
            int w = mWidth;
            int h = getHeaderHeight(groupIdx);

            rect.set(x, top, x + w, top + h);
            return rect;
        }

        /**
         * Full height unless a pinch is running and the active list marks this header hidden; then
         * it shrinks linearly, so a 40-pixel header is 30 pixels at progress 0.25 and 0 at
         * progress 1. Indices past the end of the list keep full height.
         */
        private int getHeaderHeight(int headerIdx) {
            float heightRatio = 1.0f;
            if (mIsScaling && mFutureScalingHeaderVisibilities != null &&
                    headerIdx < mFutureScalingHeaderVisibilities.size() &&
                    !mFutureScalingHeaderVisibilities.get(headerIdx)) {
                heightRatio = Utils.clamp(1.0f - mPinchProgress, 0.0f, 1.0f);
            }

            return (int) (mHeaderHeight * heightRatio);
        }

        @Override
        public int getSlotSizeWidthByLevel(int level) {
            return scalingInterpolation(mSlotSizeWidth, level);
        }

        @Override
        public int getSlotSizeHeightByLevel(int level) {
            return scalingInterpolation(mSlotSizeHeight, level);
        }

        /**
         * Moves a per-level size toward the target level's size by the clamped pinch progress:
         * from 100 toward 200 at progress 0.25 gives 125. A level that is its own target returns
         * its size unchanged.
         */
        private int scalingInterpolation(int sizeArray[], int level) {
            int src = sizeArray[level];
            int tgtLevel = getScalingTargetLevel(level);
            if (level == tgtLevel) {
                return src;
            } else {
                int tgt = sizeArray[tgtLevel];
                return src + (int)((tgt - src) * Utils.clamp(mPinchProgress, 0.0f, 1.0f));
            }
        }

        @Override
        public Rect getSlotRect(int slotIndex, Rect rect) {
            GroupingResult gr = mGroupingResultTable.get(mLevel);
            if (!gr.getIndexHelper().findItemIndexAndValue(slotIndex, mTmpSlotPosition1)) {
                rect.setEmpty();
                return rect;
            }

            int numColumns = getColumnCount(mLevel);
            int vGap = getSlotGap();
            int slotWidth = getSlotWidth();
            // Example: padding 16, slot width 100, gap 2 and 4 columns put position 6 in column 2
            // at x = 16 + 2 * 102 = 220.
            int slotX = mHorizontalPadding + (mTmpSlotPosition1[1] % numColumns) * (slotWidth + vGap);
            int slotY = mGroupHeightCdfTable[mLevel].getCdfValue(mTmpSlotPosition1[0] - 1)
                    + getHeightInGroupAboveTopSlot(mTmpSlotPosition1[0])
                    + (mTmpSlotPosition1[1] / numColumns) * (getSlotHeight() + vGap);
            rect.set(slotX, slotY, slotX + slotWidth, slotY + getSlotHeight());
            return rect;
        }

        @Override
        protected int getContentLength(int level) {
            return mGroupHeightCdfTable[level].getTotalValue();
        }

        @Override
        public int getSlotGap() {
            return mTimelineSlotGap;
        }

        @Override
        public void initLayoutParameters() {
            Resources r = mActivity.getResources();
            mHeaderHeight = r.getDimensionPixelSize(R.dimen.timeline_header_height);
            mTimelineSlotGap = r.getDimensionPixelSize(R.dimen.timeline_slot_gap);

            super.initLayoutParameters();
        }

        @Override
        public boolean zoomInOut(boolean isZoomOut) {
            boolean scaling = super.zoomInOut(isZoomOut);
            initScalingHeaderVisibilities();
            return scaling;
        }

        @Override
        public void onScaleEnd() {
            mIsScaling = false;
            initGroupHeightCdf();
            super.onScaleEnd();
        }

        @Override
        protected void initAllLevelInfos() {
            initRowCountCdf();
            super.initAllLevelInfos();
            initGroupHeightCdf();
        }

        @Override
        public void updateVisibleSlotRange() {
            final int vGap = getSlotGap();
            Cdf indexHelper = mGroupingResultTable.get(mLevel).getIndexHelper();
            Cdf groupHeightCdf = mGroupHeightCdfTable[mLevel];
            // Top of the screen in content y, clamped to the scrollable range.
            int screenTopGLPosition = Utils.clamp(mScrollY, 0, getScrollLimit());
            int firstIndex = -1;
            if (screenTopGLPosition <= 0) {
                firstIndex = 0;
            } else if (groupHeightCdf.findItemIndexAndValue(screenTopGLPosition, mTmpSlotPosition2)) {
                int groupIdx = mTmpSlotPosition2[0];
                int rowOffset = mTmpSlotPosition2[1] - getHeightInGroupAboveTopSlot(groupIdx);
                rowOffset = Math.max(0, rowOffset) / (getSlotHeight() + vGap);
                int slotOffset = Utils.clamp(getColumnCount() * rowOffset, 0, indexHelper.getItemValue(groupIdx) - 1);
                // Adding the slots of earlier groups turns the in-group offset back into a global
                // index.
                firstIndex = Utils.clamp(indexHelper.findCdfValue(groupIdx, slotOffset), 0, mSlotCount);
            } else {
                // When the lookup fails, firstIndex stays -1 and only a warning is logged.
                Log.w("GroupedPinchable", String.format(Locale.ENGLISH, "screenTopGLPosition:%d, groupHeightCdf:%s",
                        screenTopGLPosition, groupHeightCdf));
            }

            int lastIndex = -1;
            int screenBottomGLPosition = Utils.clamp(screenTopGLPosition + mHeight, 0, getContentLength());
            // At or past the end of content, the final slot is the last visible one.
            if (screenBottomGLPosition >= groupHeightCdf.getTotalValue()) {
                lastIndex = indexHelper.getTotalValue() - 1;
            } else if (groupHeightCdf.findItemIndexAndValue(screenBottomGLPosition, mTmpSlotPosition2)) {
                int groupIdx = mTmpSlotPosition2[0];
                int rowOffset = mTmpSlotPosition2[1] - getHeightInGroupAboveTopSlot(groupIdx);
                // Bottom edge inside a header: the group's first slot is taken as the last visible
                // one.
                if (rowOffset < 0) {
                    lastIndex = indexHelper.findCdfValue(groupIdx, 0);
                } else {
                    rowOffset /= (getSlotHeight() + vGap);
                    // Otherwise take the last column of the bottom row, capped at the group's last
                    // slot.
                    int slotOffset = Utils.clamp(getColumnCount() * (rowOffset + 1) - 1, 0, indexHelper.getItemValue(groupIdx) - 1);
                    lastIndex = indexHelper.findCdfValue(groupIdx, slotOffset);
                }
            } else {
                Log.w("GroupedPinchable", String.format(Locale.ENGLISH, "screenBottomGLPosition:%d, groupHeightCdf:%s",
                        screenBottomGLPosition, groupHeightCdf));
            }

            if (lastIndex != -1) {
                // Makes the end exclusive and caps the range at 128 slots past the start and at
                // the slot count; a failed lookup leaves -1.
                lastIndex = Utils.clamp(lastIndex + 1, firstIndex, Math.min(firstIndex + 128, mSlotCount));
            }

            // During a pinch, a range shorter than mMaxVisibleSize is widened to that size around
            // its center and shifted to stay inside 0..slotCount. Example: 1000 slots, size 200,
            // range 10..30 centers on 20, so start -80 becomes 0 and the range is 0..200.
            if (mIsScaling && lastIndex - firstIndex < mMaxVisibleSize) {
                int start, end;
                if (mSlotCount <= mMaxVisibleSize) {
                    start = 0;
                    end = mSlotCount;
                } else {
                    start = (firstIndex + lastIndex) / 2 - mMaxVisibleSize / 2;
                    end = start + mMaxVisibleSize;
                    if (start < 0) {
                        end = mMaxVisibleSize;
                        start = 0;
                    } else if (end > mSlotCount) {
                        end = mSlotCount;
                        start = end - mMaxVisibleSize;
                    }
                }
                setVisibleRange(start, end);
            } else {
                setVisibleRange(firstIndex, lastIndex);
            }
        }

        @Override
        public int getScrollLimit() {
            return getScrollLimit(false);
        }

        @Override
        protected int calculateMainLabelSlotIndex(final GLCompatibleScrollBar scrollBar) {
            int barYCenter = scrollBar.getBarYCenter();
            int slotIdx = getSlotIndexByPosition(mHorizontalPadding + getSlotWidth() / 2, barYCenter, IndexingMode.TYPED);
            Pair<IndexType, Integer> typedIdx = toTypedIndex(slotIdx);
            // A plain slot index, including -1, has a null type and is returned unchanged.
            if(typedIdx.first != null) {
                // We use the first photo in each group as the main label of that group.
                slotIdx = mGroupingResultTable.get(mLevel).getIndexHelper().findCdfValue(typedIdx.second, 0);
            }
            return slotIdx;
        }

        @Override
        protected int getPinchCenterIdx(float centerX, float centerY) {
            return getSlotIndexByPosition(centerX, centerY, IndexingMode.NORMAL_TRY_NOT_NONE);
        }

        @Override
        public int getSlotIndexByPosition(float x, float y) {
            return getSlotIndexByPosition(x, y, IndexingMode.NORMAL);
        }

        /**
         * Maps a screen point to content coordinates, rejects or clamps points outside the column
         * grid, finds the group by y in the height table, then checks the header rect before
         * computing a row and column in the group.
         */
        private int getSlotIndexByPosition(float x, float y, IndexingMode mode) {
            int gap = getSlotGap();
            int slotSizeWidth = getSlotWidth();
            int slotSizeWithGap = slotSizeWidth + gap;
            int glX = screenXToGLX(x);
            int glY = screenYToGLY(y);
            int dx = glX - mHorizontalPadding;
            int col = dx / slotSizeWithGap;
            // Outside the grid means left of the padding, above the top padding, past the last
            // column, or in the gap between two columns.
            if (dx < 0
                    || glY - mPaddingTop < 0
                    || col >= getColumnCount(mLevel)
                    || dx % slotSizeWithGap >= slotSizeWidth) {
                if (mode == IndexingMode.NORMAL_TRY_NOT_NONE) {
                    // Clamps into the grid so a slot is still found; the column is clamped
                    // separately because it was computed from the raw x.
                    glX = Utils.clamp(glX, mHorizontalPadding, mWidth - gap);
                    glY = Utils.clamp(glY, mPaddingTop, getContentLength() - gap);
                    col = Utils.clamp(col, 0, getColumnCount(mLevel) - 1);
                } else {
                    return -1;
                }
            }

            Cdf indexHelper = mGroupingResultTable.get(mLevel).getIndexHelper();
            Cdf groupHeightCdf = mGroupHeightCdfTable[mLevel];

            int index = -1;
            if (groupHeightCdf.findItemIndexAndValue(glY, mTmpSlotPosition3)) {
                int groupIdx = mTmpSlotPosition3[0];
                // Header hit: TYPED gives a flattened header index, NORMAL_TRY_NOT_NONE the
                // group's first slot, and NORMAL leaves -1.
                if (getGroupHeaderRect(groupIdx, mTmpHeaderRect).contains(glX, glY)) {
                    if(mode == IndexingMode.TYPED) {
                        index = toFlattenedIndex(IndexType.HEADER_BLANK, groupIdx);
                    } else if(mode == IndexingMode.NORMAL_TRY_NOT_NONE) {
                        index = indexHelper.findCdfValue(groupIdx, 0);
                    }
                } else {
                    // Offset below the top of the group's first row, divided by the row pitch of
                    // slot height plus gap.
                    int yDif = mTmpSlotPosition3[1] - getHeightInGroupAboveTopSlot(groupIdx);
                    int row = yDif / (getSlotHeight() + gap);
                    int relativeIdx = getColumnCount(mLevel) * row + col;
                    int groupSize = indexHelper.getItemValue(groupIdx);
                    // Cells past the group's last slot in its final row are empty; only
                    // NORMAL_TRY_NOT_NONE maps them to the group's last slot.
                    if (relativeIdx < groupSize) {
                        index = indexHelper.findCdfValue(groupIdx, relativeIdx);
                    } else if (mode == IndexingMode.NORMAL_TRY_NOT_NONE) {
                        index = indexHelper.findCdfValue(groupIdx, groupSize - 1);
                    }
                }
            }
            return index;
        }

        @Override
        protected int toLeftmostIndex(int index) {
            int coor[] = new int[2];
            Cdf indexHelper = mGroupingResultTable.get(mLevel).getIndexHelper();
            if (!indexHelper.findItemIndexAndValue(index, coor)) {
                return -1;
            }
            return indexHelper.findCdfValue(coor[0], super.toLeftmostIndex(coor[1]));
        }

        @Override
        protected void setPinchState(int state) {
            super.setPinchState(state);

            if (mPinchState == 0) {
                mForwardScalingHeaderVisibilities.clear();
                mBackwardScalingHeaderVisibilities.clear();
                mFutureScalingHeaderVisibilities = null;
                initGroupHeightCdf();
            } else {
                initScalingHeaderVisibilities();
            }
        }
    }

    /**
     * Reports taps on slots and on headers; header taps arrive as flattened indices that
     * toTypedIndex can decode.
     */
    private class MyGestureListener extends SlotView.MyGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelDown(false);
            // A tap whose touch-down came while the view was scrolling is consumed without
            // notifying the listener.
            if (mDownInScrolling) {
                return true;
            }
            GroupedLayout layout = (GroupedLayout) mLayout;
            int index = layout.getSlotIndexByPosition(e.getX(), e.getY(), IndexingMode.TYPED);
            if (index != -1) {
                mListener.onSingleTapUp(index);
            }
            return true;
        }
    }

    /**
     * Levels 0 and 1 group by month, any higher level by day; the constructor uses this for levels
     * 0 to 3.
     */
    private static TimeUnit mapLevelToGroupingCondition(int level) {
        if(level < 2) {
            return TimeUnit.MONTH;
        } else {
            return TimeUnit.DAY;
        }
    }

    /**
     * One grouping result per level, indexed by level; an entry is null when the map had no result
     * for that level's time unit.
     */
    private final List<GroupingResult> mGroupingResultTable;

    /**
     * Indices below the current level's slot total are slots (null type, -1 included); larger ones
     * are headers decoded after subtracting the total. Example: with 100 slots, 117 becomes
     * (HEADER_BLANK, group 5).
     */
    public Pair<IndexType, Integer> toTypedIndex(int index) {
        Cdf indexHelper = mGroupingResultTable.get(((GroupedLayout)mLayout).mLevel).getIndexHelper();
        int totalValue = indexHelper.getTotalValue();
        if(index < totalValue) {
            return new Pair<>(null, index);
        } else {
            return IndexType.type(index - totalValue);
        }
    }

    /**
     * Plain slot indices (null type) pass through unchanged; header indices are offset by the
     * current level's slot total so they never collide with a slot. Example: 100 slots and group 5
     * as HEADER_BLANK give 117.
     */
    private int toFlattenedIndex(IndexType type, int groupIdx) {
        // IMPORTANT: make sure this is the same as the one in toTypedIndex()
        return type != null
                ? type.flatten(groupIdx) + mGroupingResultTable.get(((GroupedLayout)mLayout).mLevel).getIndexHelper().getTotalValue()
                : groupIdx;
    }

    /**
     * Resolves one grouping result per level from the map; the resulting list cannot be modified
     * later.
     */
    public GroupedPinchableSlotView(AbstractEPhotoActivity activity, Spec spec,
            Map<TimeUnit, GroupingResult> groupingResults) {
        super(activity, spec, false, false);
        mTmpSlotPosition0 = new int[2];
        List<GroupingResult> result = new ArrayList<>(4);
        for(int i = 0; i < 4; i++) {
            result.add(groupingResults.get(mapLevelToGroupingCondition(i)));
        }
        mGroupingResultTable = Collections.unmodifiableList(result);
    }

    /**
     * Requires a grouping result at the current level, since its condition is read directly.
     */
    public TimeUnit getGroupingCondition() {
        return mGroupingResultTable.get(((GroupedLayout)mLayout).mLevel).getCondition();
    }

    @Override
    protected boolean onHover(MotionEvent event) {
        return false;
    }

    /**
     * Rebuilds group heights for the current progress, then sets the scroll position to the pinch
     * center slot's y plus mPinchOffset so that slot stays anchored while sizes change. The
     * translations before and after apply the change in scroll to the canvas. Content is drawn
     * with an alpha derived from 1 - progress through Utils.anchorLinear.
     */
    private boolean renderScalingLayoutContent(GLCanvas canvas, boolean force) {
        canvas.translate(mScrollX, mScrollY);
        GroupedLayout layout = (GroupedLayout) mLayout;
        layout.initGroupHeightCdf();

        Rect rect = layout.getSlotRect(mPinchCenterIdx, mTempRect);
        setScrollPosition(rect.centerY() + mPinchOffset, true);

        canvas.translate(-mScrollX, -mScrollY);

        canvas.save(1);
        canvas.setAlpha(Utils.anchorLinear(0.4f, 0.9f, 1.0f - mPinchProgress));
        boolean runMore = renderNormalLayoutContent(canvas, force);
        canvas.restore();
        return runMore;
    }

    @Override
    protected boolean renderLayoutContent(GLCanvas canvas, boolean force) {
        GroupedLayout layout = (GroupedLayout)mLayout;
        if (mIsScaling && layout.mPinchState != 0) {
            int srcPinchState = layout.mPinchState;
            int srcLevel = layout.mLevel;
            float srcProgress = mPinchProgress;

            layout.mLevel = layout.getScalingTargetLevel(srcLevel);
            layout.mPinchState = srcPinchState == 1 ? 2 : 1;
            mPinchProgress = 1.0f - mPinchProgress;
            layout.mFutureScalingHeaderVisibilities = layout.mBackwardScalingHeaderVisibilities;
            boolean runMore = renderScalingLayoutContent(canvas, force);

            layout.mPinchState = srcPinchState;
            layout.mLevel = srcLevel;
            mPinchProgress = srcProgress;
            layout.mFutureScalingHeaderVisibilities = layout.mForwardScalingHeaderVisibilities;
            runMore |= renderScalingLayoutContent(canvas, force);
            // Cleared so height queries outside rendering use full header heights.
            layout.mFutureScalingHeaderVisibilities = null;
            return runMore;
        } else {
            return renderNormalLayoutContent(canvas, force);
        }

    }

    /**
     * Draws the headers of the groups holding the first and last visible slots and of every group
     * in between, from last to first, then the slots through the base class. A level with no
     * grouping result draws nothing.
     */
    private boolean renderNormalLayoutContent(GLCanvas canvas, boolean force) {
        boolean runMore = false;
        GroupedLayout layout = (GroupedLayout) mLayout;
        GroupingResult gr = mGroupingResultTable.get(layout.mLevel);
        if(gr != null) {
            boolean gotGroupIndex0 = gr.getIndexHelper().findItemIndexAndValue(layout.mVisibleStart, mTmpSlotPosition0);
            int firstGroupIdx = mTmpSlotPosition0[0];

            // mTmpSlotPosition0 is reused, so the first group index is read out before this lookup
            // overwrites it.
            boolean gotGroupIndex1 = gr.getIndexHelper().findItemIndexAndValue(layout.mVisibleEnd - 1, mTmpSlotPosition0);
            int lastGroupIdx = mTmpSlotPosition0[0];

            if(gotGroupIndex0 && gotGroupIndex1) {
                for (int i = lastGroupIdx; i >= firstGroupIdx; i--) {
                    int state = renderHeader(canvas, i, force);
                    runMore = runMore || ((state & 2) != 0);
                }
            }

            runMore |= super.renderLayoutContent(canvas, force);
        }
        return runMore;
    }

    // Render the header at
    //     (x, y) = (mHorizontalPadding, heightLengthTillPreviousGroup)
    // The Grouped Layout is responsible for the above calculation of where the header should be rendered.
    private int renderHeader(GLCanvas canvas, int groupIdx, boolean force) {
        GroupingResult gr = mGroupingResultTable.get(((GroupedLayout)mLayout).mLevel);

        int renderRequestFlags = 0;

        canvas.save(3);

        GroupedLayout layout = (GroupedLayout) mLayout;
        Rect rect = layout.getGroupHeaderRect(groupIdx, mTempRect);

        // With force the header gets the paper transform for its rect and horizontal scroll;
        // otherwise it is only moved to its rect's top-left corner.
        if (force) {
            canvas.multiplyMatrix(mPaper.getTransform(rect, mScrollX), 0);
        } else {
            canvas.translate(rect.left, rect.top, 0);
        }

        // A running animation can further transform each header, keyed by group index.
        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, groupIdx, rect);
        }

        // No previous group and alpha 0: the header is drawn without a transition.
        renderRequestFlags |= ((SlotRenderer) mRenderer).renderHeader(canvas, rect.width(),
                rect.height(), gr.getGroupInfo(groupIdx), null, 0f);
        canvas.restore();
        return renderRequestFlags;
    }

    @Override
    protected SlotView.MyGestureListener createGestureListener() {
        return new MyGestureListener();
    }

    @Override
    protected PinchableLayout getPinchableLayout() {
        return new GroupedLayout();
    }
}
