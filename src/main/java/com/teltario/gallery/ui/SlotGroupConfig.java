/*
 * Maps between slot indexes, pixel positions and grid cells for a slot grid split into groups,
 * where each group starts on a new row and every group after the first is preceded by a divider
 * band. The constructor walks the group sizes once. It fills sorted maps keyed by where each group
 * starts: by index, by y, or by (row, column). Each lookup takes the floor entry of one map and
 * adds the offset from it, using the row pitch or the column count. The maps are filled only in
 * the constructor, so new sizes or column counts need a new instance.
 */
package com.teltario.gallery.ui;

import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.teltario.gallery.common.Utils;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * SlotView group configuration helper class
 */

public class SlotGroupConfig {
    public static final String TAG = "SlotGroupConfig";
    /**
     * Orders pairs by first and then by second, so (row, column) keys sort row by row and floorKey
     * returns the nearest mapped cell at or before a tapped cell.
     */
    private static class IntegerPairComparator implements Comparator<Pair<Integer, Integer>> {

        @Override
        public int compare(
                Pair<Integer, Integer> key1,
                Pair<Integer, Integer> key2) {
            return key1.first.equals(key2.first)
                    ? key1.second - key2.second
                    : key1.first - key2.first;
        }
    }

    /**
     * slotHeight includes slotLabelHeight, the lower part of a slot that toTapRow treats as not
     * tappable.
     */
    public static class SlotViewConfig {
        public int width;
        public int height;
        public int horizontalGap;
        public int verticalGap;
        public int horizontalMargin;
        public int topMargin;
        public int bottomMargin;
        public int slotWidth;
        public int slotHeight;
        public int slotLabelHeight;
        public int dividerHeight;
    }

    public static class GroupInfo {
        public int[] groupSize;
        public String[] groupName;

        public GroupInfo(int[] sizes, String[] names) {
            groupSize = sizes;
            groupName = names;
        }
    }

    private SlotViewConfig mSlotViewConfig;
    private int mCountRows;
    private int mCountGroups;
    private int mUnitCols;

    /**
     * Maps the first index of each shown, non-empty group to the pixel top-left of its first slot.
     */
    private TreeMap<Integer, Pair<Integer, Integer>> index2position = new TreeMap<>();
    /**
     * Each slot's left edge maps to its column and its right edge maps to -1, so a floor lookup
     * gives the column inside a slot and -1 in a gap or the right margin.
     */
    private TreeMap<Integer, Integer> x2tapColumn = new TreeMap<>();
    /**
     * Maps the top y of each shown group's first row to that row, and each divider's top to -1.
     */
    private TreeMap<Integer, Integer> y2tapRow = new TreeMap<>();
    /**
     * Maps (row, 0) of each shown group to its first index, and the cell just past its last item
     * to the sentinel -1.
     */
    private TreeMap<Pair<Integer, Integer>, Integer> twoD2index = new TreeMap<>(new IntegerPairComparator());
    // For renderer
    private TreeMap<Integer, Integer> y2visibleIndex = new TreeMap<>();
    private TreeMap<Integer, Integer> y2visibleGroup = new TreeMap<>();
    private SparseArray<Rect> group2dividerRect = new SparseArray<>();
    /**
     * Maps each group's first index to the group; an empty group shares its key with the next
     * group, and the later put wins.
     */
    private TreeMap<Integer, Integer> whichGroup = new TreeMap<>();

    public SlotGroupConfig(int[] groupSize,
                           int groupSizeInUnitCol,
                           SlotViewConfig defaultSlotViewConfig,
                           boolean isGroupExpand) {
        mUnitCols = groupSizeInUnitCol;
        mCountGroups = groupSize.length;
        mSlotViewConfig = defaultSlotViewConfig;

        // Initiate maps
        int row = 0;
        int visibleIndex = 0;
        for (int group = 0; group < mCountGroups; ++group) {
            // A divider's top is the bottom of the previous group's last row; getLength puts
            // dividerHeight there in place of a vertical gap.
            if (group != 0) {
                // Initiate the rest of divider block
                int t = getContentEndPosition(row - 1, group - 1);
                int r = mSlotViewConfig.width;
                int b = t + mSlotViewConfig.dividerHeight;
                group2dividerRect.put(group, new Rect(0, t, r, b));
                if (Utils.isUserdebug())
                    Log.v(TAG, "Divider for group[" + group + "]=0, " + t + ", " + r + ", " + b);
                y2tapRow.put(t, -1); // Divider area
                y2visibleIndex.put(t, visibleIndex);
            }

            int column = 0;
            int l = mSlotViewConfig.horizontalMargin + ((mSlotViewConfig.horizontalGap + mSlotViewConfig.slotWidth) * column);
            int t = getContentStartPosition(row, group);
            // E.g.
            // 010 * 3 = 010ABCXX, 2nd row
            // 010 % 5 = 010ABCXX, AB starts at 2nd column
            int endingRow = row + groupSize[group] / mUnitCols;
            int endingColumn = 0 + groupSize[group] % mUnitCols;
            // Empty groups, and collapsed groups other than the first, get no index anchor and no
            // tap row or cell keys.
            if (groupSize[group] > 0 && ((group == 0 || isGroupExpand))) {
                index2position.put(visibleIndex, Pair.create(l, t));
                y2tapRow.put(t, row);
                twoD2index.put(Pair.create(row, column), visibleIndex);
                // When the size is a multiple of the column count, this sentinel falls on column 0
                // of the next row, and the next shown group overwrites it with its own start
                // index.
                twoD2index.put(Pair.create(endingRow, endingColumn), -1);
                y2visibleIndex.put(t, visibleIndex);
            }
            y2visibleGroup.put(t, group);
            whichGroup.put(visibleIndex, group);
            // Indexes advance even for collapsed groups, so they stay positions in the full list.
            visibleIndex += groupSize[group];

            if (group == 0 || isGroupExpand) {
                // Rounds up, so a partial last row counts: 5 items in 3 columns take 2 rows.
                row += Math.ceil((float) groupSize[group] / mUnitCols);
            }
        }
        mCountRows = row;

        for (int column = 0; column < mUnitCols; ++column) {
            int l = mSlotViewConfig.horizontalMargin + ((mSlotViewConfig.horizontalGap + mSlotViewConfig.slotWidth) * column);
            int r = l + mSlotViewConfig.slotWidth;
            x2tapColumn.put(l, column);
            x2tapColumn.put(r, -1); // Horizontal margin or gap
        }
    }

    /**
     * c counts rows and r counts columns from the group's anchor, each step being one slot plus
     * one gap; with 3 columns, index 7 in a group anchored at 5 gives c 0 and r 2. Returns (-1,
     * -1) when index comes before every anchor.
     */
    public Pair<Integer, Integer> toPositionCoordinate(final int index) {
        Integer key = index2position.floorKey(index);
        if (key == null) return Pair.create(-1, -1);
        Pair<Integer, Integer> anchor = index2position.get(key);

        int c = (index - key) / mUnitCols;
        int r = (index - key) % mUnitCols;

        int x = anchor.first + r * getSlotWidth();
        int y = anchor.second + c * getSlotHeight();
        return Pair.create(x, y);
    }

    /**
     * Scans the dividers in order and returns the group number with its rect, or (-1, null).
     */
    public Pair<Integer, Rect> getTapDividerIndexAndRect(final int x, final int y) {
        for (int i = 0, l = group2dividerRect.size(); i < l; ++i) {
            final int key = group2dividerRect.keyAt(i);
            final Rect rect = group2dividerRect.get(key);
            if (rect == null) continue;
            if (rect.contains(x, y)) return new Pair<>(key, rect);
        }
        return new Pair<>(-1, (Rect) null);
    }

    /**
     * With 3 columns and groups of 5 and 4, the keys are (0,0)->0, (1,2)->-1, (2,0)->5 and
     * (3,1)->-1. Cell (1,1) floors to (0,0) and gives 0+3+1=4, and cell (2,1) gives 6. Cell (1,2)
     * floors to the sentinel and returns -1.
     */
    public int toTapIndex(final int x, final int y) {
        int row = toTapRow(y);
        int column = toTapCol(x);
        if (row == -1 || column == -1) return -1; // Out of index range
        Pair<Integer, Integer> rowColumn = Pair.create(row, column);
        Pair<Integer, Integer> key = twoD2index.floorKey(rowColumn);
        if (key == null) return -1; // Cannot find starting position
        Integer base = twoD2index.get(key);
        if (base == -1) return -1; // Out of index range (e.g., dividers)
        return base + ((int) rowColumn.first - (int) key.first) * mUnitCols + ((int) rowColumn.second - (int) key.second);
    }

    /**
     * With slotHeight 100, gap 10 and label 20, an offset of 125 is 15 into its pitch and gives
     * the next row, while an offset of 190 is 80 into its pitch, which falls in the label or gap,
     * and gives -1.
     */
    private int toTapRow(final int y) {
        Integer key = y2tapRow.floorKey(y);
        if (key == null) return -1; // Out of index range
        int row = y2tapRow.get(key);
        if (row == -1) return -1; // Divider area
        if ((y - key) % getSlotHeight() >= getSlotTapHeight()) return -1; // Tap at gap
        row += (y - key) / getSlotHeight();
        return row;
    }

    private int toTapCol(final int x) {
        Integer key = x2tapColumn.floorKey(x);
        if (key == null) return -1; // Out of index range
        return x2tapColumn.get(key);
    }

    /**
     * Gives the first index of the row at y, and 0 above every key. A y inside a divider counts
     * from the next group's first index.
     */
    public int toVisibleIndex(final int y) {
        Integer key = y2visibleIndex.floorKey(y);
        if (key == null) return 0;
        return y2visibleIndex.get(key) + (y - key) / getSlotHeight() * mUnitCols;
    }

    public int toVisibleGroup(final int y) {
        Integer key = y2visibleGroup.floorKey(y);
        if (key == null) return 0;
        return y2visibleGroup.get(key);
    }

    public Rect getDividerRect(final int key) {
        return group2dividerRect.get(key);
    }

    private int getGroupByIndex(final int index) {
        Integer key = whichGroup.floorKey(index);
        if (key == null) return -1;
        return whichGroup.get(key);
    }

    /**
     * True for every group but the first.
     */
    public boolean canExpandCollapse(final int index) {
        return getGroupByIndex(index) != 0;
    }

    public int getContentLength() {
        return mSlotViewConfig.topMargin +
                getLength(mCountRows, mCountGroups) +
                mSlotViewConfig.bottomMargin;
    }

    /**
     * The bottom of row+1 rows minus one slot height, which is the top of the given row.
     */
    private int getContentStartPosition(final int row, final int group) {
        return mSlotViewConfig.topMargin +
                getLength(row + 1, group + 1) -
                mSlotViewConfig.slotHeight;
    }

    private int getContentEndPosition(final int row, final int group) {
        return mSlotViewConfig.topMargin +
                getLength(row + 1, group + 1);
    }

    /**
     * Height of row rows spread over group groups. Each group boundary after the first swaps one
     * vertical gap for a divider, so getLength(3, 2) is 3 slot heights, 1 gap and 1 divider.
     */
    private int getLength(final int row, final int group) {
        final int spaceGap = Math.max(0, group - 1);
        final int vertGap = row - 1 - spaceGap;
        return row * mSlotViewConfig.slotHeight + vertGap * mSlotViewConfig.verticalGap + spaceGap * mSlotViewConfig.dividerHeight;
    }

    /**
     * Row pitch: one slot plus one vertical gap.
     */
    private int getSlotHeight() {
        return mSlotViewConfig.slotHeight + mSlotViewConfig.verticalGap;
    }

    private int getSlotWidth() {
        return mSlotViewConfig.slotWidth + mSlotViewConfig.horizontalGap;
    }

    private int getSlotTapHeight() {
        return mSlotViewConfig.slotHeight - mSlotViewConfig.slotLabelHeight;
    }

    /**
     * Returns true if the column counts differ, or if both arrays are non-null and differ in
     * length or in any element; with equal columns and a null array it returns false.
     */
    public static boolean sizeChanged(int unitCols1, int unitCols2, int[] size1, int[] size2) {
        if (unitCols1 != unitCols2) return true;
        if (size1 != null && size2 != null && size1.length != size2.length) return true;
        if (size1 != null && size2 != null) {
            for (int i = 0; i < size1.length; i += 1) {
                if (size1[i] != size2[i]) return true;
            }
        }
        return false;
    }
}
