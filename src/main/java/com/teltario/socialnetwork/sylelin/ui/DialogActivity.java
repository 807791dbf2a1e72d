/*
 * Shows a single alert over an otherwise empty activity, asking the user to add an account. OK
 * opens the system add-account screen, limited to the com.google account type, and then finishes.
 * Cancelling just finishes. If the activity is paused before either of those paths has run, it
 * finishes anyway, so it does not stay behind other screens.
 */
package com.teltario.socialnetwork.sylelin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * Shown when the official Sylelin app is missing and the device has no Google account to get it
 * from the store with: asks the user to add an account, then opens the account settings.
 */
public class DialogActivity extends Activity {
    private static final String TAG = "SylelinDialogActivity";
    /**
     * Set just before a deliberate finish, so onPause does not call finish a second time.
     */
    private boolean mIsDialogFinish = false;

    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.dialog_title_market_login_account)
                .setMessage(R.string.dialog_msg_market_login_account)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
                        // The settings screen is started in a new task, and this activity finishes
                        // right after starting it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mIsDialogFinish = true;
                        finish();
                    }
                })
                .create()
                .show();
    }

    protected void onPause() {
        super.onPause();
        // Leaving the activity any other way, such as pressing Home, finishes it, so it is gone
        // when the user returns.
        if (!mIsDialogFinish) {
            finish();
        }
    }
}
