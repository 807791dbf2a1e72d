/*
 * Turns the smart-picker notification check broadcast into queued WorkService work named
 * action.SMART_PICKER_PROMOTE; a null intent or any other action is ignored.
 */
package com.teltario.gallery.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.gallery.util.WorkService;

public class NotificationHandleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            if ("asus.intent.action.CHECK_SMARTPICKER_NOTIFICATION".equals(intent.getAction())) {
                WorkService.enqueueWork(context, "action.SMART_PICKER_PROMOTE");
            }
        }
    }
}
