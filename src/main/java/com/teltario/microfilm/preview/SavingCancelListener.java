package com.teltario.microfilm.preview;

import android.util.Log;

import dialog.SavingDialog;

class SavingCancelListener implements SavingDialog.CancelListener {
    final AccessCallback accessCallback;

    SavingCancelListener(AccessCallback accessCallback) {
        this.accessCallback = accessCallback;
    }

    @Override
    public void onCancel() {
        Log.d(VideoEditorActivity.TAG, "SavingDialog.onCancel");
        VideoEditorActivity.stopEncoding(accessCallback.exportCallback.savingTask.activity);

    }

}
