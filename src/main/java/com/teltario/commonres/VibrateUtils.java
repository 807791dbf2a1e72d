/*
 * Reads the system haptic-feedback setting and plays a one-shot vibration.
 * performTouchSenseFeedback does anything only on O and later, and turns any exception into a
 * debug log line instead of throwing it.
 */
package com.teltario.commonres;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

public class VibrateUtils {
    private static final String TAG = "VibrateUtils";

    protected static boolean isSettingVibrationEnabled(Context context) {
        // An unset setting reads as 0 and counts as disabled; only the exact value 1 counts as
        // enabled.
        return (Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1);
    }

    @SuppressLint("MissingPermission")
    protected static void performTouchSenseFeedback(int hapticId, Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int usage = 9528;
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(usage).build();
                ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
                        VibrationEffect.createOneShot(0, hapticId), audioAttributes);
                // Logged only after vibrate returns, so a failed call leaves only the error line.
                Log.d(TAG, "performTouchSenseFeedback(), hapticId = " + hapticId);
            }
        } catch (Exception e) {
            Log.d(TAG, "performTouchSenseFeedback() error due to: " + e.getMessage());
        }
    }
}
