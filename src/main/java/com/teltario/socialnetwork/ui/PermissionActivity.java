package com.teltario.socialnetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;

/**
 * Asks the user for the runtime permissions the social network service lacks (the list comes in
 * the "azs_request_permissions_key" extra), then closes.
 */
public class PermissionActivity extends Activity {
    private static final String TAG = PermissionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> permissions = intent != null
                ? intent.getStringArrayListExtra("azs_request_permissions_key") : null;
        if (permissions == null || permissions.isEmpty()) {
            LogUtils.e(TAG, "Need permissions is null or empty.");
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                LogUtils.d(TAG, "permission:" + permissions[i] + ", result=" + grantResults[i]);
            }
        }
        finish();
    }
}
