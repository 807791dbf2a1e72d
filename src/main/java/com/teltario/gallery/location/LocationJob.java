/*
 * Runs location tagging for the location album as a background job that the system starts only
 * while the device is charging, idle and on an unmetered network. scheduleLocationJob registers
 * job 112 once. When the system starts it, onStartJob hands the tagging to the app's location
 * thread pool and returns at once, and the task reports completion itself through jobFinished.
 * onStopJob cancels that pending task and logs how long the job ran, sharing the
 * pendingLocationTask and jobStartTime fields with onStartJob.
 */
package com.teltario.gallery.location;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.LocationConfig;
import com.teltario.gallery.util.GalleryUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.microfilm.util.Future;

public class LocationJob extends JobService {
    private static final String TAG = "LocationJob";

    private Future<Integer> pendingLocationTask;
    private long jobStartTime;

    public static void scheduleLocationJob(Context context) {
        if (!GalleryUtils.isLocationAlbumEnabled(context)) return;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Schedules only when no job with id 112 is pending, so repeated calls do not replace a
        // job that is already queued.
        if (jobScheduler.getPendingJob(112) == null) {
            ComponentName componentName = new ComponentName("com.teltario.gallery",
                    LocationJob.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(112, componentName);
            builder.setMinimumLatency(30000);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            int scheduleResult = jobScheduler.schedule(builder.build());
            Log.i(TAG, "Register LocationJob scheduler service for location album result: " + scheduleResult);
        } else {
            Log.w(TAG,"Skip register LocationJob scheduler");
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob");
        if (!GalleryUtils.isLocationAlbumEnabled(this)) return false;
        jobStartTime = System.currentTimeMillis();
        if (getApplication() instanceof EPhotoApp) {
            EPhotoApp app = ((EPhotoApp) getApplication());
                pendingLocationTask = app.getLocationThreadPool().submit(
                        cancel -> runLocationTask(app, params, cancel), null);
                // Returning true tells the system the work goes on in the pool, so runLocationTask
                // must call jobFinished later, which it does in its finally block.
                return true;

        }
        // Reached when the application is not an EPhotoApp; nothing was started, so false ends the
        // job at once.
        return false;
    }

    private Integer runLocationTask(final EPhotoApp app,
                                    final JobParameters params, final ThreadPool.JobContext cancel) {
        try {
            return LocationTagger.tagLocations(app, cancel, null, true, 30000L, null, false, TAG,
                    LocationConfig.JOB_SOURCE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.v(TAG, "jobFinished");
            jobFinished(params, true);
        }

        // Reached only when tagLocations threw; 2 is then the task's result.
        return 2;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        if (pendingLocationTask != null) {
            pendingLocationTask.cancel();
            pendingLocationTask = null;
        }
        // The field is reused: from here it holds elapsed milliseconds rather than a start time,
        // e.g. started at 1000 and stopped at 4500 gives 3500.
        jobStartTime = System.currentTimeMillis() - jobStartTime;
        Log.v(TAG, "JobTime: " + jobStartTime + " ms");
        return true;
    }
}
