/*
 * Keeps a play position for a MixRenderer's clip without any decoder. While playing, the position
 * is the stored position plus the uptime clock's time since play or the last seek. The first read
 * past the clip's length clamps the position and stops play. play does nothing until ready has
 * been called. Listeners hear of starts, stops and seeks, and buffering is always reported as
 * false. drawFrame passes the current position to the renderer, so drawing is what notices the end
 * of the clip.
 */
package com.teltario.microfilm.engine;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a renderer's clip: keeps the position on the clock while playing, stops at the end, and
 * tells its listeners.
 */
public class RenderPlayer {

    public interface Listener {
        void onBufferingChanged(RenderPlayer player, boolean isBuffering);

        void onPositionChanged(long position, long duration);

        void onStarted();

        void onStopped();
    }

    private final MixRenderer mRenderer;
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside a callback without
     * breaking the loops below.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mReady;
    private boolean mPlaying;
    private long mPositionMs;
    private long mStartClockMs;

    public RenderPlayer(MixRenderer renderer) {
        mRenderer = renderer;
    }

    public MixRenderer getRenderer() {
        return mRenderer;
    }

    /** The clip is set up: playing can start. */
    public void ready() {
        mReady = true;
        for (Listener l : mListeners) {
            l.onBufferingChanged(this, false);
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public long getDuration() {
        return mRenderer.getDuration();
    }

    /**
     * Reading has a side effect. For example, a stored 2000 ms plus 3500 ms on the clock, with a
     * length of 5000 ms, gives 5500. The position is then clamped to 5000, onStopped fires and
     * 5000 is returned.
     */
    public synchronized long getCurrentPosition() {
        if (mPlaying) {
            long position = mPositionMs + SystemClock.uptimeMillis() - mStartClockMs;
            if (position >= getDuration()) {
                mPositionMs = getDuration();
                stop();
            } else {
                return position;
            }
        }
        return mPositionMs;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public synchronized void play() {
        if (!mReady || mPlaying) {
            return;
        }
        // At the end, play starts over from 0. With a clip of length 0 it stops again on the first
        // position read.
        if (mPositionMs >= getDuration()) {
            mPositionMs = 0;
        }
        mStartClockMs = SystemClock.uptimeMillis();
        mPlaying = true;
        for (Listener l : mListeners) {
            l.onStarted();
        }
        for (Listener l : mListeners) {
            l.onBufferingChanged(this, false);
        }
    }

    public synchronized void pause() {
        if (mPlaying) {
            // Reading the position may itself stop play at the end; the second check keeps
            // onStopped from firing twice.
            mPositionMs = getCurrentPosition();
            if (mPlaying) {
                stop();
            }
        }
    }

    private void stop() {
        mPlaying = false;
        for (Listener l : mListeners) {
            l.onStopped();
        }
    }

    public synchronized void seekTo(long positionMs, boolean exact) {
        mPositionMs = Math.max(0, Math.min(positionMs, getDuration()));
        // Restarting the clock makes elapsed time count from the new position; the exact flag is
        // not used.
        mStartClockMs = SystemClock.uptimeMillis();
        mRenderer.seekTo(mPositionMs);
        for (Listener l : mListeners) {
            l.onPositionChanged(mPositionMs, getDuration());
        }
    }

    public void setSurfaceSize(int width, int height) {
        mRenderer.onSizeChanged(width, height);
    }

    public void drawFrame() {
        mRenderer.drawGL(getCurrentPosition());
    }
}
