package com.teltario.applocklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog shown when App Lock is set up but turned off: OK turns it on and locks this app.
 */
public class AppLockConfirmDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLockLib.getIns().onEnableDialogShow();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_for_enable_applock_title)
                .setMessage(R.string.dialog_for_enable_applock_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLockLib.getIns().onEnableDialogOKClick(getActivity(), true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }
}
