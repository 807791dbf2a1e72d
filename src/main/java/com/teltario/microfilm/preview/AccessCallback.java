/*
 * Starts the prepared export once storage access for the output path is granted, then shows saving
 * progress. The access result is handed to the activity, which attaches it to the intent and
 * starts the service. A progress dialog is created, stored on the activity, and given cancel and
 * dismiss listeners that read this callback's fields. The screen orientation is then locked and
 * the dialog shown. Finally the export is recorded with the trim range, music choice, chosen
 * scale-down item and flags.
 */
package com.teltario.microfilm.preview;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.teltario.gallery.util.SafUtils;

import common.AccessListener;

import com.teltario.microfilm.preview.dialog.SavingProgressDialogCreator;
import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import tracking.SaveTracker;

// Handles the SAF access result: starts the service and shows the saving dialog.
class AccessCallback implements AccessListener<SafUtils.AccessResult> {
    final Intent intent;
    /**
     * Read again by SavingDismissListener to choose how a dismissed dialog cancels the export: a
     * broadcast for the trim service, or a stop request for the encode service.
     */
    final boolean useTrimService;
    final ScaleDownEnum item;
    final boolean trackFlag;
    final ExportCallback exportCallback;

    AccessCallback(ExportCallback exportCallback, Intent intent, boolean useTrimService, ScaleDownEnum item,
                             boolean trackFlag) {
        this.exportCallback = exportCallback;
        this.intent = intent;
        this.useTrimService = useTrimService;
        this.item = item;
        this.trackFlag = trackFlag;
    }

    @Override
    public void onAccessGranted(SafUtils.AccessResult result) {
        // The service starts before the dialog exists, so progress broadcasts can arrive while
        // progressDialog is still null; the MSG_WRITING handler skips a null dialog.
        VideoEditorActivity.startServiceWithAccess(exportCallback.savingTask.activity, result, intent);
        VideoEditorActivity.setProgressDialog(exportCallback.savingTask.activity,
                SavingProgressDialogCreator.create(exportCallback.savingTask.activity, 0, new SavingCancelListener(this)));
        // Must follow setProgressDialog, because getProgressDialog returns whatever dialog was
        // stored last.
        VideoEditorActivity.getProgressDialog(exportCallback.savingTask.activity).setOnDismissListener(new SavingDismissListener(this));
        // The lock holds until something requests portrait again, for example stopEncodeService on
        // the encode path.
        exportCallback.savingTask.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        VideoEditorActivity.getProgressDialog(exportCallback.savingTask.activity).show();
        SaveTracker.track(exportCallback.savingTask.activity, VideoEditorActivity.getTrimInfo(exportCallback.savingTask.activity), VideoEditorActivity.getMusicSelection(exportCallback.savingTask.activity), item, useTrimService, trackFlag);
    }

}
