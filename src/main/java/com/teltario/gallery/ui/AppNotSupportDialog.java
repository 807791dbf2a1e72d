package com.teltario.gallery.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.teltario.gallery.R;

/**
 * Alert builder for an app that the gallery hands work to but cannot open. Type 0: the app is not
 * installed, the positive button leads to its store page. Type 1: the app is disabled, the positive
 * button leads to its system settings, where it can be turned on.
 */
public class AppNotSupportDialog extends AlertDialog.Builder {
    public AppNotSupportDialog(final Context context, int type, final String packageName, String appName) {
        super(context);
        final Intent intent;
        if (type == 1) {
            setTitle(R.string.cant_open_app_title);
            setMessage(context.getString(R.string.cant_open_app_body, appName));
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
        } else {
            setTitle(R.string.app_not_supported_title);
            setMessage(context.getString(R.string.app_not_supported, appName));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        setPositiveButton(type == 1 ? R.string.str_go_to_setting : R.string.app_not_supported_get,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w("AppNotSupportDialog", "no activity for " + intent);
                        }
                    }
                });
        setNegativeButton(android.R.string.cancel, null);
    }
}
