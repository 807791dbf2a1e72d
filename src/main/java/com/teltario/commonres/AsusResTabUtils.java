/*
 * Plays a haptic tick on tab change, but only when isRogDevice is true, isJedi is false and the
 * system haptic-feedback setting is on.
 */
package com.teltario.commonres;

import android.content.Context;
import android.util.Log;

public class AsusResTabUtils {
    private static final String TAG = "AsusResTabUtils";

    public static void setVibrationEffect(Context context) {
        if (AsusResUtils.isRogDevice(context) && !AsusResUtils.isJedi(context)){
            boolean isVibrationEnabled = VibrateUtils.isSettingVibrationEnabled(context);
            if (isVibrationEnabled) {
                Log.d(TAG, "setVibrationEffect(), vibrate when tab changed");
                VibrateUtils.performTouchSenseFeedback(10000, context);
            }
        }
    }
}
