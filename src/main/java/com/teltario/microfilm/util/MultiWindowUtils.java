/*
 * Estimates how much of the screen height the activity's window takes in multi-window mode, as an
 * index into a fixed table of ratios.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

public class MultiWindowUtils {
    private static final float[] SCREENSIZERATIOS = new float[] {0.6f, 0.5f, 0.3f, 1.0f};

    /**
     * @param activity
     * @return index of the closest screen size ratio
     **/
    public static int calculateMultiWindowRatio(Activity activity) {
        // Index 3 is the full-screen ratio 1.0, used before Android N.
        int ret = 3;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            ret = judgeWindowSize(activity, false);
        }
        return ret;
    }

    private static int judgeWindowSize(Activity activity, boolean isWidth) {
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics realMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        int ret = -1;

        float ratio;
        if(isWidth){
            ratio = (float)metrics.widthPixels / realMetrics.widthPixels;
        } else {
            ratio = (float)metrics.heightPixels / realMetrics.heightPixels;
        }

        float diff = 99;
        // Picks the nearest ratio, with ties going to the earlier entry because the comparison is
        // strict; a window 1140 pixels tall on a 2280-pixel display gives 0.5, index 1.
        for (int i = 0; i < SCREENSIZERATIOS.length; i++) {
            float temp = Math.abs(SCREENSIZERATIOS[i] - ratio);
            if (diff > temp) {
                diff = temp;
                ret = i;
            }
        }

        // Index 1 becomes 6 only when widths are measured, and the caller here always measures
        // heights.
        if(ret == 1){
            ret = ((isWidth) ? 6 : 1);
        }

        return ret;
    }
}
