/*
 * Bound service that hands clients a Messenger whose handler takes no action on messages. It also
 * keeps a static flag telling whether an instance is alive between onCreate and onDestroy.
 */
package com.teltario.gallery;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class DummyService extends Service {

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * volatile so other threads reading the flag see the latest lifecycle change.
     */
    public static volatile boolean IsServiceRunning = false;

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }

    @Override
    public void onCreate() {
        Log.i("Robin", "onCreate");
        IsServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        Log.i("Robin", "onDestroy");
        IsServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Robin", "onBind");
        return mMessenger.getBinder();
    }
}
