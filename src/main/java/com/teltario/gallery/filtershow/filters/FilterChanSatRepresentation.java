package com.teltario.gallery.filtershow.filters;

/**
 * The channel-saturation filter: one amount (-100..100) for the whole picture (slot 0) and one
 * for each of red, yellow, green, cyan, blue and magenta (slots 1-6).
 */
public class FilterChanSatRepresentation extends FilterRepresentation {
    public static final int MODE_MASTER = 0;
    private final int[] mValues = new int[7];

    public FilterChanSatRepresentation() {
        super("ChannelSaturation", 0, 0);
    }

    public int getValue(int mode) {
        return mValues[mode];
    }

    public void setValue(int mode, int value) {
        mValues[mode] = Math.max(-100, Math.min(100, value));
    }
}
