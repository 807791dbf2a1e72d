/*
 * Hosts a single prompt chosen by the "DIALOG_ACTION_KEY" extra, and each prompt ends by launching
 * Google Play through FacebookUtils.triggerGooglePlay and finishing. The combined action chains
 * two prompts: once the update message is accepted or cancelled, the account prompt follows and
 * does the Play launch. The activity exists only to carry the dialog, so onPause finishes it
 * unless a dialog handler has already done so.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class DialogActivity extends Activity {
    private static final String TAG = DialogActivity.class.getSimpleName();
    /**
     * Set to true by a final dialog handler just before it calls finish, so the onPause that
     * follows skips its own finish; while false, leaving the activity ends it and no prompt is
     * left behind.
     */
    private boolean mIsDialogFinish = false;

    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        try {
            // A launch with no extras makes getExtras return null, so reading the action throws
            // and the catch below finishes the activity.
            Bundle data = getIntent().getExtras();
            String action = data.getString("DIALOG_ACTION_KEY", "");

            // An empty action, or any value other than the three known strings, finishes at once
            // without showing a dialog.
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("UPDATE_FB")) {
                    showDialogForUpdate();
                } else if (action.equals("Login_Google_AND_UPDATE_FB")) {
                    showDialogForAddAccountAndUpdate();
                } else if (action.equals("Login_Google_AND_INSTALL_FB")) {
                    showDialogForAddAccount();
                } else {
                    finish();
                }
            } else {
                LogUtils.d(TAG, "Dialog action is null");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    protected void onResume() {
        LogUtils.d(TAG, "onResume");
        super.onResume();
    }

    protected void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
        // Covers the user leaving while a prompt is still open, for example by switching apps,
        // since the flag is only set inside the dialog handlers.
        if (!mIsDialogFinish) {
            finish();
        }
    }

    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    private void showDialogForAddAccount() {
        // OK and cancel (back key or outside tap) do the same thing, so every way out of this
        // prompt opens Google Play.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.dialog_title_market_login_account)
                .setMessage(R.string.dialog_msg_market_login_account)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FacebookUtils.triggerGooglePlay(DialogActivity.this);
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        FacebookUtils.triggerGooglePlay(DialogActivity.this);
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showDialogForUpdate() {
        // Same handling as the account prompt with the update title and message; both OK and
        // cancel open Google Play and finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.facebook)
                .setMessage(R.string.update_fb_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FacebookUtils.triggerGooglePlay(DialogActivity.this);
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        FacebookUtils.triggerGooglePlay(DialogActivity.this);
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showDialogForAddAccountAndUpdate() {
        // Neither handler sets the flag or finishes; both open the account prompt, which then
        // opens Google Play and finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.facebook)
                .setMessage(R.string.update_fb_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showDialogForAddAccount();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showDialogForAddAccount();
                    }
                })
                .create()
                .show();
    }
}
