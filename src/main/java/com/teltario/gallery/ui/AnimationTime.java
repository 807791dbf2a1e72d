package com.teltario.gallery.ui;

import android.os.SystemClock;

/** The time of the frame being drawn, so every animation of one frame sees the same clock. */
public class AnimationTime {
    private static volatile long sTime;

    public static void update() {
        sTime = SystemClock.uptimeMillis();
    }

    public static long get() {
        return sTime;
    }

    public static long startTime() {
        sTime = SystemClock.uptimeMillis();
        return sTime;
    }
}
