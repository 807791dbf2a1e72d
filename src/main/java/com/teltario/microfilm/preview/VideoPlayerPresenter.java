/*
 * Drives the editor's preview of a trimmed clip through a VideoSurfaceView and mirrors its state
 * in the play button, seek bar and two time labels. The constructor registers this presenter as
 * the surface's playback listener and wires the button and seek bar to play, pause and seek.
 * applyTrim must run first: it records the range, prepares the surface for it, and on the UI
 * thread resets the controls to the range's length. Playback callbacks from the surface then move
 * the seek bar and labels, swap button and background visibility, notify the screen listener, and
 * fire the finished callback when playback stops at the range's end.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.microfilm.util.TimeFormat;

import common.SafeRunnable;
import common.Task;
import music.MusicParams;
import trim.VideoTrimParams;

/**
 * The video editor's player controls: plays the trimmed clip on the VideoSurfaceView with its
 * music, and keeps the play button, seek bar and time labels in step.
 */
public class VideoPlayerPresenter implements VideoSurfaceView.PlaybackListener {

    public interface ScreenListener {
        void onKeepAwake();

        void onAllowSleep();
    }

    public interface FinishedCallback {
        void onFinished();
    }

    private final Activity mActivity;
    private final VideoSurfaceView mSurface;
    private final ProgressBar mProgress;
    private final ImageView mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mStartText;
    private final TextView mEndText;
    /**
     * Bound to the main looper, so every Runnable posted through it runs on the UI thread, where
     * the views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mBackgroundView;
    private ScreenListener mScreenListener;
    private FinishedCallback mFinishedCallback;
    private VideoTrimParams.TrimRange mTrim;
    private boolean mReady;

    public VideoPlayerPresenter(Activity activity, VideoSurfaceView surface, ProgressBar progress,
                                ImageView playButton, SeekBar seekBar, TextView startText, TextView endText) {
        mActivity = activity;
        mSurface = surface;
        mProgress = progress;
        mPlayButton = playButton;
        mSeekBar = seekBar;
        mStartText = startText;
        mEndText = endText;
        mSurface.setCallback(this);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles by asking the surface rather than a stored flag, so it
                // follows playback however it was started.
                if (mSurface.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek; progress set by onProgressChanged below arrives with
                    // fromUser false, so it never feeds back into a seek. Values run from 0 to the
                    // range length set in resetPlayback.
                    mSurface.seekTo(progress, true);
                    mStartText.setText(TimeFormat.msecToTimeFormat(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing at touch start stops playback progress from moving the thumb while the
                // user drags it.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Sets the player up for the range; onDone runs on the UI thread when it is ready. */
    public void applyTrim(VideoTrimParams.TrimRange range, final Task onDone) {
        mTrim = range;
        mProgress.setVisibility(View.VISIBLE);
        mSurface.prepareScript(mActivity, range, new SafeRunnable() {
            @Override
            public void run() {
                // The surface's completion runnable may run off the UI thread, so hiding the
                // spinner and resetting the controls are posted to the main handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        resetPlayback();
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    public void setTrimInfo(VideoTrimParams.TrimRange range) {
        // Same as applyTrim with no completion task.
        applyTrim(range, null);
    }

    public void setMusicSelection(MusicParams music) {
        mSurface.setMusicInfo(music);
    }

    public void setScreenListener(ScreenListener listener) {
        mScreenListener = listener;
    }

    /**
     * The editor sets it once the player has taken a change (trim, sound, music): it is told at
     * once that the player is done with it, and again when the preview reaches the range's end.
     */
    public void setFinishedCallback(final FinishedCallback callback) {
        mFinishedCallback = callback;
        if (callback != null) {
            // The callback is posted at once, so a caller hears onFinished soon after setting it
            // and again from onPlayingChanged at the range's end; a null callback only clears the
            // field.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished();
                }
            });
        }
    }

    public void setBackgroundView(View view) {
        mBackgroundView = view;
    }

    public void setReady(boolean ready) {
        mReady = ready;
    }

    public void play() {
        mSurface.resumePlayback();
    }

    public void pause() {
        mSurface.pausePlayback();
    }

    public void stopPlayback() {
        mSurface.pausePlayback();
    }

    /** Back to the start of the range, paused. */
    public void resetPlayback() {
        mSurface.pausePlayback();
        mSurface.seekTo(0);
        // Range length in milliseconds: a range from 2000 to 7000 gives 5000, so the seek bar runs
        // 0 to 5000 and the end label shows 5000 ms; with no range yet both are 0.
        long duration = mTrim == null ? 0 : mTrim.endMs - mTrim.startMs;
        mSeekBar.setMax((int) duration);
        mSeekBar.setProgress(0);
        mStartText.setText(TimeFormat.msecToTimeFormat(0));
        mEndText.setText(TimeFormat.msecToTimeFormat((int) duration));
        mPlayButton.setVisibility(View.VISIBLE);
    }

    public void stopAndDetach(boolean immediate) {
        mSurface.pausePlayback();
        mSurface.stopScript();
    }

    public void onOrientationChanged() {
        mSurface.requestRender();
    }

    public void release() {
        mSurface.release(false);
    }

    @Override
    public void onProgressChanged(int position) {
        mSeekBar.setProgress(position);
        mStartText.setText(TimeFormat.msecToTimeFormat(position));
    }

    @Override
    public void onPlayingChanged(final boolean isPlaying) {
        // Views may only change on the UI thread, so a call from another thread re-posts itself
        // and returns; the re-posted call passes this check and runs the body.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the player stops on the GL thread when it reaches the end
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPlayingChanged(isPlaying);
                }
            });
            return;
        }
        mPlayButton.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (mScreenListener != null) {
            if (isPlaying) {
                mScreenListener.onKeepAwake();
            } else {
                mScreenListener.onAllowSleep();
            }
        }
        // Fires only when playback has stopped at or past the range length, so a mid-range pause
        // does not count: with a 5000 ms range, stopping at 5000 calls onFinished, pausing at 3000
        // does not.
        if (!isPlaying && mTrim != null && mSurface.getRenderPlayer() != null
                && mSurface.getRenderPlayer().getCurrentPosition() >= mTrim.endMs - mTrim.startMs
                && mFinishedCallback != null) {
            mFinishedCallback.onFinished();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }
}
