/*
 * Base JobService that runs scene inference on its own thread. onStartJob stores the params and
 * start time, then starts the subclass's Runnable. That Runnable must call initInferenceTask
 * before inferImageAndSaveResult and finishInferenceTask last, because both use inferenceTool. The
 * worker stops early when a foreground run is active or the system has stopped the job.
 */
package com.teltario.gallery.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class InferenceJob extends JobService {
    private static String TAG = InferenceJob.class.getSimpleName();

    // region Fields
    protected volatile boolean isInterrupted = false;
    /**
     * Needed by jobFinished in finishInferenceTask.
     */
    protected JobParameters params;
    protected long jobStartTime = -1;
    protected InferenceTool inferenceTool = null;
    // endregion

    // region define JobService interface
    @Override
    public boolean onStopJob(JobParameters params) {
        // Read by the worker thread before each image, so that thread stops at the next image
        // rather than mid-image. Returning false asks for no reschedule.
        isInterrupted = true;
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        jobStartTime = System.currentTimeMillis();
        new Thread(inferenceTask()).start();
        // Returning true keeps the job alive until jobFinished is called from the worker.
        return true;
    }
    // endregion

    protected abstract Runnable inferenceTask();



    /**
     * The foreground check comes first, so a foreground run always takes priority over this job.
     */
    protected boolean isNeedToBreakInferencing(InferenceMockImage mockImage) {
        // 1. Thread for foreground inference so we will not consume more CPU resource.
        if (InferenceTool.isForegroundInferencing.get()) {
            Log.d(TAG, "Foreground inferencing. Stop current work.");
            return true;
        } else

            // 2. System                feel the resource is high consuming and kill JobService.
            if (isInterrupted) {
                Log.d(TAG, "Job service is killed by system. Stop current work.");
                return true;
            }
        return false;
    }



    protected void initInferenceTask() {
        inferenceTool = new InferenceTool(this.getApplication());
    }

    protected void finishInferenceTask() {
        inferenceTool.close();
        // Passing false tells the system not to reschedule this job.
        jobFinished(params, false);
    }

    /**
     * Results are written every SCENE_INSERT_BATCH_SIZE images, e.g. 23 images give writes of 10,
     * 10 and 3. After a break, the images already inferred are still flushed.
     */
    protected void inferImageAndSaveResult(List<InferenceMockImage> mockImages) {
        List<InferenceMockImage> buffer = new ArrayList<>();
        for (InferenceMockImage mockImage : mockImages) {
            if (this.isNeedToBreakInferencing(mockImage)) break;
            inferenceTool.getInferencedImageUsingDetectService(mockImage);
            buffer.add(mockImage);
            if (buffer.size() >= InferenceTool.SCENE_INSERT_BATCH_SIZE) {
                inferenceTool.updateSceneTableInfo(buffer);
                buffer.clear();
            }
        }
        if (buffer.size() > 0) {
            inferenceTool.updateSceneTableInfo(buffer);
        }
    }
}
