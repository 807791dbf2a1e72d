/*
 * Runs image inference shortly after the external image store changes, working on the newest
 * photos first within tight limits. A content-trigger JobInfo fires the job, and the run sorts
 * untracked images by date taken, newest first, before inferring them. isNeedToBreakInferencing
 * reports a stop on old photos or a long run. Images still untracked afterwards are handed to
 * BackgroundInferenceJob, which waits for charging and idle. finishInferenceTask reschedules this
 * job at the end of the run, so it keeps watching for new pictures.
 */
package com.teltario.gallery.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewPictureInferenceJob extends InferenceJob {
    private static final String tag = "NewPictureInferenceJob";
    /**
     * Longest span a run may work: two minutes, measured from jobStartTime.
     */
    private final long timeLimitMs = 2 * 60 * 1000;
    /**
     * Only photos taken up to one minute before the run started are handled here.
     */
    private final long photoDurationMs = 1 * 60 * 1000;

    private static JobInfo jobInfo;
    static {
        // Triggered by changes to external images.
        final int JOB_ID = 108;
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID,
                new ComponentName("com.teltario.gallery",
                        NewPictureInferenceJob.class.getName()));
        jobInfoBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        jobInfoBuilder.setTriggerContentUpdateDelay(5000); // wait 5 seconds for queuing new pictures.
        jobInfo = jobInfoBuilder.build();
    }

    static String getTag() {
        return tag;
    }

    /** The content trigger's first schedule (each run schedules the next), where inference runs. */
    public static void register(android.content.Context context) {
        if (GalleryUtils.isInferenceSupported(context)) {
            ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
        }
    }

    @Override
    protected void finishInferenceTask() {
        // A content-triggered job fires only once per schedule, so it is queued again before the
        // base class finishes the task.
        scheduleNext();
        super.finishInferenceTask();
    }

    @Override
    protected Runnable inferenceTask() {
        return new Runnable() {
            @Override
            public void run() {
                initInferenceTask();

                List<InferenceMockImage> untrackedImages = inferenceTool.getUntrackedImagesFromSceneTable();
                if (untrackedImages.size() == 0) {
                    Log.d(tag, "Untracked images count 0, doesn't do anything. Job finished.");
                } else {
                    // run inference from recent taken photos
                    Collections.sort(untrackedImages, new Comparator<InferenceMockImage>() {
                        @Override
                        public int compare(InferenceMockImage image1, InferenceMockImage image2) {
                            // The sign of the long difference is returned instead of casting it to
                            // int, which could overflow. For dateTaken 100 and 200 the difference
                            // is 100, so 1 is returned and the older image sorts after the newer
                            // one.
                            long diff = image2.dateTaken - image1.dateTaken;
                            if (diff > 0) {
                                return 1;
                            } else if (diff < 0) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    inferImageAndSaveResult(untrackedImages);

                    if (inferenceTool.getUntrackedImagesFromSceneTable().size() > 0) {
                        Log.d(tag, "Job not done, scheduling BackgroundInferenceJob.");
                        // register does nothing if a background run is already pending.
                        BackgroundInferenceJob.register(getApplicationContext());
                    } else {
                        Log.d(tag, "Job done and no need to schedule BackgroundInferenceJob.");
                    }
                }
                finishInferenceTask();
            }
        };
    }

    @Override
    protected boolean isNeedToBreakInferencing(final InferenceMockImage image) {
        // With jobStartTime at 1000000, an image taken at 930000 is older than 940000 and stops
        // the run. Since the list is sorted newest first, every later image is at least as old.
        if (image.dateTaken < jobStartTime - photoDurationMs) {
            Log.d(tag, "Next image exceed the duration of taking photo. " +
                    "Stop current work."); // 60 sec
            return true;
        }
        // Checked after the age test, so a run stops after two minutes even while recent photos
        // remain.
        if (System.currentTimeMillis() - jobStartTime > timeLimitMs) {
            Log.d(tag, "Exceed time limit. Stop current work.");
            return true;
        }
        return super.isNeedToBreakInferencing(image);
    }

    protected void scheduleNext() {
        JobScheduler tm =
                (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
        tm.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(tag, "NewPictureInferenceJob onstart job.");
        return super.onStartJob(params);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.d(tag, "NewPictureInferenceJob onstop job.");
        super.onStopJob(params);
        return false;
    }
}
