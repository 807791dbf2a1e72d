/*
 * Static helpers for the clustering service. They check through PackageManager for installed
 * packages and providers, read and write flags in shared preferences, validate weather JSON and
 * schedule background jobs. registerJobScheduler ties the job helpers together: it may schedule
 * the charging job and the new-picture job, always schedules the photo cluster job, and then
 * records in preferences that scheduling ran, which isScheduleJobLaunched later reports.
 */
package com.teltario.photoclusteringservice;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.teltario.gallery.cluster.ClusterUtils;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    private static String TAG = "Utils";

    // pref
    private static String PREF_NAME = "pref";
    private static String PREF_NEVER_ASK_AGAIN = "pref.never.ask.again";

    // cn locale devices
    private static final String[] sSupportSmartGalleryCnDevices =
            {"ASUS_X018", "ASUS_X018_1", "ASUS_X018_2", "ASUS_X018_3", "ASUS_X018_4"};

    public static boolean isVZWSku() {
        return EPhotoUtils.isVZWSku();
    }

    /**
     * Tries the provider in the first package, then in the second, and only when both are missing
     * falls back to isWhatsNextSupport.
     */
    public static boolean isAZSPhotoEventClusterExist(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getProviderInfo(new ComponentName("com.teltario.server.azs",
                    PhotoEventContentProvider.class.getName()), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                pm.getProviderInfo(new ComponentName("com.teltario.photoclusteringservice",
                        PhotoEventContentProvider.class.getName()), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e1) {
                if (isWhatsNextSupport(context)) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private static boolean isWhatsNextSupport(Context context) {
        boolean ret = false;
        boolean packageExists = false;
        boolean providerExists = false;
        // This default is never compared, because a missing package keeps packageExists false and
        // skips the version check.
        int versionCode = 200000001;

        PackageManager pm = context.getPackageManager();
        try {
            versionCode = pm.getPackageInfo("com.teltario.sitd.whatsnext", 0).versionCode;
            packageExists = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageExists) {
            try {
                pm.getProviderInfo(new ComponentName("com.teltario.sitd.whatsnext",
                        "com.teltario.photoclusteringservice.PhotoEventContentProvider"), PackageManager.GET_META_DATA);
                providerExists = true;
            } catch (PackageManager.NameNotFoundException e) {
                providerExists = false;
            }
            // True only when the package and its provider both exist and the version is below
            // 200000000. For example, 199999999 passes and 200000001 does not.
            if (providerExists && versionCode < 200000000) {
                ret = true;
            }
        }

        // From N onward the result is forced to false, whatever the checks above found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "isWhatsNextSupport PhotoCluster was called above N");
            ret = false;
        }

        Log.d(TAG, "isWhatsNextSupport PhotoCluster ret: " + ret + " (" + packageExists + ", " + versionCode + ", " + providerExists + ")");
        return ret;
    }

    public static boolean setPermissionPref(Context context, boolean bNeverAskAgain) {

        Log.d(TAG, "setPermissionPref, bNeverAskAgain = " + bNeverAskAgain);

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean(PREF_NEVER_ASK_AGAIN, bNeverAskAgain);
        // Returns commit's result, so false means the flag was not written.
        return ed.commit();
    }

    public static boolean checkWeather(JSONObject jobj) {
        String adminarea = jobj.optString("adminArea");
        String country = jobj.optString("country");
        String cityname = jobj.optString("cityname");
        String weathertext = jobj.optString("weathertext");
        // matches needs the whole string to match, so these patterns act as exact comparisons
        // after lowercasing. "NULL" is rejected, and so is a missing key, because optString
        // returns "" for it.
        if (adminarea.toLowerCase().matches("null")
                || adminarea.toLowerCase().matches("")
                || country.toLowerCase().matches("null")
                || country.toLowerCase().matches("")
                || cityname.toLowerCase().matches("null")
                || cityname.toLowerCase().matches("")
                || weathertext.toLowerCase().matches("null")
                || weathertext.toLowerCase().matches("")) {
            return false;
        }
        return true;

    }

    /**
     * Weather is kept with today's events while the weather app's provider is there.
     */
    public static boolean isWeatherEnabled(Context context) {
        // True while any app publishes a provider under that authority.
        return context.getPackageManager().resolveContentProvider("com.teltario.weathertime.provider", 0) != null;
    }

    public static void closeSilently(Closeable c) {
        // Null is accepted and ignored; a failing close is logged and not rethrown.
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.w(TAG, "close fail", e);
        }
    }

    public static boolean isScheduleJobLaunched(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "cluster_job", Context.MODE_PRIVATE);
        // Defaults to false until setScheduleJobLaunched has run in this app's preferences.
        boolean hasBeenLaunch = sharedPreferences.getBoolean("hasBeenLaunched", false);
        Log.d(TAG,"scheduleJob has been launched: "+hasBeenLaunch);
        return hasBeenLaunch;
    }

    public static void setScheduleJobLaunched(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "cluster_job", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean("hasBeenLaunched", true);
        // commit writes synchronously, so the flag is on disk before registerJobScheduler returns.
        ed.commit();
    }

    public static void registerJobScheduler(Context context) {
        // schedule the charging job, and the new-picture job that counts for it, when the people album is enabled
        if (EPhotoUtils.isSupportSmartGallery() && SettingUtils.isEnabledSystemAlbum(context, "key_people_album")) {
            scheduleChargingJob(context);
            ClusterUtils.scheduleNewPictureJob(context);
        }
        // setScheduleJobLaunched runs afterwards, so an exception thrown above leaves the flag
        // unset.
        PhotoClusterJob.scheduleJob(context);
        setScheduleJobLaunched(context);
    }

    /**
     * getPendingJob exists from API 24, and the branch below keeps older devices on
     * getAllPendingJobs.
     */
    @TargetApi(24)
    public static int scheduleChargingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pendingJob = jobScheduler.getPendingJob(101);
        } else {
            for (JobInfo job : jobScheduler.getAllPendingJobs()) {
                if (job.getId() == 101) {
                    pendingJob = job;
                }
            }
        }
        int ret = 0;
        // With job 101 already pending, nothing is scheduled and 0 is returned, so repeated calls
        // do not replace the pending job.
        if (pendingJob == null) {
            try {
                JobInfo.Builder builder = new JobInfo.Builder(101,
                        new ComponentName("com.teltario.gallery", "com.teltario.gallery.cluster.ChargingClusterJob"));
                // The job waits at least 30 seconds and then runs only while charging and idle.
                builder.setMinimumLatency(30000L); /*millseconds*/
                builder.setRequiresCharging(true);
                builder.setRequiresDeviceIdle(true);
                // Returns JobScheduler's result code; when an exception is caught below, ret stays
                // 0.
                ret = jobScheduler.schedule(builder.build());
                Log.i(TAG, "register job scheduler service result: " + ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "skip register charging job scheduler");
        }
        return ret;
    }
}
