package com.teltario.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

/**
 * The channel-saturation kernel (saturation.rs, whose compiled script is not in the sources), run
 * on the CPU: each pixel's saturation is scaled by the master amount plus the amount of the hue
 * band it lies in (red, yellow, green, cyan, blue, magenta, 60 degrees apart, blended between
 * neighbours).
 */
public class ScriptC_saturation {
    private final int[] mSaturation = new int[7];

    public ScriptC_saturation(RenderScript rs) {
    }

    public void set_saturation(int[] values) {
        System.arraycopy(values, 0, mSaturation, 0, Math.min(values.length, mSaturation.length));
    }

    /** Adjusts the rows of the launch options from in into out. */
    public void forEach_selectiveAdjust(Allocation in, Allocation out, Script.LaunchOptions opt) {
        int width = in.getType().getX();
        int height = in.getType().getY();
        Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        in.copyTo(src);
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(dst);
        float[] hsv = new float[3];
        for (int y = opt.getYStart(); y < opt.getYEnd(); y++) {
            for (int x = opt.getXStart(); x < opt.getXEnd(); x++) {
                int color = src.getPixel(x, y);
                Color.colorToHSV(color, hsv);
                hsv[1] = Math.max(0f, Math.min(1f, hsv[1] * (1f + amount(hsv[0]) / 100f)));
                dst.setPixel(x, y, Color.HSVToColor(Color.alpha(color), hsv));
            }
        }
        out.copyFrom(dst);
    }

    private float amount(float hue) {
        float band = hue / 60f;
        int low = (int) band % 6;
        int high = (low + 1) % 6;
        float weight = band - (int) band;
        return mSaturation[0] + mSaturation[1 + low] * (1f - weight) + mSaturation[1 + high] * weight;
    }
}
