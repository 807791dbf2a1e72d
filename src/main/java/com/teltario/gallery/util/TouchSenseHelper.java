/*
 * Plays short haptic pulses for taps and seek bar drags on API 26 and later, gated by the system
 * haptic-feedback setting. performTouchSense adds a device-feature check from EPhotoUtils before
 * calling performTouchSenseChecked. performTouchSenseChecked builds a one-shot VibrationEffect and
 * sends it to the Vibrator. onSeekBarProgressChange decides, from the seek bar type and position,
 * whether a user drag should trigger that pulse.
 */
package com.teltario.gallery.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.widget.SeekBar;

public class TouchSenseHelper {

    private static final String TAG = TouchSenseHelper.class.getSimpleName();

    // haptic ex feedback
    private static final int HAPTIC_EX_SEEKBAR_MIN = 10000;

    /**
     * Returns silently when the feature check fails.
     */
    public static void performTouchSense(Context context, int hapticEX) {
        if (!EPhotoUtils.isSupportTouchSenseFeature()) {
            return;
        }
        performTouchSenseChecked(context, hapticEX);
    }

    @SuppressLint("WrongConstant")
    public static void performTouchSenseChecked(Context context, int hapticEX) {
        // Requires the haptic feedback setting to equal 1, with an unset setting counting as off,
        // and API 26, where VibrationEffect exists.
        if (isSettingVibrationEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // The duration is 0 and hapticEX is passed as the amplitude. An amplitude the
                // platform rejects raises IllegalArgumentException, which is caught and logged
                // below.
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(0, hapticEX);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(9528)
                        .build();
                // If the vibrator service is missing, nothing plays and nothing is logged.
                if (vibrator != null) {
                    vibrator.vibrate(vibrationEffect, audioAttributes);
                    Log.v(TAG, "TouchSense vibrate, hapticId=" + hapticEX);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid argument when createOneShot", e);
            }
        }
    }

    public static void onSeekBarProgressChange(Context context, int type, SeekBar seekBar, int progress, boolean fromUser, Pair<Integer, Integer> range) {
        boolean tmpState;
        int value;
        // The API check also guards SeekBar.getMin, which needs API 26 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && EPhotoUtils.isSupportTouchSenseFeature() && isSeekbarVibrationEnabled(context)) {
            // Progress changes made by code never vibrate.
            if (!fromUser) {
                return;
            }
            switch (type) {
                // Type 0 pulses on every user step. Type values other than 0 and 1 do nothing.
                case 0:
                    performTouchSenseChecked(context, HAPTIC_EX_SEEKBAR_MIN);
                    break;
                case 1:
                    // When a range is given, its first value stands in for the bar's minimum.
                    int min = range != null ? range.first : seekBar.getMin();
                    if (min >= 0) {
                        tmpState = true;
                    } else {
                        tmpState = false;
                    }
                    if (range != null) {
                        // Maps progress into the range. With range (-100, 100), progress 100 gives
                        // value 0.
                        value = range.first + progress;
                    } else {
                        value = progress;
                    }
                    boolean tmpState2;
                    if (value == 0) {
                        tmpState2 = true;
                    } else {
                        tmpState2 = false;
                    }
                    boolean vibrate = false;
                    // A range starting at or above zero pulses only at the bar's ends. A range
                    // starting below zero also pulses at value zero, so in the example above the
                    // midpoint pulses too.
                    if (tmpState) {
                        if (progress == seekBar.getMin() || progress == seekBar.getMax()) {
                            vibrate = true;
                        }
                        if (vibrate) {
                            performTouchSenseChecked(context, HAPTIC_EX_SEEKBAR_MIN);
                        }
                    } else {
                        if (progress == seekBar.getMin() || progress == seekBar.getMax() || tmpState2) {
                            vibrate = true;
                        }
                        if (vibrate) {
                            performTouchSenseChecked(context, HAPTIC_EX_SEEKBAR_MIN);
                        }
                    }
                    break;
            }
        }
    }

    private static boolean isSettingVibrationEnabled(Context context) {
        final boolean enable = 1 == Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        Log.v(TAG, "Settings: Vibrate on tap, enable=" + (enable));
        return enable;
    }

    /**
     * An unset setting counts as 0, so seek bar vibration stays on unless the setting holds a
     * nonzero value.
     */
    private static boolean isSeekbarVibrationEnabled(Context context) {
        final int disabled = Settings.System.getInt(context.getContentResolver(), "asus_haptic_seekbar_disabled", 0);
        Log.v(TAG, "SystemSettings: seekbar vibration, disabled=" + disabled);
        return disabled == 0;
    }
}
