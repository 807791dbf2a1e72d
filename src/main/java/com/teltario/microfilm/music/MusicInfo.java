package com.teltario.microfilm.music;

import android.text.TextUtils;

/**
 * Describes information related to background music of movie.
 */
public class MusicInfo {

    /**
     * Indicates background music is assets.<br><br>
     *
     * If true, the music is an assets file, otherwise it is a normal file in system storage.
     */
    private boolean mAssetsMusic;

    /**
     * Path of background music. Default value is "".
     */
    private String mPath = "";

    /**
     * The offset of music start.
     */
    private int mStartSec;

    /**
     * The offset of music end.
     */
    private int mEndSec;

    /**
     * Returns to the "no music chosen" state.
     */
    public void resetInfo() {
        mAssetsMusic = false;
        mPath = "";
        mStartSec = 0;
        mEndSec = 0;
    }

    public boolean isAssetsMusic() {
        return mAssetsMusic;
    }

    public void setAssetsMusic(boolean assetsMusic) {
        mAssetsMusic = assetsMusic;
    }

    /**
     * True for any non-empty path, whether it is an asset or a file.
     */
    public boolean isUserChooseMusic() {
        return !TextUtils.isEmpty(mPath);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String musicPath) {
        mPath = musicPath;
    }

    /**
     * Returns a new {start, end} pair, not a length. MusicPlayer.seekTo passes these values to
     * MediaPlayer.seekTo, which takes milliseconds.
     */
    public int[] getDuration() {
        return new int[]{mStartSec, mEndSec};
    }

    public int getStartSec() {
        return mStartSec;
    }

    public void setStartSec(int startSec) {
        mStartSec = startSec;
    }

    public int getEndSec() {
        return mEndSec;
    }

    public void setEndSec(int endSec) {
        mEndSec = endSec;
    }

    /**
     * Copies all four fields; a null target is ignored.
     */
    public void cloneTo(MusicInfo info) {
        if (info == null) {
            return;
        }
        info.setPath(mPath);
        info.setStartSec(mStartSec);
        info.setEndSec(mEndSec);
        info.setAssetsMusic(mAssetsMusic);
    }
}
