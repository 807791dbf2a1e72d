/*
 * Shows a blocking progress dialog over an activity while a database upgrade runs, driven by two
 * in-app broadcasts. The static senders post the start and done actions through
 * LocalBroadcastManager. The receiver must therefore be registered there with
 * getReceiverIntentFilter to hear them. Start shows the dialog; done dismisses it and notifies
 * observers of the favorites URI. Cancelling the dialog finishes the activity.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.gallery.R;
import com.teltario.gallery.provider.FavoritesTable;

public class DatabaseProcessReceiver extends BroadcastReceiver implements DialogInterface.OnCancelListener {
    private static final String TAG = DatabaseProcessReceiver.class.getSimpleName();
    private static final String ACTION_DATABASE_UPGRADE_LONG_OPERATION =
            "com.teltario.gallery.database.upgrade.long.operation";
    private static final String ACTION_DATABASE_UPGRADE_DONE =
            "com.teltario.gallery.database.upgrade.done";

    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public DatabaseProcessReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents with a null or empty action are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Log.d(TAG, "onReceive: action=" + action);
        if (action.equals(ACTION_DATABASE_UPGRADE_LONG_OPERATION)) {
            showProgressDialog();
        } else if (action.equals(ACTION_DATABASE_UPGRADE_DONE)) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.w(TAG, "ProgressDialog cancelled");
        mActivity.finish();
    }

    public void showProgressDialog() {
        // The title is empty, the dialog is not indeterminate, and it is cancelable with this
        // receiver as the cancel listener. Each call creates a new dialog and replaces the stored
        // reference.
        mProgressDialog = ProgressDialog.show(mActivity, "",
                mActivity.getString(R.string.dialog_processing), false, true, this);
        // Back can still cancel it, which finishes the activity, but touches outside cannot.
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissProgressDialog() {
        // Favorites observers are notified only when a dialog was actually showing, so a done
        // broadcast with no dialog changes nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mActivity.getContentResolver().notifyChange(FavoritesTable.CONTENT_URI, null);
        }
    }

    public static IntentFilter getReceiverIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DATABASE_UPGRADE_LONG_OPERATION);
        intentFilter.addAction(ACTION_DATABASE_UPGRADE_DONE);
        return intentFilter;
    }

    public static void sendDatabaseProcessBroadcast(Context context) {
        Intent intent = new Intent(ACTION_DATABASE_UPGRADE_LONG_OPERATION);
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDatabaseProcessDoneBroadcast(Context context) {
        Intent intent = new Intent(ACTION_DATABASE_UPGRADE_DONE);
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
