/*
 * Extends JobLimiter with a second waiting list that is drained before the base queue. Jobs
 * submitted with priority 0 go to that list, and any other priority uses the base class's submit
 * unchanged.
 */
package com.teltario.gallery.util;

import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.common.Utils;

import java.util.LinkedList;

// The PriorityJobLimiter maintain the priority of the jobs. The jobs
// submitted with higher priority will be performed earlier.
public class PriorityJobLimiter extends JobLimiter {

    /**
     * Jobs submitted with priority 0, served in arrival order ahead of all jobs waiting in the
     * base class.
     */
    final LinkedList<JobWrapper<?>> mHighPriorityJobs =
            new LinkedList<JobWrapper<?>>();

    public PriorityJobLimiter(ThreadPool executor, int jobLimit) {
        super(executor, jobLimit);
    }

    public synchronized <T> Future<T> submit(ThreadPool.Job<T> job, FutureListener<T> listener, int priority) {
        if (priority != 0) return super.submit(job, listener);

        Utils.checkNotNull(job);
        JobWrapper<T> wrapper = new JobWrapper<T>(job, listener);
        // The wrapper is queued and then handed to submitTasksIfAllowed, so it runs at once only
        // if the job limit leaves room.
        mHighPriorityJobs.add(wrapper);
        submitTasksIfAllowed();
        return wrapper;
    }

    @Override
    JobWrapper<?> popFirstJob() {
        if (mHighPriorityJobs.isEmpty()) {
            return super.popFirstJob();
        } else {
            return mHighPriorityJobs.removeFirst();
        }
    }

    @Override
    public synchronized boolean hasWaitingJob() {
        // A job may be waiting in either list, so both are checked.
        return !mHighPriorityJobs.isEmpty() || super.hasWaitingJob();
    }
}
