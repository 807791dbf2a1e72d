/*
 * Slot view showing a grid of square album slots whose column count depends on screen size and
 * orientation. Its layout reads padding and gaps from resources, sizes the slots from the view
 * width and passes the new slot size to the renderer. It then builds a SlotGroupConfig from those
 * values and finally computes the content length and the visible slot range.
 */
package com.teltario.gallery.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;

public class SmartAlbumSetSlotView extends SlotView {


    public SmartAlbumSetSlotView(AbstractEPhotoActivity activity, Spec spec) {
        super(activity, spec);
    }


    @Override
    protected Layout createLayout() {
        return new PeopleAlbumSetLayout();
    }

    private class PeopleAlbumSetLayout extends Layout {

        @Override
        public void initLayoutParameters() {
            // level is the highest entry whose threshold the smaller screen side, in dp, reaches;
            // the -1 threshold makes level 0 the fallback. A 411 dp side gives level 0 (3
            // portrait, 5 landscape columns), and 700 dp gives level 1 (3 or 6).
            final int[] WIDTH_THRESHOLDS = {-1, 620};
            final int[] UNIT_PORT_COUNTS = {3, 3};
            final int[] UNIT_LAND_COUNTS = {5, 6};
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int levelWidth = Math.min((int) (mWidth / metrics.density), (int) (mHeight / metrics.density));
            int level;
            for (level = WIDTH_THRESHOLDS.length - 1; level > 0; level--) {
                if (levelWidth >= WIDTH_THRESHOLDS[level]) break;
            }
            // Portrait column counts are also used in landscape when the activity is in dual mode.
            if (mWidth < mHeight || EPhotoUtils.isDualMode(mActivity)) {
                mIsPort = true;
                mUnitCount = UNIT_PORT_COUNTS[level];
            } else {
                mIsPort = false;
                mUnitCount = UNIT_LAND_COUNTS[level];
            }

            Resources res = mActivity.getResources();

            mPaddingTop = res.getDimensionPixelSize(R.dimen.smart_folder_view_vertical_padding);
            mPaddingBottom = res.getDimensionPixelSize(R.dimen.smart_folder_view_vertical_padding);
            mHorizontalPadding = AsusThemeUtility.getDimensionAttrInStyleHierarchy(mActivity, android.R.attr.listPreferredItemPaddingStart);

            mSlotHorizontalGap = res.getDimensionPixelSize(R.dimen.smart_folder_view_horizontal_gap);
            mSlotVerticalGap = res.getDimensionPixelSize(R.dimen.smart_folder_view_vertical_gap);

            mCameraGap = 0;
            // The width and height of a slot.
            mSlotWidth = (mWidth - 2 * mHorizontalPadding - mSlotHorizontalGap * (mUnitCount - 1)) / mUnitCount;

            // The width is what remains after both side paddings and the gaps between columns,
            // divided by the column count: width 1080, padding 48, gap 12 and 3 columns give
            // (1080-96-24)/3 = 320. A zero width would otherwise give a negative size whenever
            // padding or gaps are nonzero.
            if (mWidth == 0) {
                mSlotWidth = 0;
            }

            // Slots are square.
            mSlotHeight = mSlotWidth;

            if (mRenderer != null) {
                mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
            }

            // Has to run after the slot size is set, since it copies mSlotWidth and mSlotHeight.
            initGroupLayoutParameters();
            if (mExpandCamera && mIsPort) {
                mCameraPictureSize = mWidth / 2;
                // With the camera expanded in portrait, one slot leaves the grid, so rows =
                // ceil((count-1)/columns); 7 slots in 3 columns give 2 rows. The camera picture
                // (half the width) and a label band scaled from slotHeight are then added.
                int rowCount = (mSlotCount + mUnitCount - 1 - 1) / mUnitCount;
                mContentLength = rowCount * mSlotHeight + (mSlotVerticalGap * rowCount) + (mPaddingTop + mPaddingBottom + mCameraPictureSize + (int) (AlbumSetPage.getLabelRatio(mActivity) * mSlotHeight));
            } else {
                // Ceiling division: 7 slots in 3 columns give 3 rows, and each row adds one slot
                // height and one vertical gap.
                int rowCount = (mSlotCount + mUnitCount - 1) / mUnitCount;
                mContentLength = rowCount * mSlotHeight + (mSlotVerticalGap * rowCount) + (mPaddingTop + mPaddingBottom);
            }
            updateVisibleSlotRange();
        }

        /**
         * A label height of 0 makes the whole slot tappable. A divider height of 0 starts a
         * group's first row right after the previous group's last row, with no gap. Passing true
         * lays out every group.
         */
        @Override
        public void initGroupLayoutParameters() {
            SlotGroupConfig.SlotViewConfig slotViewConfig = new SlotGroupConfig.SlotViewConfig();
            slotViewConfig.width = mWidth;
            slotViewConfig.height = mHeight;
            slotViewConfig.horizontalGap = mSlotHorizontalGap;
            slotViewConfig.verticalGap = mSlotVerticalGap;
            slotViewConfig.horizontalMargin = mHorizontalPadding;
            slotViewConfig.topMargin = mPaddingTop;
            slotViewConfig.bottomMargin = mPaddingBottom;

            slotViewConfig.slotWidth = mSlotWidth;
            slotViewConfig.slotHeight = mSlotHeight;
            slotViewConfig.slotLabelHeight = 0;
            slotViewConfig.dividerHeight = 0;
            mSlotGroupConfig = new SlotGroupConfig(mSlotGroupCount, mUnitCount, slotViewConfig, true);
        }

        @Override
        public Rect getSlotRect(int index, Rect offset) {
            // An empty offset gets the bounds of the first grid cell, whatever the index;
            // otherwise the superclass fills it in.
            if (offset.isEmpty()) {
                offset.set(mHorizontalPadding, mPaddingTop, mHorizontalPadding + mSlotWidth, mPaddingTop  + mSlotHeight);
                return offset;
            }
            super.getSlotRect(index, offset);
            return offset;
        }
    }
}
