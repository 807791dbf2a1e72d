// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import android.media.MediaMetadataRetriever;

/** A clip on a track: its file, its trim range in the file and its place on the timeline (microseconds). */
public class NvsClip {
    static final long IMAGE_DURATION_US = 4000000L;

    final String mFilePath;
    final long mFileDuration;
    long mTrimIn;
    long mTrimOut;
    long mInPoint;
    int mRoleInTheme;
    NvsTrack mTrack;

    NvsClip(String filePath, long fileDuration) {
        mFilePath = filePath;
        mFileDuration = fileDuration;
        mTrimOut = fileDuration;
    }

    /** The file's duration in microseconds: images last a fixed time, a file that can't be read gives -1. */
    static long probeDuration(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return IMAGE_DURATION_US;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? -1 : Long.parseLong(duration) * 1000;
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    /** The clip's place on its track, -1 once it is off the track. */
    public int getIndex() {
        return mTrack == null ? -1 : mTrack.mClips.indexOf(this);
    }

    public long getInPoint() {
        return mInPoint;
    }

    public long getOutPoint() {
        return mInPoint + (mTrimOut - mTrimIn);
    }

    public long getTrimIn() {
        return mTrimIn;
    }

    public long getTrimOut() {
        return mTrimOut;
    }

    public long changeTrimInPoint(long newTrimInPoint, boolean affectSibling) {
        mTrimIn = Math.max(0, Math.min(newTrimInPoint, mTrimOut));
        if (mTrack != null) {
            mTrack.layout();
        }
        return mTrimIn;
    }

    public long changeTrimOutPoint(long newTrimOutPoint, boolean affectSibling) {
        mTrimOut = Math.max(mTrimIn, Math.min(newTrimOutPoint, mFileDuration));
        if (mTrack != null) {
            mTrack.layout();
        }
        return mTrimOut;
    }

    /** 0: a clip of the user's, 1: the theme's title clip, 2: its trailer. */
    public int getRoleInTheme() {
        return mRoleInTheme;
    }
}
