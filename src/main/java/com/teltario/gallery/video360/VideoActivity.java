/*
 * Shows a video in a portrait-locked, dark-themed activity once storage read permission is
 * granted. onCreate sets up the MonoscopicView with the display rotation. It then either loads the
 * media at once or asks for permission, and in that case the media is loaded from
 * onRequestPermissionsResult. The activity's start, stop and destroy callbacks are forwarded to
 * the view, and a new intent recreates the activity so the new media is loaded from scratch.
 */
package com.teltario.gallery.video360;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.BaseActivity;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;

public class VideoActivity extends BaseActivity {
    private MonoscopicView videoView;

    // Shows the content views and hides the permission button.
    private void showContent() {
        // Every child of the root is made visible, including the permission button, which is then
        // hidden again.
        ViewGroup container = (ViewGroup) findViewById(R.id.activity_root);
        int children = container.getChildCount();
        for (int i = 0; i < children; i++) {
            container.getChildAt(i).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.permission_button).setVisibility(View.GONE);
        Intent intent = getIntent();
        videoView.loadMedia(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is read before the orientation is locked to portrait and is passed to the
        // view's initialize call.
        int displayRotation = display.getRotation();
        Log.v("VideoActivity", "displayRotation " + displayRotation);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.video_activity);
        videoView = (MonoscopicView) findViewById(R.id.video_view);
        videoView.initialize(null, displayRotation);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            View button = findViewById(R.id.permission_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(VideoActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            });
            // Clicking the button right away opens the permission request without waiting for the
            // user; showContent hides the button only after a grant, so it can be pressed to ask
            // again.
            button.callOnClick();
        } else {
            showContent();
        }

        // Panorama Vertical records whether it was launched from Gallery or from elsewhere
        boolean launchFromGallery = getIntent().getBooleanExtra("launch_from_gallery", false);
        // The extra defaults to false, so an intent without it is counted as Others.
        String label = (launchFromGallery) ? "Gallery" : "Others";
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                "Button Press", "Panorama Vertical", label, null);
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_ONLY_DARK_THEME;
    }

    @Override
    protected void onDestroy() {
        videoView.release();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // recreate runs onCreate again, which loads media from the intent just set.
        recreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Code 1 matches the request made from the permission button; a denial or an empty result
        // leaves showContent uncalled.
        if (requestCode == 1 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoView.onResume();
    }

    @Override
    protected void onStop() {
        videoView.onPause();
        super.onStop();
    }
}
