package com.teltario.service.cloudstorage.dataprovider;

import android.os.HandlerThread;
import android.util.Log;

/**
 * One app request of the data provider protocol: the thread its DataProviderHandler runs on. The
 * handler destroys the task when the request is answered.
 */
public class DataProviderTask {
    private static final String TAG = "DataProviderTask";

    private final HandlerThread mHandlerThread;

    public DataProviderTask(String name) {
        mHandlerThread = new HandlerThread("DataProviderTask-" + name);
        mHandlerThread.start();
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    public void destroy() {
        Log.d(TAG, "destroy " + mHandlerThread.getName());
        mHandlerThread.quitSafely();
    }
}
