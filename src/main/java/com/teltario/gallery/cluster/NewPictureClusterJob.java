/*
 * Adds up the pictures that each content-triggered run reports in a process-wide static counter,
 * which ChargingClusterJob reads as its pending count. Each run schedules itself again for the
 * next batch and arms the charging job, so several batches can pile up in the counter before
 * clustering happens.
 */
package com.teltario.gallery.cluster;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * Job 102, triggered by new images: counts them, schedules itself again for the next ones and
 * arms the charging job that clusters them.
 */
public class NewPictureClusterJob extends JobService {
    private static final String TAG = NewPictureClusterJob.class.getSimpleName();

    /**
     * Shared by both jobs through the synchronized accessors; being static, it lives only as long
     * as the process.
     */
    private static int sCount;

    public static synchronized void resetCount() {
        sCount = 0;
    }

    public static synchronized int getCount() {
        return sCount;
    }

    private static synchronized void addCount(int count) {
        sCount += count;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // When the platform gives no URI list, the batch counts as one picture, so a run always
        // adds at least one.
        int count = params.getTriggeredContentUris() == null ? 1 : params.getTriggeredContentUris().length;
        addCount(count);
        Log.i(TAG, "new pictures: " + count + ", pending: " + getCount());
        ClusterUtils.scheduleNewPictureJob(getApplicationContext());
        ClusterUtils.scheduleChargingJob(getApplicationContext(), false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
