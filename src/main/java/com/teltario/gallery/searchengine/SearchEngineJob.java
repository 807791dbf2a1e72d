/*
 * Builds the semantic search index as a background job that runs while the device is charging and
 * idle. scheduleSearchJob registers job 113 once, and onStartJob binds SemanticSearchManager. Once
 * bound, processNewData runs with a done callback that unbinds and runs scene prediction unless
 * the job was stopped. The callback then calls jobFinished and marks the search index clean when
 * all work reported success. onStopJob unbinds, sets the shared cancelled flag that processNewData
 * and the scene predictor both poll, and logs the run time.
 */
package com.teltario.gallery.searchengine;

import semantic.SemanticSearchManager;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.gallery.util.GalleryUtils;
import com.teltario.gallery.util.ScenePredictor;

import com.teltario.gallery.searchengine.SearchIndexState;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class SearchEngineJob extends JobService {
    private static final String TAG = "SearchEngineJob";
    private final SemanticSearchManager semanticSearchManager = SemanticSearchManager.getInstance();
    private long jobStartTime;
    /**
     * Set by onStopJob and read through cancelled::get by the indexing and prediction work, so
     * running work sees a stop; it is never cleared.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public static void scheduleSearchJob(Context context) {
        if (!GalleryUtils.isSemanticSearchSupported(context)) {
            Log.w(TAG, "Skip tryToScheduleJob");
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Schedules only when no job 113 is pending; unlike the location job, there is no network
        // requirement.
        if (jobScheduler.getPendingJob(113) == null) {
            ComponentName componentName = new ComponentName("com.teltario.gallery",
                    SearchEngineJob.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(113, componentName);
            builder.setMinimumLatency(30000);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(true);
            int returnValue = jobScheduler.schedule(builder.build());
            Log.i(TAG, "Register SearchEngineJob scheduler service: " + returnValue);
        } else {
            Log.w(TAG,"Skip register SearchEngineJob scheduler");
        }
    }

    private void handleJobFinished(final JobParameters params, Boolean hasNewDataDone) {
        semanticSearchManager.unbind(this);
        SemanticSearchManager.releaseInstance();
        Log.v(TAG, "jobFinished hasNewDataDone=" + hasNewDataDone);
        if (!cancelled.get()) {
            ScenePredictor.init(getApplication());
            // The non-short-circuit & always runs predict, and the index counts as done only if
            // both steps returned true.
            hasNewDataDone = hasNewDataDone & ScenePredictor.predict(getApplication(), cancelled::get, false, -1L, null);
        } else {
            hasNewDataDone = false;
        }
        jobFinished(params, true);
        // The index is marked clean only after a full, uncancelled success; otherwise it stays
        // dirty for the next run.
        if (hasNewDataDone) {
            SearchIndexState.setDirty(this, false);
        }
    }

    private void bindSemanticSearch(final Consumer<Boolean> doneCallback) {
        Log.v(TAG,"bind done");
        try {
            semanticSearchManager.processNewData(cancelled::get, this, semanticSearchManager::reportProgress,
                    doneCallback, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed remote call still reaches the done callback with false, so the job finishes
            // and the index stays dirty.
            doneCallback.accept(false);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob");
        jobStartTime = System.currentTimeMillis();
        if (GalleryUtils.isSemanticSearchSupported(this)) {
            final Consumer<Boolean> handleJobDone = (hasNewDataDone) -> handleJobFinished(params, hasNewDataDone);
            // Returns bind's result to the system as whether work continues; bindSemanticSearch
            // runs once the bind completes.
            return semanticSearchManager.bind(this, () -> bindSemanticSearch(handleJobDone));
        } else {
            Log.e(TAG, "SemanticSearch NOT supported");
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        semanticSearchManager.unbind(this);
        SemanticSearchManager.releaseInstance();
        cancelled.set(true);
        jobStartTime = System.currentTimeMillis() - jobStartTime;
        Log.v(TAG, "JobTime: " + jobStartTime + " ms");
        // True asks the system to reschedule the stopped job.
        return true;
    }
}
