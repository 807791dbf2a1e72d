/*
 * A standalone gate activity that requests the storage permissions for the running API level on
 * first creation. It finishes with RESULT_OK as soon as the first of them is granted, whether
 * through the request dialog or the system settings page its button opens. onResume checks again
 * because returning from settings delivers no permission result. While the permission is refused,
 * the screen simply stays up.
 */
package com.teltario.gallery.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.teltario.gallery.R;

/**
 * Asks for the storage permission that the gallery's screens need and returns RESULT_OK once it
 * is granted; while it is refused, this screen says why it is needed and opens the app's
 * system settings.
 */
public class PermissionSettingActivity extends Activity {
    private static final String TAG = "PermissionSettingActivity";
    private static final int REQUEST_STORAGE = 1;

    /**
     * API 33 and later split storage access into per-media-type permissions, while earlier levels
     * use read and write external storage. Only the first entry of either array is what
     * hasStoragePermission checks.
     */
    static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
        }
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }

    static boolean hasStoragePermission(Activity activity) {
        return activity.checkSelfPermission(storagePermissions()[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_setting);
        findViewById(R.id.permission_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        // The null check keeps an activity recreated while the dialog is up (for example on
        // rotation) from asking a second time.
        if (savedInstanceState == null && !hasStoragePermission(this)) {
            requestPermissions(storagePermissions(), REQUEST_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasStoragePermission(this)) {
            onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching hasStoragePermission. An empty results array
        // means the request was interrupted, and it is ignored.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onGranted();
        }
    }

    private void onGranted() {
        setResult(RESULT_OK);
        finish();
    }
}
