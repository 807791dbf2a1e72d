package com.teltario.gallery.cluster;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * Job 101, run while the device charges and idles: hands the face clustering to ClusterHandler
 * as a charging trigger (2).
 */
public class ChargingClusterJob extends JobService {
    private static final String TAG = ChargingClusterJob.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob, new pictures: " + NewPictureClusterJob.getCount());
        new ClusterHandler(getApplicationContext())
                .obtainMessage(0, 2, NewPictureClusterJob.getCount()).sendToTarget();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ClusterService.sendCancelBroadcast(getApplicationContext(), 2);
        return false;
    }
}
