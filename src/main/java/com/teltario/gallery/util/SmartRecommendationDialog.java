/*
 * Shows one of three full-screen dialogs, chosen by the type argument passed to newInstance: 2
 * shows a no-recommendation message, 1 shows an empty people album message, and any other value
 * shows an indeterminate loading spinner. Pressing OK finishes the host activity only for type 1.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.gallery.R;

public class SmartRecommendationDialog extends DialogFragment
        implements DialogInterface.OnClickListener{
    /**
     * Captured in onCreate, which runs before onCreateDialog, so both builders below can use it.
     */
    private Activity mActivity;

    /**
     * The type is kept in the arguments bundle so it survives fragment recreation; onCreateDialog
     * and onClick read it again from there.
     */
    public static SmartRecommendationDialog newInstance(int dialogType){
        SmartRecommendationDialog dialog = new SmartRecommendationDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", dialogType);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Style 0 is DialogFragment.STYLE_NORMAL, paired here with a full-screen theme that has no
        // title bar.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing type reads as -1 and falls through to the progress dialog.
        int dialogType = getArguments().getInt("type", -1);
        switch(dialogType){
            case 2:
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.zero_recommendation)
                    .setNeutralButton(android.R.string.ok, this)
                    .create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Touching outside does not dismiss the message; only the OK button, whose click
                // also reaches onClick, closes it.
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            case 1:
                AlertDialog alertDialog2 = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.empty_people_album)
                    .setNeutralButton(android.R.string.ok, this)
                    .create();
                alertDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog2.setCanceledOnTouchOutside(false);
                return alertDialog2;
            default:
                // default is the loading progress dialog
                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIndeterminate(true);
                dialog.setTitle(R.string.loading);
                dialog.setCanceledOnTouchOutside(false);
                // Keeps the screen on and hides the status bar while loading.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
                return dialog;
        }

    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For type 2, OK only closes the dialog; for type 1, it also finishes the activity.
        int dialogType = getArguments().getInt("type", -1);
        // only this AlertDialog need to finish activity.
        if(dialogType == 1){
            mActivity.finish();
        }
    }
}
