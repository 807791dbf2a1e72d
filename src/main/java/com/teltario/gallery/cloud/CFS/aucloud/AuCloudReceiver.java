package com.teltario.gallery.cloud.CFS.aucloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.WebServiceStub;

/**
 * Enabled by EPhotoUtils.init where au Cloud is supported. After a reboot it sets the daily
 * alarm again; on the alarm ("intent_action_sync_aucloud") it runs the au Cloud auto sync.
 */
public class AuCloudReceiver extends BroadcastReceiver {
    private static final String TAG = "AuCloudReceiver";

    public static boolean isSupportAuCloud(int webSrc, Context context) {
        return WebServiceStub.isSourceSupport(webSrc, context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AuCloudAutoSync.setRepeatAlerm(context);
        } else if ("intent_action_sync_aucloud".equals(action)) {
            new AuCloudAutoSync((EPhotoApp) context.getApplicationContext()).doSync();
        }
    }
}
