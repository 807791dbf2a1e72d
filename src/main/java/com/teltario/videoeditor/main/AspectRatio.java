/*
 * Aspect-ratio presets for the video canvas. Each preset carries an action icon, a chooser icon,
 * its numeric ratio and a title string. The action icon's resource id doubles as the preset's id
 * for lookups, and findBestResolution snaps an arbitrary ratio to the nearest preset bracket.
 */
package com.teltario.videoeditor.main;

import com.teltario.gallery.R;

public enum AspectRatio {

    RESOLUTION_1_1(R.drawable.ic_1_1_ic, R.drawable.ic_asus_6_0_gallery_crop_1_1, 1F, R.string.aspect1to1_effect),
    RESOLUTION_3_4(R.drawable.ic_3_4_ic, R.drawable.ic_asus_6_0_gallery_crop_3_4_ic, 0.75f, R.string.aspect3to4_effect),
    RESOLUTION_4_3(R.drawable.ic_4_3_ic, R.drawable.ic_asus_6_0_gallery_crop_4_3, 4.0F / 3.0F, R.string.aspect4to3_effect),
    RESOLUTION_9_16(R.drawable.ic_9_16_ic, R.drawable.ic_asus_6_0_gallery_crop_9_16, 0.5625f, R.string.aspect9to16_effect_new),
    RESOLUTION_16_9(R.drawable.ic_16_9_ic, R.drawable.ic_asus_6_0_gallery_crop_16_9, 16F / 9F, R.string.aspect16to9_effect);

    private final int mActionDrawable;
    private final int mChooserDrawable;
    private final float mRatio;
    private final int mTitle;

    AspectRatio(int actionDrawable, int chooserDrawable, float ratio, int title) {
        mActionDrawable = actionDrawable;
        mChooserDrawable = chooserDrawable;
        mRatio = ratio;
        mTitle = title;
    }
    /**
     * Linear search by id, which is the action drawable id; returns null when no preset matches.
     */
    public static AspectRatio findResolutionById(int id) {
        for (AspectRatio resolutionRatio : AspectRatio.values()) {
            if (resolutionRatio.getId() == id) {
                return resolutionRatio;
            }
        }
        return null;
    }

    public int getId() {
        return mActionDrawable;
    }

    public int getActionDrawable() {
        return mActionDrawable;
    }

    public float getRatio() {
        return mRatio;
    }

    /**
     * Values above 1 map to 4:3 if at most 4/3, otherwise 16:9 (e.g. 1.2 gives 4:3, 1.5 gives
     * 16:9). Values below 1 map to 3:4 if at least 0.75, otherwise 9:16 (0.6 gives 9:16). Exactly
     * 1, or NaN, falls through to 1:1.
     */
    public static AspectRatio findBestResolution(float ratio) {
        if (ratio > 1) {
            AspectRatio _4_3 = AspectRatio.RESOLUTION_4_3;
            return ratio <= _4_3.mRatio ? _4_3 : AspectRatio.RESOLUTION_16_9;
        } else if (ratio < 1) {
            AspectRatio _3_4 = AspectRatio.RESOLUTION_3_4;
            return ratio >= _3_4.mRatio ? _3_4 : AspectRatio.RESOLUTION_9_16;
        }
        return AspectRatio.RESOLUTION_1_1;
    }

    public int getTitle() {
        return mTitle;
    }
}
