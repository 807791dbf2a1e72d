/*
 * Reads the display's HDR-mode sysfs file, watches it for writes, and raises screen brightness
 * while HDR content plays. enableHdrBrightness either asks a custom brightness helper, but only
 * when auto brightness is on, or installs a SystemBrightnessObserver that scales the system
 * brightness into the window's brightness. Only one observer is tracked, through a static weak
 * reference. It is stopped before a new one starts and in disableHdrBrightness, which then
 * restarts the given auto-brightness control. isDisplayPlayingHDR reads the file's comma-separated
 * value for the current display.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.gallery.common.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class HdrUtils {
    private static final String TAG = HdrUtils.class.getSimpleName();

    /**
     * Devices on SDK 28 and above read the DRM path, and older ones read the framebuffer path.
     */
    private static final String HDR_FILE_PATH =
            Build.VERSION.SDK_INT >= 28 ? "/sys/class/drm/hdr_mode" : "/sys/class/graphics/fb0/hdr_mode";

    /**
     * Held weakly, so once the observer has been collected getSystemBrightnessObserver returns
     * null and the stop calls are skipped.
     */
    private static WeakReference<SystemBrightnessObserver> sSystemBrightnessObserver = null;

    private static SystemBrightnessObserver getSystemBrightnessObserver() {
        if (sSystemBrightnessObserver == null) {
            return null;
        }
        return sSystemBrightnessObserver.get();
    }

    /**
     * Returns "" when the device lacks HDR brightness support. Lines are joined with no separator,
     * and after a read error the text read so far is returned, possibly "".
     */
    public static String readHdrFile() {
        String line;
        String hdrFileValue = "";
        if (!EPhotoUtils.isSupportHdrBrightness()) {
            Log.d(TAG, "device not support read hdr file");
            return hdrFileValue;
        }
        StringBuilder strBuffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(HDR_FILE_PATH));
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
            }
        } catch (Exception ex) {
            Log.e(TAG, "read hdr file error:" + ex.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "close inputSream Exception:" + ex.toString());
                }
            }
        }
        hdrFileValue = strBuffer.toString();
        return hdrFileValue;
    }

    public static void enableHdrBrightness(final Activity activity) {
        if (CustomBrightnessHelper.isSupport(activity)) {
            boolean isAutoBrightnessEnable = AutoBrightnessControl.isAutoBrightnessEnable(activity);
            if (isAutoBrightnessEnable) {
                Log.i(TAG, "enableHdrBrightness: customBrightness");
                CustomBrightnessHelper.BroadcastBrightnessMethod customBrightnessHelper = new CustomBrightnessHelper.BroadcastBrightnessMethod();
                customBrightnessHelper.enableBrightness(activity, 2.5f, 35);
            }
        } else {
            Log.i(TAG, "enableHdrBrightness: activityBrightness (follow system brightness)");

            SystemBrightnessObserver ssbo = getSystemBrightnessObserver();
            if (ssbo != null) {
                ssbo.stop();
            }
            boolean isAutoMode = BrightnessControl.isSystemAutoBrightnessMode(activity);
            // The scale factor is 2.0 in auto mode and 2.5 in manual mode, with a floor of 35/255,
            // about 0.137, of full window brightness.
            ssbo = new SystemBrightnessObserver(activity,isAutoMode ? 2.0f : 2.5f, 35.0f/255.0f);
            sSystemBrightnessObserver = new WeakReference<>(ssbo);
            ssbo.start();
        }
    }

    public static class SystemBrightnessObserver extends ContentObserver {
        private final WeakReference<Activity> mRefActivity;
        private final float mFactor;
        private final float mMinActivityBrightness;

        public SystemBrightnessObserver(Activity act, float factor, float minBrightness) {
            // With a null handler, onChange arrives off the UI thread, which is why the window
            // update is posted with runOnUiThread.
            super(null);
            mRefActivity = new WeakReference<>(act);
            mFactor = factor;
            mMinActivityBrightness = minBrightness;
        }

        @Override
        public void onChange(boolean selfChange) {
            final Activity activity = mRefActivity.get();
            if (activity == null) {
                return;
            }

            final int brightness = BrightnessControl.getSystemBrightness(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only used in the log. The system value is assumed to be on a 0–255 scale.
                    float normalizedBrightness = brightness / 255.0f;
                    // With factor 2.5: a system brightness of 60 gives about 0.588, 10 gives
                    // 0.098, which is raised to the 0.137 floor, and 150 gives 1.47, which is
                    // capped at 1.0.
                    AutoBrightnessControl.ActivityBrightnessPolicy.
                                setActivityBrightness(activity,
                                        Utils.clamp(mFactor * brightness / 255.0f,
                                                    mMinActivityBrightness,
                                                    1.0f));
                    float currActivityBrightness = BrightnessControl.getActivityBrightness(activity);
                    Log.d(TAG, "onChange for Settings.System.SCREEN_BRIGHTNESS: autoMode:" +
                            BrightnessControl.isSystemAutoBrightnessMode(activity) +
                            ", system:" + brightness + "(" + normalizedBrightness + ")" +
                            ", activity:" + 255 * currActivityBrightness + "(" + currActivityBrightness + ")");
                }
            });
        }

        public void start() {
            Activity activity = mRefActivity.get();
            if (activity == null) {
                return ;
            }
            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            // Applies the current brightness once before registering, so the window is raised
            // right away instead of waiting for the next settings change.
            onChange(false);
            activity.getContentResolver().registerContentObserver(uri, false, this);
        }

        public void stop() {
            Activity activity = mRefActivity.get();
            if (activity == null) {
                return ;
            }
            activity.getContentResolver().unregisterContentObserver(this);
        }
    }

    public static void disableHdrBrightness(final Activity activity,
            final AutoBrightnessControl autoBrightnessControl) {

        SystemBrightnessObserver ssbo = getSystemBrightnessObserver();
        if (ssbo != null) {
            ssbo.stop();
        }
        if (autoBrightnessControl != null && activity != null) {
            Log.i(TAG, "disableHdrBrightness");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    autoBrightnessControl.startNow(activity);
                }
            });
        }
    }

    public static boolean isDisplayPlayingHDR(Context context, String isHdrModeString) {
        int id = getDisplayId(context);
        Log.i(TAG, "device id:" + id);
        if (id == -1) {
            return false;
        }
        // Any display other than the default one reads the second field: for "0,1", display 0
        // gives false and display 2 gives true.
        if (id > 0) {
            id = 1;
        }
        String[] hdrModeArray = isHdrModeString.split(",");
        // A field counts only if it is exactly "1", and a missing field gives false.
        if (id < hdrModeArray.length && hdrModeArray[id].equals("1")) {
            return true ;
        } else {
            return false ;
        }
    }

    private static int getDisplayId(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            return wm.getDefaultDisplay().getDisplayId();
        }
        return -1;
    }

    public static class HdrFileObserver extends FileObserver {
        private WeakReference<OnHdrFileChangeListener> mOnHdrFileChangeListenerWeakReference;

        public HdrFileObserver(OnHdrFileChangeListener onHdrFileChangeListener) {
            // Fires only when a writer closes the file, so a partly written value is not read.
            super(HDR_FILE_PATH, FileObserver.CLOSE_WRITE);
            mOnHdrFileChangeListenerWeakReference = new WeakReference<OnHdrFileChangeListener>(onHdrFileChangeListener);
        }

        @Override
        public void startWatching() {
            super.startWatching();

            // Delivers the current value once without waiting for the next write, and reads the
            // file on a separate thread so the caller is not blocked. Like the FileObserver
            // callbacks, the listener is therefore not called on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onEvent(-1, HDR_FILE_PATH);
                }
            }).start();
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
            // Clearing the reference means events arriving after stopping only log, even if
            // watching is restarted.
            mOnHdrFileChangeListenerWeakReference.clear();
        }

        @Override
        public void onEvent(int event, String path) {
            // If the HDR file is changed, read it and pass the result to the listener.
            String hdrFileValue = readHdrFile();

            Log.i(TAG,"hdrFileValue:" + hdrFileValue);
            if (mOnHdrFileChangeListenerWeakReference.get() != null) {
                mOnHdrFileChangeListenerWeakReference.get().onHdrFileChanged(hdrFileValue);
            } else {
                Log.i(TAG,"OnHdrFileChangeListener null");
            }
        }
    }

    public interface OnHdrFileChangeListener {
        void onHdrFileChanged(String value);
    }
}
