/*
 * Shows the system permission prompt for the permission names listed in the launching intent under
 * the "azs_request_permissions_key" extra. It then logs each answer and closes itself. A missing
 * intent, or a null or empty list, finishes the activity at once without prompting.
 */
package com.teltario.service.cloudstorage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;

public class CloudStoragePermissionActivity extends Activity {
    /**
     * Holds only GET_ACCOUNTS. This activity itself requests just the names carried in the intent.
     */
    public static final String[] CFS_PERMISSIONS = new String[] {
        Manifest.permission.GET_ACCOUNTS,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PermissionActivity.");
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "Get intent is null.");
            finish();
            return;
        }

        ArrayList<String> permissions = intent.getStringArrayListExtra("azs_request_permissions_key");
        if (permissions == null || permissions.isEmpty()) {
            Log.e(TAG, "Need permissions is null or empty.");
            finish();
            return;
        }
        showPermssionDialog(permissions);
    }

    private void showPermssionDialog(ArrayList<String> permissions) {
        int requestCode = 0;
        String[] needPermArray = permissions.toArray(new String[permissions.size()]);
        ActivityCompat.requestPermissions(this, needPermArray, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode);
        // showPermssionDialog only ever sends request code 0. Results are paired with permissions
        // by position, so grantResults must be at least as long as permissions.
        if (requestCode == 0) {
            int i = 0;
            for (String permission : permissions) {
                Log.d(TAG, "permission:" + permission + ", result=" + grantResults[i++]);
            }
        }
        // The activity closes whether permissions were granted or denied.
        finish();
    }

    private static final String TAG = CloudStoragePermissionActivity.class.getSimpleName();
}
