/*
 * Queues named actions to run off the main thread through JobIntentService; only the smart picker
 * promotion action does any work.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;


/**
 * Handles background work queued by action.
 */

public class WorkService extends JobIntentService {
    private static final int JOB_ID = 110;
    private static final String ACTION_SMART_PICKER_PROMOTE = "action.SMART_PICKER_PROMOTE";

    public static void enqueueWork(Context c, String action) {
        Intent intent = new Intent(c, WorkService.class);
        intent.setAction(action);
        // Every enqueue uses the same job ID, as JobIntentService requires for one service class.
        JobIntentService.enqueueWork(c, WorkService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Log.d("WorkService", "onHandleWork " + action);
        // Other actions are only logged.
        if (ACTION_SMART_PICKER_PROMOTE.equals(action)) {
            SmartGroupUtils.showSmartPickerPromotionCheck(getApplicationContext());
        }
    }
}
