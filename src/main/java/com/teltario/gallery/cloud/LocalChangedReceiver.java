/*
 * On any broadcast it receives, re-sorts the app's cloud data through the cloud data factory of
 * the application object, which must be an EPhotoAppImpl for the cast to succeed.
 */
package com.teltario.gallery.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;

public class LocalChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LocalChangedReceiver","Local language changed.");
        ((EPhotoAppImpl)context.getApplicationContext()).getCloudDataFactory().sortCloudData(context);
    }
}
