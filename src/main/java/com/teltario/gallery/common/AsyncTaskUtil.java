package com.teltario.gallery.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the thread-pool executor instead of the serial one.
 */
public class AsyncTaskUtil {
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeInParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
