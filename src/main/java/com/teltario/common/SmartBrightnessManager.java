/*
 * Sets the window brightness of registered activities from ambient light readings. Readings arrive
 * from BrightnessControl on its sensor thread and are mapped through a step table of lux
 * thresholds to a 0-255 level, raised to a configured minimum if needed. Each level is turned into
 * a percentage and posted to every activity's UI thread as its window screenBrightness. The first
 * registered activity subscribes to BrightnessControl and the last one leaving unsubscribes, which
 * starts and pauses sensor sampling. High-nits devices use a denser lux table, and without a light
 * sensor, register and unRegister do nothing.
 */
package com.teltario.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.customize.CustomizeFeature;

import java.util.ArrayList;
import java.util.List;

public class SmartBrightnessManager {
    private Context mContext;
    private BrightnessControl mBrightnessControl;
    /**
     * Activities that currently follow the sensor; null while none are registered, and guarded by
     * this object's monitor.
     */
    private List<Activity> mClientList;

    /**
     * Minimum level on the 0-255 scale, read once in the constructor.
     */
    private float mBrightnessThreshold;
    /**
     * Last mapped level; it stays 0 until the first reading, since every mapped value is at least
     * 20.
     */
    private float mBrightnessValue;

    /**
     * Each brightness table has one more entry than its lux table: index i applies to lux up to
     * mLuxLevels[i], and the extra last entry covers lux above the highest threshold.
     */
    private int[] mLowNitsLuxLevels = {0, 200, 300, 500, 700, 1000, 2000};
    private int[] mHighNitsLuxLevels = {0, 150, 250, 350, 500, 700, 1000, 2000};
    private final int[] mLowNitsBrightnessLevels = {20, 180, 210, 230, 255, 255, 255, 255};
    private final int[] mHighNitsBrightnessLevels = {20, 120, 180, 210, 230, 255, 255, 255, 255};

    private boolean mIsHighNitsDevice = false;
    /**
     * Start with the low-nits tables; checkDeviceNits swaps both tables together.
     */
    private int[] mLuxLevels = mLowNitsLuxLevels;
    private int[] mBrightnessLevels = mLowNitsBrightnessLevels;

    private boolean mIsLightSensorSupport = true;

    private BrightnessControl.OnBrightnessChangedListener mOnBrightnessChangedListener =
            new BrightnessControl.OnBrightnessChangedListener() {
                @Override
                public void onBrightnessChange(float brightness) {
                    handleBrightnessChanged(brightness);
                }
            };

    public SmartBrightnessManager(Context context) {
        this.mContext = context;

        mBrightnessThreshold = CustomizeFeature.getScreenBrightnessThreshold();

        checkDeviceNits();
        initSensorControl(this.mContext);
    }

    private void checkDeviceNits() {
        mIsHighNitsDevice = CustomizeFeature.isHighNitsDevice();
        if (mIsHighNitsDevice) {
            changeToHighNitsMappingLists();
        }
    }

    private void changeToHighNitsMappingLists() {
        Log.v("SmartBrightnessManager",
                "SmartBrightnessManager: is high nits device: " + mIsHighNitsDevice);

        mLuxLevels = mHighNitsLuxLevels;
        mBrightnessLevels = mHighNitsBrightnessLevels;
    }

    private void initSensorControl(Context context) {
        try {
            // On an unsupported device mBrightnessControl stays null and mIsLightSensorSupport
            // becomes false, so register and unRegister return early.
            mBrightnessControl = new BrightnessControl(context);
        } catch (BrightnessControl.LightSensorNotSupportException e) {
            Log.e("SmartBrightnessManager",
                    "SmartBrightnessManager: Init BrightnessControl failed.", e);
            mIsLightSensorSupport = false;
        }
    }

    private void handleBrightnessChanged(float brightness) {
        // Runs on BrightnessControl's sensor thread.
        mBrightnessValue = mappingLuxToBrightness(brightness);
        applyBrightnessToActivities(mBrightnessValue);
    }

    private float mappingLuxToBrightness(float lux) {
        int i = 0;

        // Finds the first threshold at or above the reading; for example, 250 lux on the low-nits
        // table stops at index 2 (300) and picks 210, while 2500 lux passes all seven thresholds,
        // leaving i at 7 and picking 255.
        while (i < mLuxLevels.length) {
            if (lux <= mLuxLevels[i]) {
                break;
            }
            i++;
        }

        // Raises the level to the minimum; for example, a threshold of 100 lifts the 20 chosen at
        // 0 lux to 100.
        float value = Math.max(mBrightnessLevels[i], mBrightnessThreshold);

        Log.v("SmartBrightnessManager", "SmartBrightnessManager: mappingToBrightness =" + value);
        return value;
    }

    /**
     * Synchronized with register and unRegister so the list cannot change during iteration; the
     * percentage is computed once for all clients.
     */
    private synchronized void applyBrightnessToActivities(float mBrightnessValue) {
        if (mClientList != null) {
            float brightnessPercent = calculateBrightnessPercentage(mBrightnessValue);
            for (Activity activity : mClientList) {
                setBrightnessPercent(activity, brightnessPercent);
            }
        }
    }

    public synchronized void register(Activity activity) {
        Log.i("SmartBrightnessManager",
                "SmartBrightnessManager: register observer start, activity = " + activity);
        if (!mIsLightSensorSupport) return;

        if (mClientList == null) {
            mClientList = new ArrayList<>();
            // Subscribing happens together with creating the list, so it runs once each time the
            // count goes from zero to one.
            mBrightnessControl.registerObserver(mOnBrightnessChangedListener);
        }

        if (mClientList.contains(activity)) {
            return;
        }

        mClientList.add(activity);
        // A newly added activity gets the last known level right away instead of waiting for the
        // next sampling cycle; this is skipped before the first reading.
        if (mBrightnessValue != 0) {
            setBrightnessPercent(activity, calculateBrightnessPercentage(mBrightnessValue));
        }
        Log.i("SmartBrightnessManager", "SmartBrightnessManager: register observer end");
    }

    public synchronized void unRegister(Activity activity) {
        Log.i("SmartBrightnessManager",
                "SmartBrightnessManager: unRegister observer start, activity = " + activity);
        if (!mIsLightSensorSupport) return;

        if (mClientList != null) {
            mClientList.remove(activity);

            if (mClientList.isEmpty()) {
                mClientList = null;
                // With the last client gone, unsubscribing lets BrightnessControl pause the
                // sensor.
                mBrightnessControl.unRegisterObserver(mOnBrightnessChangedListener);
            }
        }
        Log.i("SmartBrightnessManager", "SmartBrightnessManager: unRegister observer end");
    }

    private void setBrightnessPercent(final Activity activity, final float percent) {
        if (activity == null) {
            return;
        }

        // Window attributes are changed on the UI thread, because callers run on the sensor thread
        // or the caller's own thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float minBrightnessPercent = calculateBrightnessPercentage(mBrightnessThreshold);
                // Applies the minimum a second time, this time as a percentage.
                float value = percent < minBrightnessPercent ? minBrightnessPercent : percent;

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // screenBrightness takes 0..1; for example, level 210 gives 210*100/255 ≈ 82.35
                // percent and 0.8235 here.
                lp.screenBrightness = value / 100.0F;
                activity.getWindow().setAttributes(lp);
                Log.v("SmartBrightnessManager", "SmartBrightnessManager: setBrightness(0~100): " + percent);
            }
        });
    }

    private static float calculateBrightnessPercentage(float brightnessValue) {
        // Scales 0-255 to 0-100 as a float; for example, 255 gives 100 and 20 gives about 7.84.
        return brightnessValue * 100 / 255;
    }
}
