/*
 * Shows a title-less dialog that asks the user to turn on locking, with one of two messages picked
 * by a number given at creation, and reports both its display and the OK tap to the shared
 * AppLockLib instance. The number travels through the fragment arguments; onCreateDialog reads it
 * back and hands the same value to the OK handler.
 */
package com.teltario.applocklib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivateDialog extends DialogFragment {
    /**
     * num goes into the arguments bundle rather than a field, so the value is still there when the
     * system re-creates the fragment from saved state.
     */
    static ActivateDialog newInstance(int num) {
        ActivateDialog f = new ActivateDialog();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activate_layout, null);
        TextView tvPoweredByLauncher = (TextView) view.findViewById(R.id.powered_by_launcher);
        TextView tvMessage = (TextView) view.findViewById(R.id.activate_dialog_message);

        tvPoweredByLauncher.setText("(powered by " + getResources().getString(R.string.asus_launcher_app_title) + ")");
        final int num = getArguments().getInt("num");
        // 1 fills the lock_message format with the host name from AppLockLib; 2 uses the fixed
        // privacy message; any other value leaves the message view as inflated.
        switch (num) {
            case 1:
                String tmpString = getResources().getString(R.string.lock_message);
                tvMessage.setText(String.format(tmpString, AppLockLib.getIns().getHostName()));
                break;

            case 2:
                tmpString = getResources().getString(R.string.lock_message_protect_privacy);
                tvMessage.setText(tmpString);
            break;
        }

        Button btnOk = (Button) view.findViewById(R.id.lock_now);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // num is passed on so the library can tell which variant was confirmed; the dialog
                // is dismissed after the report.
                AppLockLib.getIns().onActivateDialogOKClick(getActivity(), num);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // Runs each time a dialog is built, including after re-creation, not only on first
        // display.
        AppLockLib.getIns().onActivateDialogShow();
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the host pauses; the state-loss variant avoids the exception
        // a plain dismiss raises after the state has been saved.
        dismissAllowingStateLoss();
    }
}
