/*
 * Handles the runtime permission flow: recording which permissions were requested, reacting to
 * request results, and sending the user to the app's system settings when a permission stays
 * denied. handlePermissionResult and handleOnActivityResult are called with an Activity's result
 * data. The first denial either shows the settings dialog or goes back to the launcher screen. The
 * dialog opens the app details screen for a result tagged REQUEST_CODE_PERMISSION_SETTING, and
 * handleOnActivityResult checks the permissions again when that result returns, showing the dialog
 * again while any permission is still missing.
 */
package com.teltario.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;

public class PermissionUtils {

    /**
     * Records in SharedPreferences that the user has been asked to grant the given permission.
     */
    public static void notifyPermissionHasBeenAskForGrant(Context context, String permissionName) {
        // Stored in the private "permission" preferences file with the permission string as the
        // key; it is written only once, and commit writes synchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean(permissionName, false)) {
            sharedPreferences.edit().putBoolean(permissionName, true).commit();
        }
    }

    /**
     * Every permission in the request is marked as asked before the results are checked; only the
     * first denied entry decides the outcome, and an all-granted result does nothing. grantResults
     * is indexed in step with permissions, so it must be at least as long.
     */
    public static void handlePermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            notifyPermissionHasBeenAskForGrant(activity, permissions[i]);
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // If we check permission again, and do not ask again had been checked, then we could not ask for permission again.
                // So we need to show user to change it in setting.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    // Passes the full request list, so the dialog names every requested
                    // permission, not only the denied one.
                    showPermissionSettingDialog(activity, permissions);
                } else {
                    // Rationale still allowed means a plain denial, so the user is sent back to
                    // the launcher screen rather than to settings.
                    returnToMainPage(activity);
                }
                return;
            }
        }
    }

    /**
     * Request code that ties the settings screen's result to handleOnActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_SETTING = 456;

    /**
     * Returns false for other request codes so the caller can handle them; true means the result
     * was consumed, whether or not the permissions are now granted.
     */
    public static boolean handleOnActivityResult(Activity activity, int requestCode, String[] permissions) {
        if (requestCode != REQUEST_CODE_PERMISSION_SETTING) return false;
        if (!hasPermissions(activity, permissions)) {
            showPermissionSettingDialog(activity, permissions);
        }
        return true;
    }

    /**
     * Stops at the first permission that is not granted; an empty array counts as granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Back to the app's main page (its launcher screen), closing the screens above it, this one
     * too.
     */
    public static void returnToMainPage(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // CLEAR_TOP removes the activities above an existing launcher instance, and SINGLE_TOP
            // reuses that instance instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        // The current activity is finished even when there is no launch intent.
        activity.finish();
    }

    private static AlertDialog sDialog = null;

    public static void showPermissionSettingDialog(final Activity activity, final String permissions[]) {
        // Does nothing while an earlier dialog is still showing, so repeated denials do not stack
        // dialogs; a dismissed dialog gets replaced.
        if (sDialog != null && sDialog.isShowing()) return;

        String permissionNamesStringFormat = "";

        for (String permission : permissions) {
            // The message is rendered with Html.fromHtml, so lines are separated by <br>; for
            // example {CAMERA, RECORD_AUDIO} gives "- " plus the camera label, then "<br>- " plus
            // the microphone label.
            if (!permission.equals(permissions[0])) permissionNamesStringFormat += "<br>";

            switch (permission) {
                case Manifest.permission.CAMERA:
                    permissionNamesStringFormat += "- " + activity.getString(R.string.camera);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permissionNamesStringFormat += "- " + activity.getString(R.string.microphone);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionNamesStringFormat += "- " + activity.getString(R.string.storage);
                    break;
                default:
                    // An unrecognized permission is logged and adds no name.
                    Log.e("PermissionUtils", "Unhandled permission: " + permission);
                    break;
            }
        }
        // The dialog cannot be cancelled, so the user must choose Cancel or Settings; it is kept
        // in sDialog for the showing check above.
        sDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.permission_alert_title)
                .setMessage(Html.fromHtml(activity.getString(R.string.permission_alert_message, permissionNamesStringFormat)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToMainPage(activity);
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.putExtra(":settings:fragment_args_key", "permission_settings");
                        intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
                        // Started for a result, so handleOnActivityResult can check the
                        // permissions again on return.
                        activity.startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
                    }
                })
                .setCancelable(false)
                .show();

    }

}
