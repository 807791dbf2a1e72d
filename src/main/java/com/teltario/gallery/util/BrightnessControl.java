/*
 * Reads the ambient light sensor in short bursts on a background HandlerThread and turns the lux
 * value into a window brightness for an activity. The constructor starts the thread and schedules
 * message 0 after 10 seconds, or at once through startNow. Message 0 registers the sensor
 * listener, repeats itself every 10 seconds and schedules message 2 one second later. Readings
 * arrive as message 1 and are mapped to a 0~255 level stored through BrightnessValueListener.
 * Message 2 unregisters the sensor and applies the stored level on the UI thread, and onDispatch
 * ends the cycle for good.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class BrightnessControl{

    private static final String TAG = BrightnessControl.class.getSimpleName();
	
    /**
     * Shared by every instance and by the static setters; each constructor overwrites it, so the
     * most recently built controller sets the floor, and it is 0 before any is built.
     */
    private static float mBrightnessThreshold;

    /**
     * Weak so the controller does not keep the activity alive; getMainActivity returns null once
     * it is cleared or when the constructor got null.
     */
    private WeakReference<Activity> mActivity = null;
    /*
     * For control light sensor
     */
    protected SensorManager mLightSensorManager = null;
    /**
     * Set to null by onDispatch, after which registerLightSensor and unregisterLightSensor do
     * nothing.
     */
    protected MyLightSensorEventListener mLightSensorEventListener = new MyLightSensorEventListener();
    protected Sensor mLightSensor = null;

    /*
     * For light sensor's call back, it will be called in different threads.
     */
    private int Id = (int) (Math.random() * 100);
    protected LightSensorHandler mLightSensorHandler = null;
    /**
     * Started in the constructor; its looper runs LightSensorHandler and also receives the sensor
     * callbacks, and Id, a random 0~99, only labels the thread and log lines.
     */
    protected HandlerThread mLightSensorThread = new HandlerThread("LightSensorThread" + Id);
    
    /*
     * Lux thresholds and the brightness levels (0~255) they map to.
     */
    private int[] mLuxLevels = { 0, 200, 300, 500, 700, 1000, 2000 };
    /**
     * One entry longer than mLuxLevels: entry i serves lux up to mLuxLevels[i], and the extra last
     * entry serves lux above 2000.
     */
    private int[] mBrightnessLevels = { 20, 180, 210, 230, 255, 255, 255, 255 };

    /*
     * Use for update brightness
     */
    private BrightnessValueListener mBrightnessValueListener = null;
    
    /**
     * Holds the latest mapped level: mappingLuxToBrightness writes it on the sensor thread and
     * message 2 reads it on the UI thread.
     */
    public interface BrightnessValueListener {
        float onReadBrightnessValue();

		void onWriteBrightnessValue(float value);
    }
    
    /**
     * Needs a non-null activity, because getMainActivity is dereferenced at once to get the
     * SensorManager; it ends with start(), so the first sensor burst comes 10 seconds later unless
     * startNow follows.
     */
    public BrightnessControl(Activity activity, BrightnessValueListener listener, float brightnessThreshold) {
        Log.v(TAG, "brightness controll, init LightSensorManager start " + Id);
        if(activity != null){
        	mActivity = new WeakReference<Activity>(activity);
        }
        mBrightnessValueListener = listener;
        mBrightnessThreshold = brightnessThreshold;
        mLightSensorManager = (SensorManager) getMainActivity().getSystemService(
                Context.SENSOR_SERVICE);
        mLightSensor = mLightSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // create another thread to receive the callback from light sensor
        mLightSensorThread.start();
        // getLooper waits until the new thread's looper is ready, so the handler can be built
        // right after start().
        mLightSensorHandler = new LightSensorHandler(mLightSensorThread.getLooper());
        start();
        Log.v(TAG, "brightness controll, init LightSensorManager end " + Id);
    }
    
    /**
     * Drops pending register (0), reading (1) and apply (2) messages so a restart never leaves two
     * message-0 cycles running side by side.
     */
    private void clearAllMessage(){
        if(mLightSensorHandler != null){
            mLightSensorHandler.removeMessages(1);
            mLightSensorHandler.removeMessages(0);
            mLightSensorHandler.removeMessages(2);
        }
    }

    public void startNow(){
        if(mLightSensorHandler != null) {
            clearAllMessage();
            mLightSensorHandler.sendEmptyMessage(0);
        }
    }
    public void start(){
        if(mLightSensorHandler != null) {
            clearAllMessage();
            mLightSensorHandler.sendEmptyMessageDelayed(0,10*1000);
        }
    }
    /**
     * Picks the first lux level at or above the reading, then raises the matched level to the
     * threshold; with threshold 180, 150 lux stops at 200 (i=1) giving 180, and 0 lux gives 20,
     * raised to 180.
     */
    private void mappingLuxToBrightness(float lux) {
        int i = 0;
        for (i = 0; i < mLuxLevels.length; i++) {
            if (lux <= mLuxLevels[i]) {
                break;
            }
        }
        // Above 2000 lux the loop ends with i equal to 7, the length of mLuxLevels, which selects
        // the last entry, 255; 450 lux stops at 500 (i=3) giving 230.
        float match = mBrightnessLevels[i];
        float brightnessValue = Math.max(match, mBrightnessThreshold);
        // Read once so the null check and the call use the same listener, as onDispatch can clear
        // the field from another thread.
        BrightnessValueListener listener = mBrightnessValueListener;
        if (listener != null) {
            listener.onWriteBrightnessValue(brightnessValue);
        }
		Log.v(TAG, "brightness controll, mappingToBrightness =" + brightnessValue);
    }
    
    /**
     * @param activity
     * @param brightness valid range should be from 0 to 255.
     */
    public static void setBrightness(Activity activity, float brightness) {
        if(activity != null) {
            // A value below the threshold is raised to it before scaling to the window's 0~1
            // range; threshold 180 and brightness 120 give 180/255, about 0.71.
            float brightnessThreshold = mBrightnessThreshold;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // brightness to screenBrightness must be between 0.0f and 1.0f
            lp.screenBrightness = (brightness < brightnessThreshold) ?
                            brightnessThreshold / 255f : brightness / 255f;
            activity.getWindow().setAttributes(lp);
			Log.v(TAG, "brightness controll, setBrightness(0~255): " + brightness);
            // when auto brightness occurs, set current brightness into SharePreference
            AutoBrightnessControl.setActvitiyBrightnessAsDynamicBrightness(activity);
        }
    }
    
    /**
     * @param activity
     * @param brightnessPercent valid range should be from 0 to 100.
     */
    public static void setBrightnessPercent(Activity activity, float brightnessPercent) {
        if(activity != null) {
            // The 0~255 threshold converted to percent: 180 becomes about 70.6, so a request of 50
            // is raised to 0.706 in window units.
            float brightnessThreshold = mBrightnessThreshold * (100f / 255f);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // brightness to screenBrightness must be between 0.0f and 1.0f
            lp.screenBrightness = (brightnessPercent < brightnessThreshold) ?
                            brightnessThreshold / 100f : brightnessPercent / 100f;
            activity.getWindow().setAttributes(lp);
			Log.v(TAG, "brightness controll, setBrightness(0~100): " + brightnessPercent);
            // when auto brightness occurs, set current brightness into SharePreference
            AutoBrightnessControl.setActvitiyBrightnessAsDynamicBrightness(activity);
        }
    }
    
    /**
     * Hands the window back to the system brightness; the activity must still be referenced, since
     * getMainActivity is dereferenced without a check.
     */
    public void resetWindowBrightnessStatus() {
		WindowManager.LayoutParams lp = getMainActivity().getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getMainActivity().getWindow().setAttributes(lp);
		Log.v(TAG, "brightness controll, reset window attribute screenBrightness to default -1.0");
    }
    
    /**
     * @param context
     * @return current system screen brightness value, should be
     *         between 0 and 255, or 255 if the setting is not found.
     */
    public static int getSystemBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * @param context
     * @return true means use auto brightness otherwise false.
     */
    public static boolean isSystemAutoBrightnessMode(Context context) {
        // An unreadable mode setting counts as automatic.
        final int mode = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        
        if(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            return true;
        } else {
            // In MANUAL brightness mode
            return false;
        }
    }
    
    /**
     * @param activity
     * @return activity brightness value, should be between 0 and 1, or -1 if not overridden.
     */
    public static float getActivityBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private Activity getMainActivity() {
        return mActivity != null ? mActivity.get() : null;
    }

    private void registerLightSensor() {
        if (mLightSensorManager != null && mLightSensorEventListener != null) {
            // Passing mLightSensorHandler makes the sensor events arrive on LightSensorThread
            // rather than the main thread.
            boolean isSensorRegistered = mLightSensorManager.registerListener(mLightSensorEventListener, mLightSensor,
                            SensorManager.SENSOR_DELAY_UI, mLightSensorHandler);
            Log.v(TAG, "brightness controll, is registerLightSensor successed: " + isSensorRegistered);
        }
    }

    private void unregisterLightSensor() {
        if (mLightSensorManager != null && mLightSensorEventListener != null) {
            mLightSensorManager.unregisterListener(mLightSensorEventListener);
			Log.v(TAG, "brightness controll, unregisterLightSensor");
        }
    }
    
    /**
     * Must run only once per instance, since the handler is used without a null check; afterwards
     * start, startNow and sensor callbacks see a null handler and do nothing.
     */
    private void releaseHandler(){
        mLightSensorHandler.removeMessages(0);
        mLightSensorHandler.removeMessages(1);
        mLightSensorHandler.removeMessages(2);
        mLightSensorThread.getLooper().quit();
        mLightSensorThread = null;
        mLightSensorHandler = null;
    }
    
    /**
     * After this no messages run, the sensor is off, and an apply task already posted to the UI
     * thread finds a null listener and skips.
     */
    public void onDispatch() {
		Log.v(TAG, "brightness controll, onDispatch");
        // The handler is released before unregistering, so a reading that arrives in between finds
        // mLightSensorHandler null and is dropped.
        releaseHandler();
        unregisterLightSensor();
        mBrightnessValueListener = null;
        mLightSensorManager = null;
        mLightSensor = null;
        mLightSensorEventListener = null;
    }
    
    public class MyLightSensorEventListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // The raw lux reading, values[0], travels as a boxed Float in a what=1 message to
                // the handler thread.
                Message msg = generateMessage(event.values[0], 0, 0, 1);
                if(mLightSensorHandler != null){
                    mLightSensorHandler.sendMessage(msg);
                }
            }
        }
    }
    
    public static Message generateMessage(Object obj, int arg1, int arg2, int what) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message msg = Message.obtain();
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.what = what;
        return msg;
    }
    
    private class LightSensorHandler extends Handler {
        /*
         * use non-UI handler thread to handle the light sensor data
         */
        LightSensorHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The sensor listens about one second in every ten: register now, unregister and
                // apply at 1 second, register again at 10 seconds.
                case 0:
                    registerLightSensor();
                    if (mLightSensorHandler != null) {
                        // re-register the listener again in 10 sec
                        mLightSensorHandler.sendEmptyMessageDelayed(0,10*1000);
                    }
                    if (mLightSensorHandler != null) {
                        // unregister the listener and apply brightness in 1 sec
                        mLightSensorHandler.sendEmptyMessageDelayed(2,1000);
                    }
                    break;
                case 1:
                    // Only Float payloads are mapped; the payload is the lux value from
                    // onSensorChanged.
                    if (msg.obj != null && msg.obj instanceof Float) {
                        float brightness = (Float) msg.obj;
                        mappingLuxToBrightness(brightness);
                    }
                    break;
                case 2:
                    unregisterLightSensor();
                    Activity activity = getMainActivity();
                    if(activity != null) {
                        // Window attributes are changed on the UI thread; the activity and
                        // listener are checked again there because onDispatch or garbage
                        // collection may clear them before the task runs.
                        activity.runOnUiThread(new Runnable() {
                             public void run() {
                                boolean active = getMainActivity() != null && mBrightnessValueListener != null;
                                if (active) {
                                     float brightnessValue = mBrightnessValueListener.onReadBrightnessValue();
                                     // The stored 0~255 level becomes a percent, so 230 gives
                                     // about 90.2, and setBrightnessPercent raises it to the
                                     // threshold if lower.
                                     setBrightnessPercent(getMainActivity(),
                                                    brightnessValue * 100f / 255f);
                                }
                            }
                        });
                    }
                    break;
              }
          }
      }

    public static void handleBrightnessThreshold(Activity activity, float threshold) {
        handleBrightnessThreshold(activity, threshold, null);
    }

    /**
     * Sets the window to the given threshold through setBrightness, which still raises it to the
     * shared static threshold; when an array is passed and the system is in manual mode, its first
     * slot receives the threshold, and passing null, as the two-argument form does, only sets the
     * window.
     */
    public static void handleBrightnessThreshold(Activity activity, float threshold, float[] systemBrightnessValue) {
        boolean isSystemAutoBrightnessOn = isSystemAutoBrightnessMode(activity);
        float f = getSystemBrightness(activity);
        Log.v(TAG, "brightness control, isSystemAuto: "+ isSystemAutoBrightnessOn);
        BrightnessControl.setBrightness(activity, threshold);
        float brightness = threshold;
        if (systemBrightnessValue != null && systemBrightnessValue.length > 0) {
            if (!isSystemAutoBrightnessOn) {
                if (isSystemAutoBrightnessOn) {
                    systemBrightnessValue[0] = -1;
                } else {
                    systemBrightnessValue[0] = brightness;
                }
            }
        }
    }
}
