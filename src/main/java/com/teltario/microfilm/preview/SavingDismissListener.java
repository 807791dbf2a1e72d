/*
 * Runs when the saving progress dialog is dismissed for any reason, including stopEncoding's own
 * dismiss. It cancels the export the same way it was started: a cancel broadcast for the external
 * trim service, or an ACTN_STOP request that also restores portrait orientation.
 */
package com.teltario.microfilm.preview;

import android.content.DialogInterface;
import android.content.Intent;

class SavingDismissListener implements DialogInterface.OnDismissListener {
    final AccessCallback accessCallback;

    SavingDismissListener(AccessCallback accessCallback) {
        this.accessCallback = accessCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean useTrimService = accessCallback.useTrimService;
        VideoEditorActivity activity = accessCallback.exportCallback.savingTask.activity;
        if (useTrimService) {
            activity.sendBroadcast(new Intent("com.teltario.ephotoburst.app.trim.cancel"));
        } else {
            VideoEditorActivity.stopEncodeService(activity);
        }
    }
}
