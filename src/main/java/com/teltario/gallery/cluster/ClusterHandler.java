/*
 * Decides whether a message should start the background clustering service. It does nothing unless
 * the people album setting is on. When ClusterService is not already running and arg1 is 1 or 2,
 * it starts the service with arg1 as the "triggered" extra, then resets the new-picture job
 * counter and the static event counter. Any other arg1, or a service that is already running,
 * changes nothing.
 */
package com.teltario.gallery.cluster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.gallery.settings.SettingUtils;

public class ClusterHandler extends Handler {
    private static final String TAG = ClusterHandler.class.getSimpleName();

    /**
     * Static, so every handler instance shares it. This file only writes it, setting it to zero
     * after it starts the service.
     */
    private static int sNewPictureEventCount;
    private Context mContext = null;

    public ClusterHandler(Context context) {
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!SettingUtils.isEnabledSystemAlbum(mContext, "key_people_album")) {
            Log.w(TAG, "People album is disabled");
            return;
        }

        Log.d(TAG, "handleMessage: type = " + ClusterService.typeName(msg.arg1) + ", incoming = " + msg.arg2);

        Intent intent = new Intent(mContext, ClusterService.class);
        // Checked before the switch, so a second trigger while clustering runs neither restarts
        // the service nor clears the counters.
        if (!isServiceRunning()) {
            switch (msg.arg1) {
                case 1:
                case 2:
                    intent.putExtra("triggered", msg.arg1);
                    // From Android O, an app in the background has to use startForegroundService,
                    // and the started service is then expected to call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mContext.startForegroundService(intent);
                    } else {
                        mContext.startService(intent);
                    }

                    NewPictureClusterJob.resetCount();
                    sNewPictureEventCount = 0;
                    break;
                default:
                    break;
            }
        }
        super.handleMessage(msg);
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list of running services, and the match compares
        // class names only.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ClusterService.class.getName().equals(serviceInfo.service.getClassName())) {
                Log.w(TAG, "ClusterService is already running");
                return true;
            }
        }
        return false;
    }
}
