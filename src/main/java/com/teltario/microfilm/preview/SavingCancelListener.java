/*
 * Cancel button of the saving progress dialog. It reaches the activity through AccessCallback,
 * ExportCallback and SavingTask, then stops EncodeVideoService and dismisses that dialog through
 * stopEncoding.
 */
package com.teltario.microfilm.preview;

import android.util.Log;

import com.teltario.microfilm.preview.dialog.SavingProgressDialogCreator;

class SavingCancelListener implements SavingProgressDialogCreator.Callback {
    final AccessCallback accessCallback;

    SavingCancelListener(AccessCallback accessCallback) {
        this.accessCallback = accessCallback;
    }

    @Override
    public void onCancelClicked() {
        Log.d(VideoEditorActivity.TAG, "SavingDialog.onCancel");
        VideoEditorActivity.stopEncoding(accessCallback.exportCallback.savingTask.activity);

    }

}
