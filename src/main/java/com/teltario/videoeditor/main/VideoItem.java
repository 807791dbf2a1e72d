package com.teltario.videoeditor.main;

import android.net.Uri;

import com.meicam.sdk.NvsTimelineVideoFx;

/**
 * One clip of the project: the picked file, its size and length, and what the editor set on it (trim range in
 * milliseconds, filter, transition to the next clip, the timeline effect a closing filter adds).
 */
public class VideoItem implements com.teltario.videotrimview.VideoItem {
    private final Uri mUri;
    private final String mPath;
    private final long mDurationMs;
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final boolean mIsVideo;

    private long mStartTime;
    private long mEndTime;
    private VideoContext.Filter mFilter;
    private VideoContext.Transition mTransition;
    private NvsTimelineVideoFx mTimelineVideoFx;

    public VideoItem(Uri uri, String path, long durationMs, int width, int height, int rotation, boolean isVideo) {
        mUri = uri;
        mPath = path;
        mDurationMs = durationMs;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mIsVideo = isVideo;
        mEndTime = durationMs;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    @Override
    public float getAspectRatio() {
        return mHeight == 0 ? 1f : (float) mWidth / mHeight;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setTrimTime(long startTime, long endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public VideoContext.Filter getFilter() {
        return mFilter;
    }

    public void setFilter(VideoContext.Filter filter) {
        mFilter = filter;
    }

    public VideoContext.Transition getTransition() {
        return mTransition;
    }

    public void setTransition(VideoContext.Transition transition) {
        mTransition = transition;
    }

    public NvsTimelineVideoFx getTimelineVideoFx() {
        return mTimelineVideoFx;
    }

    public void setTimelineVideoFx(NvsTimelineVideoFx timelineVideoFx) {
        mTimelineVideoFx = timelineVideoFx;
    }
}
