/*
 * Runs downloads on a pool of four threads and counts the running high-priority
 * (Thread.MAX_PRIORITY) and normal (Thread.MIN_PRIORITY) runnables. Downloaders register one
 * listener per priority. When a runnable finishes, or start() runs while nothing is running,
 * triggerExecute calls those listeners once per free slot so each can submit its next item.
 * beforeExecute and afterExecute keep the counts and the running list in step on the worker
 * threads.
 */
package com.teltario.server.snm.download;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor manager used by media downloader includes high priority and
 * normal priority. The thread pool size is also defined here.
 */
public class DownloadExecutor extends ThreadPoolExecutor{
	private static String TAG = DownloadExecutor.class.getSimpleName();
	
	private static long KEEP_ALIVE_TIME = 0l;
	private static int MAX_POOL_SIZE = 4;
	private static int MAX_HIGH = 3;
	
	private ArrayList<DownloadRunnable> runningList = new ArrayList<DownloadRunnable>();
	private Object mLock = new Object();
	
	private int highRunningNum = 0;
	private int normalRunningNum = 0;
	
	private HighPriorityExecutorListener mHighPriorityExecutorListener = null;
	private NormalPriorityExecutorListener mNormalPriorityExecutorListener = null;
	
	/**
	 * Stamped on each runnable as it starts; it counts 1 to 1001, and at 1001 the next start
	 * resets it to 0.
	 */
	private int mMarker = 0;
	
	private DownloadExecutor() {
		// Core and maximum size are both 4, so at most four downloads run at once and the rest
		// wait in this executor's own queue, which the threads of an executor that stop() let go
		// can't take from. No comparator is given, so every queued runnable must be Comparable.
		super(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
				TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
		highRunningNum = 0;
		normalRunningNum = 0;
	}
	
	private static DownloadExecutor sDownloadExecutor = null;
	public static DownloadExecutor getInstance() {
		if (sDownloadExecutor == null) {
			sDownloadExecutor = new DownloadExecutor();
		}
		return sDownloadExecutor;
	}
	
	
	/**
	 * Holds one listener per priority, so a second registration of the same kind replaces the
	 * first; a listener implementing both interfaces lands only in the high slot.
	 */
	public void registerExecutorListener(ExecutorListener listener) {
		if (listener instanceof HighPriorityExecutorListener) {
			mHighPriorityExecutorListener = (HighPriorityExecutorListener)listener;
		} else if (listener instanceof NormalPriorityExecutorListener) {
			mNormalPriorityExecutorListener = (NormalPriorityExecutorListener)listener;
		}
	}
	
	public boolean isHighPriorityExecutorListenerExist() {
		return mHighPriorityExecutorListener != null;
	}
	
	public boolean isNormalPriorityExecutorListenerExist() {
		return mNormalPriorityExecutorListener != null;
	}
	
	/**
	 * Clears the slot by the listener's kind, not by identity, so any listener of that kind
	 * removes the registered one.
	 */
	public void unregisterExecutorListener(ExecutorListener listener) {
		if (listener instanceof HighPriorityExecutorListener) {
			mHighPriorityExecutorListener = null;
		} else if (listener instanceof NormalPriorityExecutorListener) {
			mNormalPriorityExecutorListener = null;
		}
	}
	
	interface ExecutorListener {
		void onFinishExecute();
	}
	
	public interface HighPriorityExecutorListener extends ExecutorListener {
		
	}
	
	public interface NormalPriorityExecutorListener extends ExecutorListener {
		
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable runnable) {
		
		if (runnable != null && runningList != null) {
			// The cast means every runnable handed to this executor must be a DownloadRunnable.
			DownloadRunnable downloadRunnable = (DownloadRunnable)runnable;
			
			if (mMarker > 1000) { // in case overflow in some situation
				mMarker = 0;
			} else {
				mMarker ++;
			}
			downloadRunnable.setMarker(mMarker);
			
			// The count rises before the run starts, so triggerExecute, which takes the same
			// monitor as calculatePool, already sees this slot as taken.
			calculatePool(downloadRunnable, 1);
			
			synchronized (mLock) {
				runningList.add(downloadRunnable);
				
			}
		}
		super.beforeExecute(thread, runnable);
	}
	
	/**
	 * Only MAX_PRIORITY and MIN_PRIORITY are counted; a runnable with any other priority takes a
	 * thread without showing in either count.
	 */
	private synchronized void calculatePool(DownloadRunnable runnable, int add) {
		if (runnable.getPriority() == Thread.MAX_PRIORITY) {
			highRunningNum += add;
		} else if (runnable.getPriority() == Thread.MIN_PRIORITY) {
			normalRunningNum += add;
		}
	}

	@Override
	public void execute(Runnable runnable) {
		super.execute(runnable);
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable) {
		
		if (runnable != null && runningList != null) {
			DownloadRunnable downloadRunnable = (DownloadRunnable)runnable;
			
			calculatePool(downloadRunnable, -1);
			
			synchronized (mLock) {
				runningList.remove(downloadRunnable);
			}
		}
		
		// Runs after the count drops, so the freed slot is offered to the listeners at once.
		triggerExecute();
		
		super.afterExecute(runnable, throwable);
		
	}
	
	/**
	 * Only wakes the listeners when nothing is running; while runnables run, afterExecute does the
	 * refilling.
	 */
	public void start() {
		if (runningList != null && runningList.isEmpty()) {
			triggerExecute();
		}
	}
	
	public boolean stop() {
		// Forgets the singleton so the next getInstance builds a new executor, but refuses with
		// false while any runnable runs or waits in the queue.
		if (runningList.isEmpty() && getQueue().isEmpty()) {
			highRunningNum = 0;
			normalRunningNum = 0;
			mHighPriorityExecutorListener = null;
			mNormalPriorityExecutorListener = null;
			sDownloadExecutor = null;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Holding this object's monitor blocks calculatePool, so both loops see the same counts;
	 * queued but unstarted runnables are not counted. Example: one high and no normal running
	 * gives two high calls (i = 1, 2) and three normal calls (i = 0 to 2, below 4 - 1).
	 */
	private synchronized void triggerExecute() {
		
		if ((highRunningNum + normalRunningNum) < MAX_POOL_SIZE) {
			for (int i = highRunningNum; i < (MAX_HIGH); i++) {
				if (mHighPriorityExecutorListener != null) {
					mHighPriorityExecutorListener.onFinishExecute();
				}
			}
			
			for (int i = normalRunningNum; i < (MAX_POOL_SIZE - highRunningNum); i ++) {
				if (mNormalPriorityExecutorListener != null) {
					mNormalPriorityExecutorListener.onFinishExecute();
				}
			}
		}
		
	}
	
}
