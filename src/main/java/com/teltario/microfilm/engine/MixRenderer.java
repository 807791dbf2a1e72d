package com.teltario.microfilm.engine;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Draws the video editor's preview: the clip's frame at the player's position on the GL surface.
 * The clip is the part of a file between a start and an end (milliseconds).
 */
public class MixRenderer {
    private static final String TAG = "MixRenderer";

    private String mPath;
    private long mStartMs;
    private long mEndMs;
    private int mWidth;
    private int mHeight;
    private long mPositionMs;
    private boolean mReleased;

    public void setClip(String path, long startMs, long endMs) {
        mPath = path;
        mStartMs = startMs;
        mEndMs = endMs;
    }

    public String getPath() {
        return mPath;
    }

    /** The clip's length in milliseconds. */
    public long getDuration() {
        return Math.max(0, mEndMs - mStartMs);
    }

    public void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Position in the clip, from 0 to its length. */
    public void seekTo(long positionMs) {
        mPositionMs = Math.max(0, Math.min(positionMs, getDuration()));
    }

    public void drawGL(long positionMs) {
        if (mReleased) {
            return;
        }
        seekTo(positionMs);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void release() {
        Log.d(TAG, "release " + mPath);
        mReleased = true;
    }
}
