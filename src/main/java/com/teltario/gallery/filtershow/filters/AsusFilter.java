package com.teltario.gallery.filtershow.filters;

/**
 * The filter engine's pixel filters that the photo wall uses: a blur over ARGB pixels.
 */
public class AsusFilter {
    private static final String TAG = "AsusFilter";

    /**
     * A box blur of the given radius (scale) over width × height ARGB pixels, one horizontal and
     * one vertical pass. Returns a new array, or null for bad arguments.
     */
    public int[] blurringFilter(int[] data, int width, int height, int scale) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height || scale < 1) {
            return null;
        }
        int[] tmp = new int[width * height];
        int[] dst = new int[width * height];
        blurPass(data, tmp, width, height, scale, 1, width);
        blurPass(tmp, dst, height, width, scale, width, 1);
        return dst;
    }

    // Averages each line of `length` pixels (step apart) over [i - r, i + r]; lines are `stride` apart.
    private static void blurPass(int[] src, int[] dst, int length, int lines, int r, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - r);
                int to = Math.min(length - 1, i + r);
                int a = 0, red = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                dst[base + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
