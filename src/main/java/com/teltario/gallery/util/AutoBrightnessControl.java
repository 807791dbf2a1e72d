package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

/**
 * Handle register light sensor based on global brightness setting.
 */
public class AutoBrightnessControl {
    public static final String TAG = AutoBrightnessControl.class.getSimpleName();

    private BrightnessControl mBrightnessControl = null;

    // start a sub-thread to register light sensor
    private Thread mRegisterLightSensor = null;

    // Brightness value read from mapping between Lux and Brightness
    private float mBrightnessValue = 1.0f;

    private Activity mActivity = null;

    private boolean mIsFromCamera = false;

    /** Constructor */
    public AutoBrightnessControl(Activity activity) {
        mBrightnessControl = null;
        mRegisterLightSensor = null;
        mBrightnessValue = 1.0f;
        mActivity = null;
        mIsFromCamera = isFromCamera(activity);
    }

    /**
     * A camera launch applies the saved constant brightness percent. Otherwise, with auto
     * brightness on, it applies the saved dynamic brightness (0~255) with a floor of 180 and
     * starts the light sensor thread. With auto brightness off, the window falls back to system
     * brightness.
     */
    private void start(Activity activity, boolean startNow) {
        mActivity = activity;
        // Persists the flag read at construction so the static readers see the same value.
        setIsFromCamera(activity, mIsFromCamera);
        if(mIsFromCamera) {
            float constantBrigtness = getConstantBrightness(mActivity);
            // -1 is the default getConstantBrightness returns when nothing was saved.
            if(constantBrigtness != -1.0f) {
                setActivityBrightness(mActivity, constantBrigtness);
                setActivityBrightnessAsConstantBrightness(mActivity);
            } else {
               Log.e(TAG, "constantBrigtness is invalid");
            }
        } else if(isAutoBrightnessEnable(mActivity)) {
            float dynamicBrigtness = getDynamicBrightness(mActivity);
            if(dynamicBrigtness != -1.0f) {
                // use our light sensor reader if its brightness > 180
                float brightnessThreadshold = 180f;
                // Example: a saved 200 gives a window brightness of 200/255 ≈ 0.78.
                if(dynamicBrigtness > brightnessThreadshold) {
                    Log.v(TAG, "controller, brightness, system brightness: " 
                                + dynamicBrigtness + " > threadshold: " + brightnessThreadshold);
                    BrightnessControl.setBrightness(activity, dynamicBrigtness);
                    // ready to auto brightess as dynamicBrigtness > 180
                    initRegisterLightSensor(startNow);
                } else {
                    // if system brightness is not above 180, set as 180
                    Log.v(TAG, "controller, brightness, system brightness: " 
                            + dynamicBrigtness + " < threadshold: " + brightnessThreadshold);
                    // Pins the window at 180/255 ≈ 0.71.
                    BrightnessControl.handleBrightnessThreshold(activity, brightnessThreadshold);
                    // Always passes false here, so the first sensor read waits for the 10-second
                    // delay scheduled by the constructor.
                    initRegisterLightSensor(false);
                }
            } else {
               Log.e(TAG, "dynamicBrigtness(systemBrightness) is invalid");
            }
        } else {
            // if disabled asus auto brightness, activity must use system brightness
            resetActivityBrightness(mActivity);
        }
    }

    /**
     * Only the non-camera auto path created mBrightnessControl. The worker thread is joined first
     * because that thread assigns it.
     */
    private void stop(boolean isResetWindowBrightnessStatus) {
        if(!mIsFromCamera && mActivity != null && (isAutoBrightnessEnable(mActivity)
                || mRegisterLightSensor != null || mBrightnessControl != null)){
            checkRegisterLightSensor();
            if(mBrightnessControl != null) {
            	if(isResetWindowBrightnessStatus) {
            		mBrightnessControl.resetWindowBrightnessStatus();
            	}
                mBrightnessControl.onDispatch();
            }
            mBrightnessControl = null;
        }
        mActivity = null;
    }

    /** Call this function in onCreate() to init first */
    public static void init(Activity activity, boolean isFromCamera) {
        setIsFromCamera(activity, isFromCamera);
        resetActivityBrightness(activity);
        setSystemBrightnessAsDynamicBrightness(activity);
    }

    public void startNow(Activity activity) {
        start(activity, true);
    }

    public void start(Activity activity) {
        start(activity, false);
    }

    public void stopNow() {
        stop(true);
    }

    public void stop() {
        stop(false);
    }

    public boolean isFromCamera() {
        return mIsFromCamera;
    }

    /**
     * Only this one model string turns auto brightness on by default. The value is the fallback
     * when no preference is stored.
     */
    public static boolean isDefaultOn() {
        if(Build.MODEL.equals("ASUS_Z00XS")) {
            return true;
        }
        return false;
    }

    public static boolean isAutoBrightnessEnable(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getBoolean("key_auto_brightness", isDefaultOn());
    }

    public static void setAutoBrightness(Context context, boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // commit writes synchronously, so a read right after sees the new value.
        sp.edit().putBoolean("key_auto_brightness", enable).commit();
    }

    /**
     * After the reset the window reports -1, so the saved constant brightness becomes -100.
     * Passing that to setActivityBrightness gives -1 again, meaning no override.
     */
    public static void resetActivityBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // If screenBrightness is set to LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
        // then window manager will use the overall system brightness.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
        // reset constant brightness
        AutoBrightnessControl.setActivityBrightnessAsConstantBrightness(activity);
    }

    public static void setActivityBrightness(Activity activity, float constantBrigtness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Percent 0~100 becomes window 0.0~1.0, e.g. 60 becomes 0.6.
        lp.screenBrightness = constantBrigtness / 100f;
        activity.getWindow().setAttributes(lp);
    }

    public static void setIsFromCamera(Activity activity, boolean isFromCamera) {
        SharedPreferences sp = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sp.edit().putBoolean("key_is_from_camera", isFromCamera).commit();
    }

    /** Whether the activity was marked as opened from camera. */
    public static boolean isFromCamera(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getBoolean("key_is_from_camera", false);
    }

    /** Saved constant brightness in percent 0~100, or -1 if none was saved. */
    public static float getConstantBrightness(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getFloat("key_constant_brightness", -1f);
    }

    /** save activity brightness in percent 0~100 */
    public static void setActivityBrightnessAsConstantBrightness(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(TAG,
                Context.MODE_PRIVATE).edit();
        // activity's screen brightness percent range 0~100
        editor.putFloat("key_constant_brightness",
                BrightnessControl.getActivityBrightness(activity) * 100f).commit();
    }

    /** when open from gallery, activity brightness = max (dynamic brightness, 180) */
    public static float getDynamicBrightness(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getFloat("key_dynamic_brightness", -1f);
    }

    /** set activity brightness in range 0~255 as dynamic brightness under auto brightness */
    public static void setActvitiyBrightnessAsDynamicBrightness(Activity activity) {
        // Example: a window value of 0.78 is saved as about 200.
        SharedPreferences.Editor editor = activity.getSharedPreferences(TAG,
                Context.MODE_PRIVATE).edit();
        // activity's screen brightness percent range 0~1
        editor.putFloat("key_dynamic_brightness",
                BrightnessControl.getActivityBrightness(activity) * 255f).commit();
    }
    
    /** Set system brightness in range 0~255 as dynamic brightness. */
    public static void setSystemBrightnessAsDynamicBrightness(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(TAG,
                Context.MODE_PRIVATE).edit();
        // Stores the raw system value, which is 255 when the setting is missing.
        editor.putFloat("key_dynamic_brightness", BrightnessControl.getSystemBrightness(activity)).commit();
    }

    /**
     * Creates at most one worker until checkRegisterLightSensor clears the field.
     * BrightnessControl is then constructed off the calling thread.
     */
    private void initRegisterLightSensor(boolean startNow){
    	Log.d(TAG,"initRegisterLightSensor startNow="+startNow);
        if(mRegisterLightSensor == null){
            // get brightness value from lux level to brightness level mapping
            BrightnessControl.BrightnessValueListener listener = new BrightnessControl.BrightnessValueListener(){

                @Override
                public float onReadBrightnessValue() {
                    // BrightnessControl writes the mapped 0~255 value here from its sensor thread
                    // and reads it back on the UI thread.
                    return mBrightnessValue;
                }

                @Override
                public void onWriteBrightnessValue(float value) {
                    mBrightnessValue = value;
                }
                
            };
            mRegisterLightSensor = new Thread(new Runnable(){

                @Override
                public void run() {

                    // The constructor already schedules a first read after 10 s. startNow replaces
                    // that with an immediate one.
                    mBrightnessControl = new BrightnessControl(
                            mActivity,
                            listener,
                            180f);
                    if(startNow){
					    mBrightnessControl.startNow();
                    }
                }
            }, "thread-register-light-sensor");
            mRegisterLightSensor.start();
        }
    }

    private void checkRegisterLightSensor() {
        // join blocks the caller until construction finishes. An interrupt is swallowed.
        if (mRegisterLightSensor != null && mRegisterLightSensor.isAlive()) {
            Log.v(TAG, "controller, checkRegisterLightSensor busy! wait" + mRegisterLightSensor.getId());
            try {
                mRegisterLightSensor.join();
            } catch (Exception e) {}
        }
        // Cleared so the next start creates a new worker.
        mRegisterLightSensor = null;
    }

    private static final String EXTRA_IS_FROM_CAMERA = "key_is_from_camera";

    /** Call this in onCreate: whether the page was opened from the camera comes with the intent. */
    public static void init(Activity activity, Intent data) {
        init(activity, data != null && data.getBooleanExtra(EXTRA_IS_FROM_CAMERA, false));
    }

    /** An intent for another brightness-aware page, telling it whether the camera opened this one. */
    public static Intent getIntentWithBrightnessInfo(Context context, Intent base) {
        Intent intent = base == null ? new Intent() : new Intent(base);
        intent.putExtra(EXTRA_IS_FROM_CAMERA, isFromCamera(context));
        return intent;
    }

    // The activity's life: the brightness is set when it starts and handed back when it stops.
    public void onStart(Activity activity) {
        start(activity);
    }

    public void onResume(Activity activity) {
        if (mActivity == null) {
            startNow(activity);
        }
    }

    public void onPause() {
        stop();
    }

    public void onStop(Activity activity) {
        stopNow();
    }

    /** The window brightness that the pages set themselves. */
    public static class ActivityBrightnessPolicy {
        public static void setActivityBrightness(Activity activity, float brightness) {
            AutoBrightnessControl.setActivityBrightness(activity, brightness);
        }
    }
}
