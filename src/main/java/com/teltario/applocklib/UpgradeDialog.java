package com.teltario.applocklib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Dialog asking the user to upgrade the launcher, whose App Lock is too old to lock this app. The
 * "num" argument tells where the request came from and is passed back when the button is pressed.
 */
public class UpgradeDialog extends DialogFragment {
    static UpgradeDialog newInstance(int num) {
        UpgradeDialog f = new UpgradeDialog();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.upgrade_layout, null);
        final int num = getArguments().getInt("num");

        Button btnUpgrade = (Button) view.findViewById(R.id.upgrade_now);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockLib.getIns().onUpgradeDialogOKClick(getActivity(), num);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        AppLockLib.getIns().onUpgradeDialogShow();
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }
}
