package com.teltario.gallery.util;

/**
 * A photo's histogram summary for the exposure check: the shares of bright, medium and dark
 * pixels, and the pixel counts of the red, green and blue channels (-1 when not measured).
 */
public class ImageDiagramInfo {
    private final double mBrightness;
    private final double mMedium;
    private final double mDarkness;
    private final int mPixelsR;
    private final int mPixelsG;
    private final int mPixelsB;

    public ImageDiagramInfo(double brightness, double medium, double darkness,
            int pixelsR, int pixelsG, int pixelsB) {
        mBrightness = brightness;
        mMedium = medium;
        mDarkness = darkness;
        mPixelsR = pixelsR;
        mPixelsG = pixelsG;
        mPixelsB = pixelsB;
    }

    public double getBrightness() {
        return mBrightness;
    }

    public double getMedium() {
        return mMedium;
    }

    public double getDarkness() {
        return mDarkness;
    }

    public int getPixelsR() {
        return mPixelsR;
    }

    public int getPixelsG() {
        return mPixelsG;
    }

    public int getPixelsB() {
        return mPixelsB;
    }
}
