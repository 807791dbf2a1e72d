package com.teltario.gallery.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Local service that the Places screens (MapActivity, CNPlaceActivity) bind while they are shown,
 * so that the process keeps running their batch work when the screen goes to the background.
 */
public class BatchService extends Service {

    public class LocalBinder extends Binder {
        public BatchService getService() {
            return BatchService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
