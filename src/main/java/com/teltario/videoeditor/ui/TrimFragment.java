/*
 * Trims the first video in VideoContext with a VideoTrimView whose two range handles and playback
 * thumb all use a 0 to 1000 scale of the video's duration. Dragging the thumb seeks the player.
 * Dragging a handle seeks to that edge, and releasing it passes the range in milliseconds to
 * VideoContext.trim. Player progress, which is relative to the item's start time, is mapped back
 * onto the scale. Every drag pauses playback first.
 */
package com.teltario.videoeditor.ui;

import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoItem;
import com.teltario.videotrimview.VideoTrimView;

public class TrimFragment extends BasicEditorFragment {
    private VideoTrimView mRangeSeekBar;
    private VideoItem mTrimItem;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private boolean mDragging;
    private long mDurationMs;
    private float mMinRange = 1000f;
    /**
     * Start and end handle positions on the 0 to 1000 scale; valueChanged compares against them to
     * find which handle moved.
     */
    private int[] mRange = new int[] { 0, 1000 };

    @Override
    protected boolean isBasicPlayControl() {
        return false;
    }

    @Override
    protected void addChildControl(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_trim, parent, true);
        mRangeSeekBar = view.findViewById(R.id.media_controller_rangebar);
        mRangeSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mRangeSeekBar.setOnRangeSeekbarChangeListener(mOnRangeSeekbarChangeListener);
        mCurrentTimeTextView = view.findViewById(R.id.media_controller_current_time);
        mTotalTimeTextView = view.findViewById(R.id.media_controller_total_time);
        // After each layout, the bar's hit rectangle is widened to the container's full width,
        // given a top equal to the top margin and extended by the bottom margin, then handed to a
        // TouchDelegate so nearby touches still reach the bar; posting waits until the layout pass
        // ends.
        mRangeSeekBar.addOnLayoutChangeListener((oldView, left, top, right, bottom,
                                                 leftWas, topWas, rightWas, bottomWas) -> view.post(() -> {
            Rect delegateArea = new Rect();
            mRangeSeekBar.getHitRect(delegateArea);
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) mRangeSeekBar.getLayoutParams();
            delegateArea.left = 0;
            delegateArea.top = p.topMargin;
            delegateArea.right = view.getWidth();
            delegateArea.bottom += p.bottomMargin;
            view.setTouchDelegate(new TouchDelegate(delegateArea, mRangeSeekBar.getRangeSeekBar()));
        }));
    }

    @Override
    protected void onVideoListChanged() {
        if (mVideoContext.getVideos().size() == 0) {
            return;
        }
        mTrimItem = mVideoContext.getVideos().get(0);
        mDurationMs = mTrimItem.getDurationMs();
        mRangeSeekBar.setVideoInfo(mTrimItem);
        mRangeSeekBar.requestLayout();
        // The gap is in scale units: videos of at least 1000 ms get 1, while shorter ones get 1000
        // ms expressed on the scale, for example 1000 * 1000 / 800 = 1250 for 800 ms. Gaps over
        // 333 centre the handles on 500, one gap apart; otherwise they start at mRange.
        float gap = mDurationMs >= mMinRange ? 1f : mMinRange * 1000 / mDurationMs;
        mRangeSeekBar.getRangeSeekBar()
                .setMaxValue(1000f)
                .setGap(gap)
                .setMinStartValue(gap > 333 ? 500 - gap / 2 : mRange[0])
                .setMaxStartValue(gap > 333 ? 500 + gap / 2 : mRange[1])
                .apply();
        super.onVideoListChanged();
    }

    @Override
    protected void onPlayButtonClick() {
        if (mVideoContext.isPlaying()) {
            mVideoContext.pauseVideo();
        } else {
            // Starting outside the range first seeks to 0, the same origin seekPlayerToProgress
            // measures from after subtracting the start time.
            if (mRangeSeekBar.isSeekThumbOutOfRange()) {
                mVideoContext.seekVideo(0L);
            }
            mVideoContext.playVideo();
        }
    }

    @Override
    protected void updateProgress(long progress) {
        // Adding the start time and scaling gives the thumb position; for example, start 2000 ms,
        // progress 500 ms and duration 10000 ms give ceil(250.0) = 250.
        double current = progress + mTrimItem.getStartTime();
        int p = (int) (long) Math.ceil(1000 * current / mDurationMs);
        Log.d("test", "TrimFragment: updateProgress" + current / mDurationMs + ", " + mRangeSeekBar.isSeekThumbEnable());
        if (mRangeSeekBar.isSeekThumbEnable()) {
            mRangeSeekBar.setSeekProgress(p);
        }
        detectOutOfRange();
    }

    private void seekPlayerToProgress(int progress) {
        if (mVideoContext == null) {
            return;
        }

        try {
            // Inverse of updateProgress: 250 on a 10000 ms video is 2500 ms, and subtracting a
            // 2000 ms start time leaves 500 ms for the player.
            long time = mDurationMs * progress / 1000 - mTrimItem.getStartTime();
            mVideoContext.seekVideo((int) time);
            setTime(time, mDurationMs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void startDragging() {
        mDragging = true;
        pause();
    }

    private void pause() {
        if (mVideoContext != null && mVideoContext.isPlaying()) {
            mVideoContext.pauseVideo();
        }
    }

    private void stopDragging() {
        mDragging = false;
        updatePlayButton();
        detectOutOfRange();
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                seekPlayerToProgress(progress);
            } else {
                return;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            startDragging();
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            stopDragging();
        }
    };

    private void detectOutOfRange() {
        if (mRangeSeekBar.isSeekThumbOutOfRange() && mRangeSeekBar.isSeekThumbArriveEnd()) {
            pause();
        }
    }

    private VideoTrimView.OnRangeSeekbarChangeListener mOnRangeSeekbarChangeListener = new VideoTrimView.OnRangeSeekbarChangeListener() {
        @Override
        public void valueChanged(Number minValue, Number maxValue) {
            // Changes made while the range bar isn't pressed are ignored, so values set in
            // onVideoListChanged don't seek the player.
            if (!mRangeSeekBar.isRangeBarPressed()) {
                return;
            }

            // The thumb and the player jump to whichever handle moved, so the frame at that edge
            // is shown.
            if (minValue.intValue() != mRange[0]) {
                if (mRangeSeekBar.isSeekThumbEnable()) {
                    mRangeSeekBar.setSeekProgress(minValue.intValue());
                }
                mRange[0] = minValue.intValue();
                seekPlayerToProgress(mRange[0]);
            }

            if (maxValue.intValue() != mRange[1]) {
                if (mRangeSeekBar.isSeekThumbEnable()) {
                    mRangeSeekBar.setSeekProgress(maxValue.intValue());
                }
                mRange[1] = maxValue.intValue();
                seekPlayerToProgress(mRange[1]);
            }
        }

        @Override
        public void onStartTrackingTouch() {
            startDragging();
            mRangeSeekBar.setSeekThumbVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopTrackingTouch() {
            stopDragging();
            mRangeSeekBar.setSeekThumbVisibility(View.VISIBLE);
            // Converts the range back to milliseconds; for example, 200 and 800 on a 10000 ms
            // video give 2000 and 8000. The long duration makes each product a long.
            mVideoContext.trim(0, mRange[0] * mDurationMs / 1000, mRange[1] * mDurationMs / 1000);
        }
    };

    @Override
    public void setTime(long time, long duration) {
        // Adds the start time back, undoing the subtraction in seekPlayerToProgress, and always
        // passes mDurationMs as the total instead of the given duration.
        super.setTime(time + mTrimItem.getStartTime(), mDurationMs);
    }
}
