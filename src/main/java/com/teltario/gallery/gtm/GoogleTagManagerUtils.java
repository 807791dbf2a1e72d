/*
 * Starts the Tag Manager container load on the app's launch thread pool and exposes the loaded
 * settings to the rest of the app. Getters without a Context read GoogleTagManagerContainer's
 * fields, which hold initial defaults until a load in this process succeeds. Getters with a
 * Context read its persisted preferences instead.
 */
package com.teltario.gallery.gtm;

import android.content.Context;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.util.ThreadPool;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class GoogleTagManagerUtils {

    public static String TAG = GoogleTagManagerUtils.class.getSimpleName();

    /**
     * synchronized only guards submitting the job; the load runs later on the pool, so values may
     * still be defaults right after this returns.
     */
    public static synchronized void initializeLater(final EPhotoAppImpl context, final boolean canLoadFromNetwork) {
        Log.d(TAG, "initializeLater");

        ThreadPool threadPool = context.getLaunchAppThreadPool();
        threadPool.submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                TagManager tagManager = TagManager.getInstance(context);
                PendingResult<ContainerHolder> pending;
                // Both branches supply the bundled raw container; when canLoadFromNetwork is
                // false, only that bundled copy is used.
                if (canLoadFromNetwork) {
                    Log.v(TAG, "CTA-accepted/non-CTA-sku: loadContainerPreferNonDefault");
                    pending = tagManager.loadContainerPreferNonDefault(context.getString(R.string.gtm_id), R.raw.gtm_zenui_5_0);
                } else {
                    Log.v(TAG, "CTA-denied: loadContainerDefaultOnly");
                    pending = tagManager.loadContainerDefaultOnly(context.getString(R.string.gtm_id), R.raw.gtm_zenui_5_0);
                }
                // If no result arrives within 2000 ms, the callback gets a result whose status is
                // not successful, and all values stay unchanged.
                pending.setResultCallback(new GoogleTagManagerContainer.ContainerLoadedCallback(context),
                        2000, TimeUnit.MILLISECONDS);
                return null;
            }
        });
    }

    public static boolean isAbtestEnable(Context context) {
        return GoogleTagManagerContainer.isAbtestEnable(context);
    }

    /**
     * Reads the field directly, so it is false until a load in this process sets it.
     */
    public static boolean isHdrGAEnable() {
        return GoogleTagManagerContainer.kIsHdrGAEnable;
    }

    /**
     * Returns 3 until a load in this process succeeds.
     */
    public static long getAbtestNeededSurveyCount() {
        return GoogleTagManagerContainer.kAbtestSurveyCount;
    }

    public static long getAbtestUpdateFrequencyInDays(Context context) {
        return GoogleTagManagerContainer.getAbtestFrequency(context);
    }

    // band: 1 = red, 2 = green, 4 = blue, anything else = all
    public static double getAbtestSatEnhanceValue(int band) {
        if(band == 1) {
            return GoogleTagManagerContainer.kEnhanceValueSatRed;
        } else if (band == 2) {
            return GoogleTagManagerContainer.kEnhanceValueSatGreen;
        } else if (band == 4) {
            return GoogleTagManagerContainer.kEnhanceValueSatBlue;
        } else {
            return GoogleTagManagerContainer.kEnhanceValueSatAll;
        }
    }

    public static long getSceneSendGAIntervalDays(Context context) {
        return GoogleTagManagerContainer.getSceneGaInterval(context);
    }

    public static long getEditEnhanceCardFrequencyInDays(Context context) {
        return GoogleTagManagerContainer.getEditEnhanceCardFrequency(context);
    }

    /**
     * Not persisted, so it returns the initial 7 until a load in this process succeeds.
     */
    public static long getEditEnhanceMultitypeInterval() {
        return GoogleTagManagerContainer.kEditEnhanceMultitypeInterval;
    }
}
