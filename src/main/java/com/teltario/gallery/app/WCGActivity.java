/*
 * Shows one image, passed as the "uri" intent extra, full screen on a dark theme. onCreate first
 * checks storage permission and hands off to a permission screen if it is missing. Otherwise
 * BitmapLoadTask decodes the image on a one-thread executor, downsamples it by pixel count and
 * rotates it to its orientation. The result is then placed so it clears the notch area, and that
 * placement is redone on multi-window and configuration changes. Taps toggle the system bars, and
 * a visibility listener keeps isSystemUiVisible in step.
 */
package com.teltario.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.teltario.gallery.R;

import com.teltario.gallery.common.BitmapUtils;

import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.GalleryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WCGActivity extends BaseActivity implements View.OnSystemUiVisibilityChangeListener {

    private ImageView imageView;
    private Bitmap bitmap = null;
    private boolean isSystemUiVisible = false;

    /**
     * The current intent is stored on the application object before the permission screen opens
     * and this activity finishes.
     */
    private void checkPermission() {
        if (!EPhotoUtils.hasStoragePermission(this)) {
            EPhotoAppImpl app = (EPhotoAppImpl) getApplicationContext();
            app.setIntent(getIntent());
            Intent intent = new Intent();
            intent.setClass(this, PermissionSettingActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void fitToNotchPanelIfNeed() {
        // Works only after the bitmap has loaded and only when GalleryUtils.hasNotch is false.
        if (bitmap != null && !GalleryUtils.hasNotch(this)) {
            Point screenSize = EPhotoUtils.getScreenRealSize();
            int winWidth = screenSize.x;
            int winHeight = screenSize.y;

            // winRatio is the scale that fits the width and imgRatio the scale that fits the
            // height. For a 1080x2340 screen and a 1080x2200 bitmap, winRatio is 1.0 and imgRatio
            // about 1.064. The spare height is 2340 - 2200 = 140, so the image is pinned below the
            // notch only when the notch height is at least 140; otherwise it is centred.
            double winRatio = winWidth * 1.0 / bitmap.getWidth();
            double imgRatio = winHeight * 1.0 / bitmap.getHeight();

            if (imgRatio > winRatio &&
                    (winHeight - winRatio * bitmap.getHeight()) <= GalleryUtils.getNotchHeight()) {
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setX(0);
                imageView.setY(GalleryUtils.getNotchHeight());
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setX(0);
                imageView.setY(0);
            }
        }
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_ONLY_DARK_THEME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPermission();
        // finish() in checkPermission does not stop onCreate, so the permission is checked again
        // here to skip the rest of the setup.
        if (!EPhotoUtils.hasStoragePermission(this)) {
            return;
        }

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra("uri");
        imageView = (ImageView) findViewById(R.id.display_view);

        // A single-thread pool runs the one load task. shutdown() right after submitting still
        // lets that task finish and then ends the thread.
        ExecutorService fixedThreadPool = Executors.newFixedThreadPool(1);
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask();
        bitmapLoadTask.executeOnExecutor(fixedThreadPool, uri);
        fixedThreadPool.shutdown();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only the press (ACTION_DOWN) toggles the bars, so one tap flips them once rather than
        // again on release.
        if (action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }

        showSystemUiVisibility(!isSystemUiVisible);
        return true;
    }

    private void showSystemUiVisibility(boolean visible) {
        // With a notch, the layout is always kept at LAYOUT_STABLE, whatever the requested state.
        if (GalleryUtils.hasNotch(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (!visible) {
            EPhotoUtils.fullscreenActivityInMultiWindowMode(this, true);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded bitmap's pixels when the activity is destroyed.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        fitToNotchPanelIfNeed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fitToNotchPanelIfNeed();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The bars count as visible while the HIDE_NAVIGATION bit is clear; onTouchEvent flips
        // this value.
        isSystemUiVisible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a sample size, and the second
     * decodes the pixels. The stream is reopened for the second pass because the first one
     * consumed it. Returns null when the image can't be opened or decoded.
     */
    private Bitmap decodeBitmapFromUri(Uri uri) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream is = null;

        try {
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opts);
            // Sample size by pixel count: under 3,000,000 keeps full size, under 12,000,000 halves
            // each side, and anything larger quarters it. For example, 4000x3000 is exactly
            // 12,000,000 pixels and gets a sample size of 4.
            int totalPixels = opts.outWidth * opts.outHeight;
            if (totalPixels < 3000000) {
                opts.inSampleSize = 1;
            } else if (totalPixels >= 3000000 && totalPixels < 12000000) {
                opts.inSampleSize = 2;
            } else {
                opts.inSampleSize = 4;
            }
            opts.inJustDecodeBounds = false;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
            is = getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
            if (bm == null) {
                return null;
            }
            // The decoded bitmap is rotated by the orientation GalleryUtils reads for this uri.
            return BitmapUtils.rotateBitmap(bm, GalleryUtils.getImageOrientation(this, uri), true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
        return null;
    }

    /**
     * The decode runs in doInBackground, off the UI thread. onPostExecute runs on the UI thread,
     * so it can store the bitmap, show it and place it; a null result leaves the view empty.
     */
    private class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... uriItem) {
            Uri uri = uriItem[0];
            return decodeBitmapFromUri(uri);
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            bitmap = resultBitmap;
            imageView.setImageBitmap(bitmap);
            fitToNotchPanelIfNeed();
        }
    }
}
