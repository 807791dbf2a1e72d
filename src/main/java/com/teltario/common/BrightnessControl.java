/*
 * Samples the device light sensor in short bursts on a dedicated background thread and passes each
 * lux reading to the registered listeners. The constructor throws LightSensorNotSupportException
 * when the light sensor feature is missing. Otherwise it starts a HandlerThread whose Looper backs
 * LightSensorHandler. Adding the first observer calls start and removing the last one calls pause;
 * both only post messages, so registering and unregistering the sensor and calling the listeners
 * all happen on that one thread. While running, each register message schedules another register
 * after 10 seconds and an unregister after 1 second, so the sensor listens for about one second
 * out of every ten.
 */
package com.teltario.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BrightnessControl {
    /**
     * Created by the first registerObserver and set back to null when the last observer leaves;
     * guarded by this object's monitor.
     */
    private List<OnBrightnessChangedListener> mObservers;

    protected SensorManager mLightSensorManager = null;
    protected MyLightSensorEventListener mLightSensorEventListener = new MyLightSensorEventListener();
    protected Sensor mLightSensor = null;

    /**
     * Random value in 0..99, used only to tell instances apart in the thread name and log lines;
     * two instances can get the same value.
     */
    private int mId = (int) (Math.random() * 100);
    protected LightSensorHandler mLightSensorHandler = null;
    protected HandlerThread mLightSensorThread = new HandlerThread("LightSensorThread" + mId);
    private Context mContext;

    /**
     * Message codes for LightSensorHandler; start and pause remove all three before posting, so a
     * pending delayed cycle does not run after a new command.
     */
    private static final int MSG_REGISTER_LIGHTSENSOR_LISTENER = 0;
    private static final int MSG_REPORTED_LIGHTSENSOR_QUANTITY = 1;
    private static final int MSG_UNREGISTER_LIGHTSENSOR_LISTENER = 2;

    public interface OnBrightnessChangedListener {
        public void onBrightnessChange(float brightness);
    }

    public BrightnessControl(Context context) throws LightSensorNotSupportException {
        Log.v("BrightnessControl", "BrightnessControl: init LightSensorManager start " + mId);
        if (!DeviceCapabilityUtility.isLightSensorSupport(context)) {
            throw new LightSensorNotSupportException("Light sensor is not support.");
        }

        this.mContext = context;

        mLightSensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
        mLightSensor = mLightSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // The thread must be started before getLooper, which waits until the looper exists; the
        // handler then runs every message on that thread.
        mLightSensorThread.start();
        mLightSensorHandler = new LightSensorHandler(mLightSensorThread.getLooper());

        Log.v("BrightnessControl", "BrightnessControl: init LightSensorManager end " + mId);
    }

    public synchronized void registerObserver(OnBrightnessChangedListener observer) {
        if (mObservers == null) {
            mObservers = new ArrayList<OnBrightnessChangedListener>();
        }

        // A listener already in the list is ignored, so it is notified only once per reading.
        if (mObservers.contains(observer)) {
            return;
        }

        mObservers.add(observer);

        // Only the change from zero to one observer starts sampling; later observers join the
        // cycle already running.
        if (mObservers.size() == 1) {
            start();
        }
    }

    public synchronized void unRegisterObserver(OnBrightnessChangedListener observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
            if (mObservers.isEmpty()) {
                // Setting the list to null lets the next registerObserver create it again and
                // reach the size-1 start path.
                mObservers = null;
                pause();
            }
        }
    }

    private void clearAllMessage() {
        if (mLightSensorHandler != null) {
            mLightSensorHandler.removeMessages(MSG_REPORTED_LIGHTSENSOR_QUANTITY);
            mLightSensorHandler.removeMessages(MSG_REGISTER_LIGHTSENSOR_LISTENER);
            mLightSensorHandler.removeMessages(MSG_UNREGISTER_LIGHTSENSOR_LISTENER);
        }
    }

    /**
     * Cancels any pending cycle and posts an immediate register, which restarts the one-second-on,
     * ten-second period from now.
     */
    public void start() {
        if (mLightSensorHandler != null) {
            clearAllMessage();
            mLightSensorHandler.sendEmptyMessage(MSG_REGISTER_LIGHTSENSOR_LISTENER);
        }
    }

    /**
     * Pending re-register messages are removed first, so the delayed cycle does not turn the
     * sensor back on after this unregister runs.
     */
    public void pause() {
        clearAllMessage();
        if (mLightSensorHandler != null) {
            mLightSensorHandler.sendEmptyMessage(MSG_UNREGISTER_LIGHTSENSOR_LISTENER);
        }
    }

    private void notifyBrightnessChanged(float brightness) {
        List<OnBrightnessChangedListener> observers = null;
        synchronized (this) {
            if (mObservers != null) {
                // A snapshot is copied under the lock and iterated outside it, so a listener may
                // register or unregister from inside its callback without a
                // ConcurrentModificationException.
                observers = new ArrayList<OnBrightnessChangedListener>(mObservers);
            }
        }
        if (observers != null) {
            for (OnBrightnessChangedListener observer : observers) {
                observer.onBrightnessChange(brightness);
            }
        }
    }

    private class MyLightSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT
                    && mLightSensorHandler != null) {
                // The lux reading in event.values[0] is boxed into a Float as the message object;
                // arg1 and arg2 are unused.
                mLightSensorHandler.obtainMessage(MSG_REPORTED_LIGHTSENSOR_QUANTITY,
                        0, 0, event.values[0]).sendToTarget();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private class LightSensorHandler extends Handler {
        LightSensorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UNREGISTER_LIGHTSENSOR_LISTENER: {
                    unregisterLightSensor();
                    break;
                }

                case MSG_REGISTER_LIGHTSENSOR_LISTENER: {
                    registerLightSensor();

                    // For example, a register at t=0 posts an unregister for t=1 s and the next
                    // register for t=10 s, and this repeats until pause clears the queue.
                    if (mLightSensorHandler != null) {
                        mLightSensorHandler.sendEmptyMessageDelayed(MSG_REGISTER_LIGHTSENSOR_LISTENER, 10000);
                    }

                    if (mLightSensorHandler != null) {
                        mLightSensorHandler.sendEmptyMessageDelayed(MSG_UNREGISTER_LIGHTSENSOR_LISTENER, 1000);
                    }
                    break;
                }

                case MSG_REPORTED_LIGHTSENSOR_QUANTITY: {
                    // Skips messages without a Float object; the cast unboxes the Float sent by
                    // the sensor listener.
                    if (msg.obj != null && msg.obj instanceof Float) {
                        float value = (float) msg.obj;

                        notifyBrightnessChanged(value);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void registerLightSensor() {
        if (mLightSensorManager == null) {
            return;
        }

        if (mLightSensorEventListener != null) {
            // Passing the handler makes SensorManager deliver onSensorChanged on the light sensor
            // thread; the boolean result is only logged.
            Log.v("BrightnessControl",
                    "BrightnessControl: is registerLightSensor successful: " +
                            mLightSensorManager.registerListener(
                                    mLightSensorEventListener,
                                    mLightSensor,
                                    SensorManager.SENSOR_DELAY_UI,
                                    mLightSensorHandler
                            ));
        }
    }

    private void unregisterLightSensor() {
        if (mLightSensorManager == null) {
            return;
        }

        if (mLightSensorEventListener != null) {
            mLightSensorManager.unregisterListener(mLightSensorEventListener);
            Log.v("BrightnessControl", "BrightnessControl: unregisterLightSensor");
        }
    }

    /**
     * Unchecked, so callers need not declare it; as a non-static inner class it needs an enclosing
     * instance, which the constructor supplies when it throws.
     */
    public class LightSensorNotSupportException extends RuntimeException {
        private LightSensorNotSupportException(String message) {
            super(message);
        }
    }
}
