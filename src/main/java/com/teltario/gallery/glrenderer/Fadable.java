package com.teltario.gallery.glrenderer;

import android.os.SystemClock;

/**
 * Something drawn with a fade: it fades in, shows, fades out and is then transparent. Textures
 * that share one State fade together.
 */
public interface Fadable {

    State getFadingState();

    /** How long each phase lasts, in milliseconds. */
    enum Duration {
        BASIC(150, 1500, 300),
        RIPPLE(250, 0, 200);

        final int fadeIn;
        final int showing;
        final int fadeOut;

        Duration(int fadeIn, int showing, int fadeOut) {
            this.fadeIn = fadeIn;
            this.showing = showing;
            this.fadeOut = fadeOut;
        }
    }

    enum Phase {
        FADE_IN,
        SHOWING,
        FADE_OUT,
        TRANSPARENT
    }

    /** The clock of a fade: which phase it is in and how far into that phase. */
    class State {
        private final Duration mDuration;
        private long mStartTime = -1;

        public State(Duration duration) {
            mDuration = duration;
        }

        private static long now() {
            return SystemClock.uptimeMillis();
        }

        /** Starts the fade again from the beginning. */
        public void restart() {
            mStartTime = now();
        }

        /** Puts the fade at the given point of the given phase. */
        public void updateFromPhaseAndProgress(Phase phase, float progress) {
            long offset;
            switch (phase) {
                case FADE_IN:
                    offset = (long) (mDuration.fadeIn * progress);
                    break;
                case SHOWING:
                    offset = mDuration.fadeIn + (long) (mDuration.showing * progress);
                    break;
                case FADE_OUT:
                    offset = mDuration.fadeIn + mDuration.showing + (long) (mDuration.fadeOut * progress);
                    break;
                default:
                    mStartTime = -1;
                    return;
            }
            mStartTime = now() - offset;
        }

        public long getElapseTime() {
            return mStartTime < 0 ? Long.MAX_VALUE : now() - mStartTime;
        }

        public Phase getPhase() {
            long t = getElapseTime();
            if (t < mDuration.fadeIn) return Phase.FADE_IN;
            t -= mDuration.fadeIn;
            if (t < mDuration.showing) return Phase.SHOWING;
            t -= mDuration.showing;
            if (t < mDuration.fadeOut) return Phase.FADE_OUT;
            return Phase.TRANSPARENT;
        }

        /** How far into the current phase, 0 to 1. */
        public float getProgress() {
            long t = getElapseTime();
            switch (getPhase()) {
                case FADE_IN:
                    return mDuration.fadeIn == 0 ? 1f : (float) t / mDuration.fadeIn;
                case SHOWING:
                    return mDuration.showing == 0 ? 1f
                            : (float) (t - mDuration.fadeIn) / mDuration.showing;
                case FADE_OUT:
                    return mDuration.fadeOut == 0 ? 1f
                            : (float) (t - mDuration.fadeIn - mDuration.showing) / mDuration.fadeOut;
                default:
                    return 1f;
            }
        }

        public boolean isFadeIn() {
            return getPhase() == Phase.FADE_IN;
        }

        /** Whether anything is still drawn (the fade has not ended). */
        public boolean isShowing() {
            return getPhase() != Phase.TRANSPARENT;
        }

        /** The opacity the fade gives now. */
        public float getAlpha() {
            switch (getPhase()) {
                case FADE_IN: return getProgress();
                case SHOWING: return 1f;
                case FADE_OUT: return 1f - getProgress();
                default: return 0f;
            }
        }
    }
}
