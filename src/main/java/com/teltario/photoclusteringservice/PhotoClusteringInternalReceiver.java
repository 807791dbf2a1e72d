/*
 * Handles this package's internal actions. Sync-complete sets a 10-second alarm that broadcasts
 * refresh, or pushes an existing one back. Refresh and query.permission queue
 * ImageClusteringService work with label-changed set to false. Before that it registers the job
 * scheduler if needed and returns early for the VZW sku or when azs exists, and the finally block
 * logs how long onReceive took even on those early returns.
 */
package com.teltario.photoclusteringservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class PhotoClusteringInternalReceiver extends BroadcastReceiver {
    /**
     * Built from the same action, package and request code as the one in
     * PhotoClusteringBroadcastReceiver, so both resolve to the same PendingIntent and an alarm set
     * by either replaces the other's.
     */
    private static PendingIntent alarmIntent;

    /**
     * The fixed job id 105 ties all queued work to ImageClusteringService; JobIntentService
     * expects one id per service class.
     */
    public static void enqueueSceneDone(Context context, boolean isLabelChanged) {
        Log.d("PhotoClusteringInternalReceiver", "enqueueWorkSceneDone isLabelChanged=" + isLabelChanged);
        Intent intent = new Intent(context, ImageClusteringService.class);
        intent.putExtra("label-changed", isLabelChanged);
        JobIntentService.enqueueWork(context, ImageClusteringService.class, 105, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Log.d("PhotoClusteringInternalReceiver", "onReceive: " + action);
        long s = System.currentTimeMillis();
        try {
            if (!Utils.isScheduleJobLaunched(context)) {
                Log.d("PhotoClusteringInternalReceiver", "schedule job not launched, start...");
                Utils.registerJobScheduler(context);
            }

            if (Utils.isVZWSku()) {
                Log.d("PhotoClusteringInternalReceiver", "skip for VZW sku");
                return;
            }
            if (Utils.isAZSPhotoEventClusterExist(context)) {
                Log.d("PhotoClusteringInternalReceiver", "skip because azs exist");
                return;
            }

            if ("com.teltario.photoclusteringservice.azs.synccomplete".equals(intent.getAction())) {
                if (alarmIntent == null) {
                    Intent refreshIntent = new Intent("com.teltario.photoclusteringservice.azs.refresh");
                    refreshIntent.setPackage(context.getPackageName());
                    alarmIntent = PendingIntent.getBroadcast(context, 1, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long delayMillis = 10 * 1000;
                alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, alarmIntent);
                Log.d("PhotoClusteringInternalReceiver", "Reset photoclustering broadcast alarm: action=" + intent.getAction());
            } else if ("com.teltario.photoclusteringservice.azs.refresh".equals(intent.getAction()) || "com.teltario.photoclusteringservice.azs.query.permission".equals(intent.getAction())) {
                // Both actions lead to the same clustering work and never mark labels as changed.
                enqueueSceneDone(context, false);
            }
        } finally {
            long e = System.currentTimeMillis();
            Log.d("PhotoClusteringInternalReceiver", "onReceive " + action + " takes " + (e - s) + " ms");
        }
    }
}
