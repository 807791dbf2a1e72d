/*
 * Holds the gallery's Tag Manager settings as static fields. They start at built-in defaults and
 * are overwritten whenever a container load or refresh succeeds. ContainerLoadedCallback receives
 * the first load result and installs ContainerRefreshedCallback on the holder for later refreshes.
 * Both callbacks pass the holder to updateGtmValues, which copies each container key into its
 * field. Four of the values are also written to a private SharedPreferences file named after this
 * class. The Context-taking getters read that file rather than the fields, so they return values
 * from the last successful load even before any load succeeds in the current process.
 */
package com.teltario.gallery.gtm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

import java.lang.ref.WeakReference;

public class GoogleTagManagerContainer {
    private static final String TAG = GoogleTagManagerContainer.class.getSimpleName();

    /**
     * Last holder passed to either callback; it is stored even when its status reports failure,
     * because setContainerHolder runs before the status check returns.
     */
    private static ContainerHolder containerHolder;

    public static void setContainerHolder(ContainerHolder containerHolder) {
        GoogleTagManagerContainer.containerHolder = containerHolder;
    }

    /**
     * context may be null when the weak reference has been cleared; the fields are still updated
     * then, but the preference file keeps its earlier values.
     */
    private static void updateGtmValues(Context context, ContainerHolder containerHolder){
        Container container = containerHolder.getContainer();

        Log.d(TAG, "Container loaded, is default/refreshed: " + (container.isDefault() ? "default" : "refreshed"));
        Log.d(TAG, "Container Version: " + container.getString("Container Version"));

        kAbtestDisablePublishedValues = container.getBoolean("abtest_disable_published_values");
        kIsAbtestEnable = container.getBoolean("abtest_enable");
        kShouldClearAbtestDb = container.getBoolean("abtest_clear_gallery_db");
        kAbtestSurveyCount = container.getLong("abtest_survey_count");
        kAbtestUpdateFrequency = container.getLong("abtest_frequency_days");
        // A frequency of 0 falls back to 7 days, so the stored and returned frequency is never 0;
        // the same kind of guard below maps 0 to 7 for the scene interval, 14 for the card
        // frequency and 7 for the multitype interval.
        if (0 == kAbtestUpdateFrequency) {
            kAbtestUpdateFrequency = 7;
        }

        kShowLimitForPhotos = container.getLong("abtest_show_limit_photos");

        kShowLimitForMoments = container.getLong("abtest_show_limit_moments");

        // When the disable flag is set, the four saturation fields keep their previous values
        // (1.20, 1.20, 1.30, 1.20 if nothing has been loaded yet), while contrast, sharpness and
        // hue below are still taken from the container.
        if (!kAbtestDisablePublishedValues) {
            kEnhanceValueSatAll = container.getDouble("abtest_enhance_value_sat_all");
            kEnhanceValueSatRed = container.getDouble("abtest_enhance_value_sat_red");
            kEnhanceValueSatGreen = container.getDouble("abtest_enhance_value_sat_green");
            kEnhanceValueSatBlue = container.getDouble("abtest_enhance_value_sat_blue");
        }

        kEnhanceValueContrast = container.getDouble("abtest_enhance_value_contrast");
        kEnhanceValueSharpness = container.getDouble("abtest_enhance_value_sharpness");
        kEnhanceValueHue = container.getDouble("abtest_enhance_value_hue");

        kPhotoScanCount = container.getLong("photo_scan_count");
        kPhotoScanIntervalHours = container.getLong("photo_scan_interval_hours");

        kSceneSendGAIntervalDays  = container.getLong("scene_send_GA_interval_days");
        if(0 == kSceneSendGAIntervalDays) {
            kSceneSendGAIntervalDays = 7;
        }

        kIsHdrGAEnable = container.getBoolean("is_hdr_ga_enable");

        kEditEnhanceCardFrequency = container.getLong("edit_enhance_card_frequency");
        if(0 == kEditEnhanceCardFrequency) {
            kEditEnhanceCardFrequency = 14;
        }

        kEditEnhanceMultitypeInterval = container.getLong("edit_enhance_multitype_interval");
        if(0 == kEditEnhanceMultitypeInterval) {
            kEditEnhanceMultitypeInterval = 7;
        }

        // Only these four values are persisted, and the getters at the end read them back with the
        // same keys; the multitype interval and the other fields live only in memory for this
        // process.
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("abtest_enable", kIsAbtestEnable)
                                    .putLong("abtest_frequency_days", kAbtestUpdateFrequency)
                                    .putLong("scene_send_GA_interval_days", kSceneSendGAIntervalDays)
                                    .putLong("edit_enhance_card_frequency", kEditEnhanceCardFrequency)
                                    .apply();
        }
        /* about gtm settings */
        Log.v(TAG, "Abtest enable = " + kIsAbtestEnable);
        Log.v(TAG, "Abtest disable published update = " + kAbtestDisablePublishedValues);
        Log.v(TAG, "Abtest clear db = " + kShouldClearAbtestDb);
        Log.v(TAG, "Abtest survey count = " + kAbtestSurveyCount);
        Log.v(TAG, "Abtest frequency = " + kAbtestUpdateFrequency + " days");
        Log.v(TAG, "Abtest show limits, photos = " + kShowLimitForPhotos + ", moments = " + kShowLimitForMoments);
        Log.v(TAG, "Abtest enhancement values, " +
                "Saturation/all = " + kEnhanceValueSatAll +
                ", Saturation/red = " + kEnhanceValueSatRed +
                ", Saturation/green = " + kEnhanceValueSatGreen +
                ", Saturation/blue = " + kEnhanceValueSatBlue +
                ", Contrast = " + kEnhanceValueContrast +
                ", Sharpness = " + kEnhanceValueSharpness +
                ", Hue = " + kEnhanceValueHue);
        Log.v(TAG, "Photoscan count = " + kPhotoScanCount);
        Log.v(TAG, "Photoscan interval = " + kPhotoScanIntervalHours + " hours");
        Log.v(TAG, "Scene send GA interval = " + kSceneSendGAIntervalDays + " days");
        Log.v(TAG, "HDR GA enable = " + kIsHdrGAEnable);
        Log.v(TAG, "Edit enhance card interval = " + kEditEnhanceCardFrequency + " days");
        Log.v(TAG, "Edit enhance multitype interval = " + kEditEnhanceMultitypeInterval + " days");
    }

    /**
     * Installed by ContainerLoadedCallback, so each later refresh of the same holder repeats the
     * update with the new container.
     */
    protected static class ContainerRefreshedCallback implements ContainerHolder.ContainerAvailableListener {

        /**
         * Weak so that keeping this listener around does not keep the context alive.
         */
        private final WeakReference<Context> mRefContext;

        public ContainerRefreshedCallback(Context context) {
            mRefContext = new WeakReference<Context>(context);
        }

        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String s) {
            Log.d(TAG, "onContainerAvailable: " + s);
            setContainerHolder(containerHolder);
            if (!containerHolder.getStatus().isSuccess()) {
                Log.w(TAG, "onAvailable: failure loading GTM container");
                return;
            }
            Context context = null;
            // mRefContext is always set in the constructor, so this check never fails; get()
            // returns null once the context has been collected.
            if (null != mRefContext) {
                context = mRefContext.get();
            }
            updateGtmValues(context, containerHolder);
        }
    }

    //for Getting GTM profile
    protected static class ContainerLoadedCallback implements ResultCallback<ContainerHolder> {
        /**
         * Handles the first load result delivered through the pending result, holding the context
         * weakly for the same reason as the refresh listener.
         */
        private final WeakReference<Context> mRefContext;

        public ContainerLoadedCallback(Context context) {
            mRefContext = new WeakReference<Context>(context);
        }

        @Override
        public void onResult(ContainerHolder containerHolder) {
            Log.d(TAG, "containerLoadedResult");
            setContainerHolder(containerHolder);
            // On failure the holder is still stored, but no refresh listener is installed and no
            // values change, so the fields and preferences keep their earlier values.
            if (!containerHolder.getStatus().isSuccess()) {
                Log.w(TAG, "onResult: failure loading GTM container");
                return;
            }

            Context context = null;
            if (null != mRefContext) {
                context = mRefContext.get();
            }
            // The context handed on may already be null; the refresh listener wraps it in its own
            // weak reference, and updateGtmValues then skips the preference write.
            containerHolder.setContainerAvailableListener(new ContainerRefreshedCallback(context));

            updateGtmValues(context, containerHolder);
        }
    }

    /**
     * These initial values apply until the first successful update, and for the whole process if
     * none succeeds.
     */
    protected static boolean kIsAbtestEnable = true;
    protected static boolean kAbtestDisablePublishedValues;
    protected static boolean kShouldClearAbtestDb;

    protected static long kAbtestSurveyCount = 3;
    protected static long kAbtestUpdateFrequency = 7;

    protected static long kShowLimitForPhotos = -1L;
    protected static long kShowLimitForMoments = -1L;

    protected static double kEnhanceValueSatAll = 1.20d;
    protected static double kEnhanceValueSatRed = 1.20d;
    protected static double kEnhanceValueSatGreen = 1.30d;
    protected static double kEnhanceValueSatBlue = 1.20d;

    protected static double kEnhanceValueContrast;
    protected static double kEnhanceValueSharpness;
    protected static double kEnhanceValueHue;

    protected static long kPhotoScanCount = 10;
    protected static long kPhotoScanIntervalHours = 24;

    protected static long kSceneSendGAIntervalDays = 7;

    protected static boolean kIsHdrGAEnable;

    protected static long kEditEnhanceCardFrequency = 14;

    protected static long kEditEnhanceMultitypeInterval = 7;

    /**
     * Reads the persisted flag, not kIsAbtestEnable, so the result reflects the last successful
     * load in any process; with nothing stored it returns true, matching the field's initial
     * value.
     */
    protected static boolean isAbtestEnable(Context context) {
        boolean isAbtestEnable = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        isAbtestEnable =  sharedPreferences.getBoolean("abtest_enable", true);
        return isAbtestEnable;
    }

    /**
     * Same pattern with a 7-day fallback; a stored value is never 0 because updateGtmValues
     * replaces 0 before writing.
     */
    protected static long getAbtestFrequency(Context context) {
        long frequency = 7;
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        frequency = sharedPreferences.getLong("abtest_frequency_days", 7);
        return frequency;
    }

    /**
     * Falls back to 7 days when no load has persisted a value yet.
     */
    protected static long getSceneGaInterval(Context context) {
        long ret = 7;
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        ret =  sharedPreferences.getLong("scene_send_GA_interval_days", 7);
        return ret;
    }

    /**
     * Falls back to 14 days when nothing has been stored yet.
     */
    protected static long getEditEnhanceCardFrequency(Context context) {
        long ret = 14;
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        ret =  sharedPreferences.getLong("edit_enhance_card_frequency", 14);
        return ret;
    }
}
