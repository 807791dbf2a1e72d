/*
 * Runs Callable jobs on a ThreadPoolExecutor whose threads are named after the pool. submit wraps
 * each job in a Worker, the returned Future: the pool thread stores the result, sets the done flag
 * under the Worker's lock, wakes waiting get calls, then calls the listener.
 */
package com.teltario.microfilm.util;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of worker threads; a job's result comes back through a Future and its listener.
 */
public class ThreadPool {
    private final ThreadPoolExecutor mExecutor;

    public ThreadPool(int coreSize, int maxSize, final String name) {
        mExecutor = new ThreadPoolExecutor(coreSize, maxSize, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // E.g. a pool named "decode" makes threads decode-1, decode-2 and so on.
                return new Thread(r, name + "-" + mCount.incrementAndGet());
            }
        });
    }

    public <T> Future<T> submit(final Callable<T> job, final FutureListener<T> listener) {
        final Worker<T> worker = new Worker<T>();
        worker.mTask = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A job cancelled before its turn is skipped but still reported done.
                    if (!worker.mCancelled) {
                        worker.mResult = job.call();
                    }
                } catch (Exception e) {
                    // A failed job leaves the result null; the Future still completes.
                    android.util.Log.w("ThreadPool", "job failed", e);
                }
                synchronized (worker) {
                    worker.mDone = true;
                    worker.notifyAll();
                }
                if (listener != null) {
                    // The listener runs on the pool thread, also for failed or skipped jobs.
                    listener.onFutureDone(worker);
                }
            }
        });
        return worker;
    }

    private static class Worker<T> implements Future<T> {
        java.util.concurrent.Future<?> mTask;
        volatile boolean mCancelled;
        boolean mDone;
        T mResult;

        @Override
        public void cancel() {
            mCancelled = true;
            if (mTask != null) {
                // false lets a job that is already running finish.
                mTask.cancel(false);
            }
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mDone;
        }

        @Override
        public synchronized T get() {
            // Returns once the job is done or cancelled; after a cancel the result is null unless
            // the job had already finished.
            while (!mDone && !mCancelled) {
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
