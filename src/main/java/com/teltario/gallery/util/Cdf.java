package com.teltario.gallery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A cumulative table over a list of item values (e.g. items per group, rows per group, height per
 * group): value(i) is the sum of items 0..i, and value(-1) is 0. It maps an index into the total
 * back to the item holding it and the offset within that item.
 */
public class Cdf {

    public interface OnUpdateListener {
        void onUpdate(Cdf cdf);
    }

    private final OnUpdateListener mListener;
    private final List<Integer> mItemValues = new ArrayList<>();
    private final List<Integer> mCdf = new ArrayList<>();
    private boolean mInitialized;

    public Cdf() {
        this(null);
    }

    public Cdf(OnUpdateListener listener) {
        mListener = listener;
    }

    public void initWithItemValueList(List<Integer> itemValues) {
        synchronized (this) {
            mItemValues.clear();
            mCdf.clear();
            int sum = 0;
            for (Integer value : itemValues) {
                mItemValues.add(value);
                sum += value;
                mCdf.add(sum);
            }
            mInitialized = true;
        }
        notifyUpdate();
    }

    public void reset() {
        synchronized (this) {
            mItemValues.clear();
            mCdf.clear();
            mInitialized = false;
        }
        notifyUpdate();
    }

    /** Takes the other table's values; an uninitialized one is taken only when copyDirty. */
    public boolean copyFrom(Cdf other, boolean copyDirty) {
        List<Integer> values;
        synchronized (other) {
            if (!other.mInitialized && !copyDirty) {
                return false;
            }
            values = new ArrayList<>(other.mItemValues);
        }
        initWithItemValueList(values);
        return true;
    }

    private void notifyUpdate() {
        if (mListener != null) {
            mListener.onUpdate(this);
        }
    }

    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    public synchronized int getItemCount() {
        return mItemValues.size();
    }

    public synchronized int getItemValue(int index) {
        return index >= 0 && index < mItemValues.size() ? mItemValues.get(index) : 0;
    }

    /** The sum of items 0..index: 0 below the first item, the total past the last. */
    public synchronized int getCdfValue(int index) {
        if (index < 0 || mCdf.isEmpty()) {
            return 0;
        }
        return mCdf.get(Math.min(index, mCdf.size() - 1));
    }

    public synchronized int getTotalValue() {
        return getCdfValue(mCdf.size() - 1);
    }

    public synchronized List<Integer> getCdfCopy() {
        return new ArrayList<>(mCdf);
    }

    /** The index into the total of the given offset within the given item. */
    public synchronized int findCdfValue(int itemIndex, int offsetInItem) {
        return getCdfValue(itemIndex - 1) + offsetInItem;
    }

    /**
     * Finds the item holding value (cdf(i - 1) <= value < cdf(i)): out[0] is its index, out[1]
     * the offset within it. False when value is outside [0, total).
     */
    public synchronized boolean findItemIndexAndValue(int value, int[] out) {
        if (value < 0 || value >= getTotalValue()) {
            return false;
        }
        int low = 0;
        int high = mCdf.size() - 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mCdf.get(mid) > value) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        out[0] = low;
        out[1] = value - getCdfValue(low - 1);
        return true;
    }

    @Override
    public synchronized String toString() {
        return "Cdf{items:" + mItemValues + ", cdf:" + mCdf + ", initialized:" + mInitialized + '}';
    }
}
