/*
 * Runs image inference as a scheduled job that starts only while the device is charging and idle,
 * and keeps rescheduling itself until no untracked images remain. register queues the first run if
 * inference is supported and no run is already pending. Each run infers the current untracked
 * images, checks again, and queues another run through scheduleNext when some are still left. The
 * same static JobInfo is used for every schedule call, so all runs share one job ID.
 */
package com.teltario.gallery.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class BackgroundInferenceJob extends InferenceJob {
    private static String tag = "BackgroundInferenceJob";

    /**
     * Built once per process in the static block below and reused by register and scheduleNext.
     */
    private static JobInfo jobInfo;
    static {
        // Runs only while the device is charging and idle.
        final int JOB_ID = 107;
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID,
                new ComponentName("com.teltario.gallery",
                        BackgroundInferenceJob.class.getName()));
        jobInfoBuilder.setRequiresCharging(true);
        jobInfoBuilder.setRequiresDeviceIdle(true);
        jobInfo = jobInfoBuilder.build();
    }

    static String getTag() {
        return tag;
    }

    public static void register(Context context) {
        if (!GalleryUtils.isInferenceSupported(context)) {
            return;
        }
        JobScheduler tm =
                (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Checking for a pending job first keeps a repeated register call from replacing a run
        // that is already queued, since scheduling under an existing ID replaces that job.
        if (tm.getPendingJob(jobInfo.getId()) == null) {
            int ret = tm.schedule(jobInfo);
            Log.i(tag, "Register background inference job scheduler service result: " + ret);
        } else {
            Log.w(tag, "Skip register background inference job scheduler");
        }
    }

    @Override
    protected Runnable inferenceTask() {
        return new Runnable() {
            @Override
            public void run() {
                initInferenceTask();

                List<InferenceMockImage> untrackedImages = inferenceTool.getUntrackedImagesFromSceneTable();
                boolean needReschedule = false;
                if (untrackedImages.size() == 0) {
                    Log.d(tag, "Untracked images count 0, doesn't do anything. Job finished.");
                } else {
                    inferImageAndSaveResult(untrackedImages);
                    // The list is queried again after inference; any image still untracked means
                    // another run is needed.
                    needReschedule = inferenceTool.getUntrackedImagesFromSceneTable().size() > 0;
                    Log.d(tag, "Job done. Need reschedule the job: " + needReschedule);

                    if (needReschedule) {
                        scheduleNext();
                    }
                }
                finishInferenceTask();
            }
        };
    }

    protected void scheduleNext() {
        JobScheduler tm =
                (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
        tm.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(tag, "BackgroundInferenceJob onstart job.");
        return super.onStartJob(params);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        super.onStopJob(params);
        Log.d(tag, "BackgroundInferenceJob onstop job.");
        // Returning false tells JobScheduler not to retry the stopped run, so further runs come
        // only from register or scheduleNext.
        return false;
    }
}
