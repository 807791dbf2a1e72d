package com.teltario.applocklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog shown when this app is locked but the launcher cannot unlock it from here: OK leads to the
 * store page of the launcher.
 */
public class OneTapUnlockDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLockLib.getIns().onOneTabUnlockDialogShow();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_one_tap_unlock_title)
                .setMessage(R.string.dialog_one_tap_unlock_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLockLib.getIns().onOneTabUnlockDialogOKClick(getActivity());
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
