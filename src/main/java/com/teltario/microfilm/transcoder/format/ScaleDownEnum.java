/*
 * Output resolution presets for scale-down transcoding, each with a short-side resolution, a
 * bitrate, a display label and a Size assigned at runtime. The constants are mutable and shared:
 * setSize and setValue change them for every later reader, and RES_SELF is a placeholder filled
 * from each source.
 */
package com.teltario.microfilm.transcoder.format;

import android.util.Size;

public enum ScaleDownEnum {

    RES_8K(4320, -1, "8K"),
    RES_4K(2160, 35000000, "4K"),
    RES_2K(1440, 16000000, "2K"),
    RES_1080P(1080, 8000000, "1080p"),
    RES_720P(720, 5000000, "720p"),
    RES_480P(480, 2500000, "480p"),
    RES_360P(360, 1000000, "360p"),
    RES_SELF(-1, -1, null); // Not be defined

    private int mResolution;
    private int mBitRate;
    private String mDisplay = "";
    private Size mSize;

    ScaleDownEnum(int resolution, int bitRate, String display) {
        mResolution = resolution;
        mBitRate = bitRate;
        mDisplay = display;
    }

    @Override
    public String toString() {
        // 1080p_Landscape
        return getDisplay() + "_" + getSizeString();
    }

    public int getResolution() {
        return mResolution;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public void setValue(int resolution, int bitRate, String display) {
        mResolution = resolution;
        mBitRate = bitRate;
        mDisplay = display;
    }

    public Size getSize() {
        return mSize;
    }

    public String getDisplay() {
        return mDisplay;
    }

    public String getSizeString() {
        if(mSize.getWidth() >= mSize.getHeight()) {
            return "Landscape";
        } else {
            return "Portrait";
        }
    }
}
