/*
 * Turns any received broadcast into an AUTO_SYNC start request for CloudStorageService. The
 * incoming intent's action and extras are ignored, so every broadcast starts the same request.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.service.cloudstorage.CloudStorageService;

public class AUAutoSyncReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(context, CloudStorageService.class);
        serviceIntent.setAction("android.intent.action.AUTO_SYNC");
        context.startService(serviceIntent);
    }

}
