/*
 * Handles system, package and camera broadcasts. Boot and updates to this package register the job
 * scheduler and start an uninstall of the azs package when it is installed, while changes to the
 * gallery package only register. Any other action, including the NEW_PICTURE broadcast from
 * PhotoClusterJob, registers only if the scheduled job is not yet running. After that, unless
 * Utils.isVZWSku or isAZSPhotoEventClusterExist stops it, a new camera picture or video sets a
 * 10-second alarm that broadcasts the refresh action within this package.
 */
package com.teltario.photoclusteringservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PhotoClusteringBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created once per process and shared by all receiver instances. Because AlarmManager replaces
     * an alarm set with the same PendingIntent, each new picture pushes the refresh back: pictures
     * at 0 s and 4 s give a single refresh at 14 s.
     */
    private static PendingIntent alarmIntent;

    /**
     * Returns false when the package is not found or the lookup throws any other exception.
     */
    private boolean isPackageInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            info = null;
            Log.w("PhotoClusteringBroadcastReceiver", "NameNotFoundException: " + pkgName);
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        }

        return info != null;
    }

    private void uninstallAzs(Context context) {
        PackageManager pkgMgr = context.getPackageManager();
        if (isPackageInstalled(context, "com.teltario.server.azs")) {
            Log.d("PhotoClusteringBroadcastReceiver", "com.teltario.server.azs installed !!(>= N), starting uninstall");
            Intent serviceIntent = new Intent(context, UnInstallAZSService.class);
            // The uninstall is handed to UnInstallAZSService as queued work rather than done
            // inside the receiver.
            UnInstallAZSService.enqueueUninstall(context, serviceIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        Log.d("PhotoClusteringBroadcastReceiver", "Action: " + intent.getAction());
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Utils.registerJobScheduler(context);
            uninstallAzs(context);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString();
            Log.d("PhotoClusteringBroadcastReceiver", "dataString= " + packageName);
            // Package broadcasts carry their data as a string in the form package:<name>, so only
            // gallery changes re-register.
            if ("package:com.teltario.gallery".equals(packageName)) {
                Utils.registerJobScheduler(context);
            }
        } else {
            if (!Utils.isScheduleJobLaunched(context)) {
                Log.d("PhotoClusteringBroadcastReceiver", "schedule job not launched, start...");
                Utils.registerJobScheduler(context);
            }
        }

        // These early returns only skip the alarm step; the registration above has already run.
        if (Utils.isVZWSku()) {
            Log.d("PhotoClusteringBroadcastReceiver", "skip for VZW sku");
            return;
        }
        if (Utils.isAZSPhotoEventClusterExist(context)) {
            Log.d("PhotoClusteringBroadcastReceiver", "skip because azs exist");
            return;
        }

        if (android.hardware.Camera.ACTION_NEW_PICTURE.equals(intent.getAction()) || android.hardware.Camera.ACTION_NEW_VIDEO.equals(intent.getAction())) {
            if (alarmIntent == null) {
                Intent refreshIntent = new Intent("com.teltario.photoclusteringservice.azs.refresh");
                refreshIntent.setPackage(context.getPackageName());
                alarmIntent = PendingIntent.getBroadcast(context, 1, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long delayMillis = 10 * 1000;
            // RTC alarms do not wake the device, so the refresh may be delivered late while it
            // sleeps.
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, alarmIntent);
            Log.d("PhotoClusteringBroadcastReceiver", "Reset photoclustering broadcast alarm");
        }
    }
}
