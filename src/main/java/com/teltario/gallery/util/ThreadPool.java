/*
 * Runs jobs on background-priority pool threads, wrapping each in a Worker that is at once the
 * Runnable given to the executor, the Future returned to the caller and the JobContext the job
 * polls. When a thread picks a Worker up, run calls the job unless it was cancelled first, then
 * stores the result under the Worker's lock, wakes any thread blocked in get, and calls the
 * listener. Cancelling only sets a flag, so a running job stops early only if it checks
 * isCancelled itself.
 */
package com.teltario.gallery.util;

import android.util.Log;

import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs Jobs on a pool of background threads and hands back a Future for each. A Job polls its
 * JobContext to learn that it was cancelled.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // 10 seconds

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    /** For running a Job on the caller's thread. */
    public static final JobContext JOB_CONTEXT_STUB = new JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE, "thread-pool");
    }

    /**
     * name prefixes each thread's name and count numbers the threads, so the default pool's
     * threads are thread-pool-0, thread-pool-1 and so on.
     */
    public ThreadPool(int initPoolSize, int maxPoolSize, final String name) {
        final AtomicInteger count = new AtomicInteger();
        // The queue is unbounded, so the pool grows no further than initPoolSize.
        mExecutor = new ThreadPoolExecutor(initPoolSize, maxPoolSize, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable r) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Set inside the new thread because the one-argument
                                // setThreadPriority changes the priority of the calling thread.
                                android.os.Process.setThreadPriority(
                                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                r.run();
                            }
                        }, name + "-" + count.getAndIncrement());
                        return t;
                    }
                });
    }

    /**
     * listener may be null; when given, it is called on the pool thread after the result is
     * stored, so calling get from inside it returns at once.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        /**
         * volatile because cancel writes it on the caller's thread while the job reads it through
         * isCancelled on the pool thread, without the lock.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A Worker cancelled before a thread reached it skips the job but still completes with
            // a null result, so get does not block forever on it.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            // Result and done flag are published under the same lock that get waits on; notifyAll
            // wakes every caller waiting in get.
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized void cancel() {
            // Once done, cancelling has no effect, so isCancelled stays false for a finished job.
            if (mIsDone) return;
            mIsCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            // Interrupts are logged and the wait resumes, so get returns only after run has
            // finished.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ignore exception", ex);
                }
            }
            return mResult;
        }
    }
}
