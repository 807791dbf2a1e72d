/*
 * Acts as a started service: each start command posts a sync message to a Handler, and handling
 * that message stores a hasBeenSynced flag in private preferences, then broadcasts a sync-complete
 * intent followed by a migration-done intent. The shown code moves no data, so every start reports
 * success. onBind returns null, so the service cannot be bound.
 */
package com.teltario.photoclusteringservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class SyncDataService extends Service {
    /**
     * Differs from photoEventsUri only in its authority, which lacks the .gallery suffix.
     */
    public static final Uri legacyPhotoEventsUri =
        Uri.parse("content://com.teltario.photoclusteringservice.contentprovider/photoevents");
    public static final Uri photoEventsUri =
        Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/photoevents");
    private final String tag = "SyncDataService";
    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * service.
     */
    @SuppressLint("HandlerLeak")
    SyncHandler handler = new SyncHandler();
    /**
     * These values match cases 1 and 2 in handleMessage.
     */
    final int msgSync = 1;
    final int msgNotifyOnly = 2;

    @SuppressLint("HandlerLeak")
    public class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("TAG", "msg.what: " + msg.what);
            switch (msg.what) {
                case 1:
                    // commit writes synchronously, so the flag is stored before the broadcasts go
                    // out.
                    SharedPreferences.Editor editor = SyncDataService.this.getSharedPreferences("sync_preference", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("hasBeenSynced", true);
                    editor.commit();
                    // The extra is always true when sent from this class.
                    sendSyncCompleteBroadcast(true);
                    sendMigrationDoneBroadcast();
                    break;
                case 2:
                    sendSyncCompleteBroadcast(true);
                    break;
                default:
                    Log.v(tag, "SyncDataHandler unknown MSG");
                    break;
            }
        }
    }


    void sendMigrationDoneBroadcast() {
        sendBroadcast(new Intent("com.teltario.photoclusteringservice.azs.MIGRATION_DONE"));
    }

    void sendSyncCompleteBroadcast(boolean ret) {
        Intent intent = new Intent("com.teltario.photoclusteringservice.azs.synccomplete");
        intent.putExtra("ignore_preference", ret);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SyncDataService", "Sync Service Start");

        Log.d("SyncDataService", "Sync status return complete always");
        Message msg = handler.obtainMessage(msgSync);
        // Clearing queued messages first means several quick starts produce only one handling of
        // the message.
        handler.removeMessages(msgSync);
        handler.removeMessages(msgNotifyOnly);
        handler.sendMessage(msg);
        // The system will not restart the service after its process is killed unless a new start
        // arrives.
        return Service.START_NOT_STICKY;
    }
}
