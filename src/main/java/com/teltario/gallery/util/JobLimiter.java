/*
 * Throttles jobs handed to a ThreadPool. submit wraps each job in a JobWrapper, queues it, and
 * starts queued wrappers while a free slot remains; the wrapper itself is the future the caller
 * gets back. The limiter listens to every pool future it starts, so each finished job frees its
 * slot in onFutureDone, which then starts the next waiting job. All queue and slot changes happen
 * under the limiter's lock.
 */
package com.teltario.gallery.util;

import com.teltario.gallery.common.Utils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.LinkedList;

/**
 * Runs the submitted jobs on a thread pool, at most jobLimit of them at a time; the others wait
 * in the order they came (PriorityJobLimiter puts its urgent jobs first).
 */
public class JobLimiter implements FutureListener {
    private static final String TAG = "JobLimiter";

    private final LinkedList<JobWrapper<?>> mJobs = new LinkedList<JobWrapper<?>>();
    private final ThreadPool mPool;
    /**
     * Free slots left, not the configured limit. It drops by one per job started and rises by one
     * per job finished. With a limit of 2 and three submits, the third waits until one finishes
     * and raises it back to 1.
     */
    private int mLimit;

    public JobLimiter(ThreadPool pool, int jobLimit) {
        mPool = pool;
        mLimit = jobLimit;
    }

    public synchronized <T> Future<T> submit(ThreadPool.Job<T> job, FutureListener<T> listener) {
        Utils.checkNotNull(job);
        JobWrapper<T> wrapper = new JobWrapper<T>(job, listener);
        mJobs.addLast(wrapper);
        submitTasksIfAllowed();
        return wrapper;
    }

    public synchronized boolean hasWaitingJob() {
        return !mJobs.isEmpty();
    }

    /**
     * Not synchronized itself: callers hold the lock and check hasWaitingJob first, since
     * removeFirst throws on an empty list.
     */
    JobWrapper<?> popFirstJob() {
        return mJobs.removeFirst();
    }

    @SuppressWarnings("unchecked")
    synchronized void submitTasksIfAllowed() {
        while (mLimit > 0 && hasWaitingJob()) {
            JobWrapper<?> wrapper = popFirstJob();
            // A wrapper cancelled while waiting takes no slot; its cancel already marked it done.
            if (wrapper.isCancelled()) continue;
            mLimit--;
            wrapper.setFuture(mPool.submit(wrapper, this));
        }
    }

    @Override
    public synchronized void onFutureDone(Future future) {
        mLimit++;
        submitTasksIfAllowed();
    }

    /** A waiting or running job: its future for the caller, and the job that the pool runs. */
    static class JobWrapper<T> implements Future<T>, ThreadPool.Job<T> {
        private final ThreadPool.Job<T> mJob;
        private final FutureListener<T> mListener;
        private Future<T> mDelegate;
        private boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        public JobWrapper(ThreadPool.Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        /**
         * Called after the pool has the job, so a cancel that arrived in between is passed on to
         * the pool future here.
         */
        synchronized void setFuture(Future<T> future) {
            mDelegate = future;
            if (mIsCancelled) future.cancel();
        }

        @Override
        public T run(ThreadPool.JobContext jc) {
            T result = null;
            if (!isCancelled()) {
                result = mJob.run(jc);
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // The caller's listener hears of the end even when the job was skipped as cancelled,
            // with a null result.
            if (mListener != null) mListener.onFutureDone(this);
            return result;
        }

        @Override
        public synchronized void cancel() {
            if (mIsDone || mIsCancelled) return;
            mIsCancelled = true;
            if (mDelegate != null) {
                mDelegate.cancel();
            } else {
                // never started: nobody runs it, so it is done now
                mIsDone = true;
                notifyAll();
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            // Blocks until run finishes or a waiting job is cancelled. An interrupt ends the wait
            // with null and keeps the thread's interrupt flag set.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return mResult;
        }
    }
}
