/*
 * Stand-in for the StackBlur library's StackBlurManager (com.enrique.stackblur, not served by
 * the registry), with the members the refocus filter calls. A small working replacement: the
 * blur runs in Java (a horizontal and a vertical running-sum pass, twice, which approaches the
 * stack blur's triangle kernel) instead of the library's native code.
 */
package com.enrique.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {
    private final Bitmap mImage;

    public StackBlurManager(Bitmap image) {
        mImage = image;
    }

    /** A blurred copy of the image, radius in pixels. */
    public Bitmap processNatively(int radius) {
        int width = mImage.getWidth();
        int height = mImage.getHeight();
        int[] pixels = new int[width * height];
        mImage.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] scratch = new int[pixels.length];
            for (int pass = 0; pass < 2; pass++) {
                blur(pixels, scratch, width, height, radius, 1, width);
                blur(scratch, pixels, height, width, radius, width, 1);
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /** Box blur along lines of length n (step apart within a line, lineStep between lines). */
    private static void blur(int[] in, int[] out, int n, int lines, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + Math.max(0, Math.min(n - 1, i)) * step];
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int add = in[base + Math.min(n - 1, i + radius + 1) * step];
                int sub = in[base + Math.max(0, i - radius) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                b += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }
}
