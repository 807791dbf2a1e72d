/*
 * Reads a shared array through a shifted index, so get(from) returns source[0].
 */
package com.teltario.gallery.util;

public class RangeIntArray {
    private int mOffset;
    private int mData[];

    public RangeIntArray(int source[], int from, int to) {
        mData = source;
        mOffset = from;
    }

    public int get(int index) {
        return mData[index - mOffset];
    }
}
