/*
 * Lets an activity show over the lock screen when it is launched with the secure_mode extra, and
 * finishes the activity as soon as the screen turns off or the user unlocks. The constructor
 * registers the receiver only in secure mode, and release must be called to unregister it, guarded
 * by the same flag.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Window;

public class LockscreenModeControl {
    private static final String TAG = LockscreenModeControl.class.getSimpleName();
    private boolean mIsLockscreenMode = false;
    private Activity mActivity = null;

    public LockscreenModeControl(Activity activity, Intent intent) {
        mActivity = activity;

        Window window = activity.getWindow();
        boolean secureMode = intent.getBooleanExtra("secure_mode", false);
        Log.d(TAG, "launch in secure_mode=" + secureMode);
        if (secureMode) {
            EPhotoUtils.setShowWhenLocked(window);
            // One receiver is registered twice, for screen-off and user-present; the single
            // unregisterReceiver in release removes both registrations.
            activity.registerReceiver(mShutdownReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            activity.registerReceiver(mShutdownReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT));
            mIsLockscreenMode = true;
        } else {
            mIsLockscreenMode = false;
        }
    }

    private final BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive intent=" + intent.getAction());
            if (mActivity != null) mActivity.finish();
        }
    };

    public void release() {
        if (mIsLockscreenMode) {
            mActivity.unregisterReceiver(mShutdownReceiver);
        }
    }

    public boolean isIsLockscreenMode() {
        return mIsLockscreenMode;
    }
}
