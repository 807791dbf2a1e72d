/*
 * Each constant names one bundled theme: its asset folder, a thumbnail drawable and a music ID.
 * Asset paths are built from the folder, so ROMANCE_1 yields "themes/romance_1/info.txt" and
 * "themes/romance_1/lang.txt".
 */
package com.teltario.microfilm.script.Slide;

public enum SlideShowPlusEnum {
    ROMANCE_1("romance_1", com.teltario.microfilm.R.drawable.romance_1, 13),
    SENTIMENTAL("sentimental", com.teltario.microfilm.R.drawable.sentimental, 14),
    GROOVY("groovy", com.teltario.microfilm.R.drawable.groovy, 15),
    COMEDY("comedy", com.teltario.microfilm.R.drawable.comedy, 16),
    YOUNG("young", com.teltario.microfilm.R.drawable.young, 17);

    private String mAssetFolder;
    private int mDrawableResId;
    private int mMusicId;

    SlideShowPlusEnum(String assetFolder, int drawable, int musicId) {
        // The trailing slash lets the getters add a file name directly.
        mAssetFolder = "themes/" + assetFolder + "/";
        mDrawableResId = drawable;
        mMusicId = musicId;
    }

    public String getInfoPath() {
        return mAssetFolder + "info.txt";
    }


    public int getDrawableResId() {
        return mDrawableResId;
    }

    public int getMusicId() {
        return mMusicId;
    }

    public String getLangPath() {
        return mAssetFolder + "lang.txt";
    }
}
