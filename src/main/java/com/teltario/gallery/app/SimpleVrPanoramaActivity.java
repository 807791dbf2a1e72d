/*
 * Shows one panoramic image from a content URI in a VR panorama widget and lets the user step
 * through the VR items of a media set. onCreate reads the intent into fields through handleIntent,
 * builds the views, then starts an AsyncTask that decodes the image off the main thread, shrinks
 * it for the panop type, rotates it by its EXIF orientation and passes it to the widget. The
 * widget's load callback reveals the view after a head-rotation check that can retry the load up
 * to three times, then shows the controls in embedded mode. onStart and onStop resume and pause
 * rendering and the indicator polling. navigate either reloads a new image in place or hands a
 * video over to the video activity.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.common.Utils;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;

import com.teltario.gallery.R;
import com.teltario.gallery.util.GalleryUtils;
import com.teltario.gallery.util.GalleryUtils2;
import com.google.vr.sdk.widgets.common.VrWidgetView;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;

import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.PanoramaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SimpleVrPanoramaActivity extends BaseActivity {
    private static final String TAG = "SimpleVrPanorama";
    private VrPanoramaView panoView;
    private ImageLoadTask loadTask;
    private Bitmap bitmap;
    /**
     * One Options instance is shared: it goes to the task as the pair's second element and to
     * loadImageFromBitmap, and nothing in this class sets its fields.
     */
    private VrPanoramaView.Options options = new VrPanoramaView.Options();
    private ImageView viewIndicator;
    // Message 1 keeps the view indicator rotated to the current head yaw
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message reposts itself after 100 ms, so polling runs until hideControls clears
            // the queue. The first element of headRotation is used as the indicator angle.
            if (1 == msg.what) {
                panoView.getHeadRotation(headRotation);
                viewIndicator.setRotation(headRotation[0]);
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    };
    /**
     * Shared buffer filled by both the polling handler and checkHeadRotation; both run on the main
     * thread.
     */
    private float[] headRotation = new float[2];
    private Uri imageUri;
    private boolean isInPanoramaAlbum = false;
    private MediaSet mediaSet;
    private boolean mLoaded;
    private String mediaSetPath;
    private int sortType;
    private Vibrator vibrator;
    private boolean isInCardboard = false;
    private boolean canNavigate = true;
    /**
     * -1 means the intent gave no position, which turns navigation off in handleIntent.
     */
    private int photoIndex = -1;
    private ProgressBar progressBar;
    /**
     * Counts freeze reloads for the current image; it is reset on load success and when the
     * panorama is shown.
     */
    private int reloadCount = 0;
    private boolean isPanoramaTypePanop;
    private ViewGroup controlLayout;
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.prev_image:
                    navigate(-1);
                    break;
                case R.id.next_image:
                    navigate(1);
                    break;
                default:
                    break;
            }
        }
    };

    private void hideControls() {
        controlLayout.setVisibility(View.INVISIBLE);
        // Clears every pending message and posted Runnable on this handler, which stops the
        // indicator polling loop.
        handler.removeCallbacksAndMessages(null);
    }

    private void showControls() {
        controlLayout.setVisibility(View.VISIBLE);
        if (PanoramaUtils.isEnableHeadRotationIndicator()) handler.sendEmptyMessageDelayed(1, 100);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalleryUtils2.prepareActivity(this);

        PanoramaUtils.checkPermission(this);
        // Returning here leaves imageUri null, so onStart skips all its work.
        if (!PanoramaUtils.isUriPermissionGranted(this) && !EPhotoUtils.hasStoragePermission(this)) return;

        // handleIntent fails only when the intent carries no data URI.
        if (!handleIntent(getIntent())) {
            Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // initViews must run after handleIntent because the button wiring reads canNavigate, and
        // the load must start after initViews because onPostExecute uses panoView.
        initViews();
        startImageLoad();

        if (!isInCardboard) {
            PanoramaUtils.enableVerticalTracking(this.panoView);
        }

        // The analytics event is sent only on a fresh launch, not when navigate chained here from
        // another VR item.
        boolean isLaunchFromNextPano = getIntent().getBooleanExtra("launch-from-next-panorama", false);
        if (!isLaunchFromNextPano) {
            boolean isLaunchFromGallery = getIntent().getBooleanExtra("launch-from-gallery", false);
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                    "Panorama Horizontal", (isLaunchFromGallery ? "Gallery" : "Others"), null);
        }
    }

    protected void onDestroy() {
        if (this.panoView != null) {
            this.panoView.shutdown();
        }
        // cancel(true) makes AsyncTask skip onPostExecute, so a finished decode cannot touch the
        // views after shutdown.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // recreate rebuilds the activity, so onCreate reads the new intent through getIntent.
        recreate();
    }

    protected void onStart() {
        super.onStart();
        if (!PanoramaUtils.isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (imageUri == null) {
            return;
        }
        // Checked on every start because the file may be deleted while the activity is stopped.
        if (!isFileExisting(imageUri)) {
            showMissingFileDialog();
            return;
        }

        if (this.panoView != null) {
            this.panoView.resumeRendering();
            // Controls appear here only if the image is already loaded; otherwise onPanoramaReady
            // shows them when the load completes.
            if (this.mLoaded && this.panoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                showControls();
            }

            // A cardboard launch is switched to stereo mode here, after rendering has resumed.
            if (isInCardboard) {
                panoView.setDisplayMode(VrWidgetView.DisplayMode.FULLSCREEN_STEREO);
            }
        }
    }

    protected void onStop() {
        super.onStop();
        if (this.panoView != null) {
            this.panoView.pauseRendering();
            // In stereo mode the controls were already hidden by onDisplayModeChanged.
            if (this.panoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                hideControls();
            }
        }
    }

    private boolean handleIntent(Intent intent) {
        Log.d(TAG, "handle intent: " + intent.getData());
        this.imageUri = intent.getData();
        if (this.imageUri == null) {
            return false;
        }

        isInPanoramaAlbum = intent.getBooleanExtra("is-in-panorama-album", false);
        isInCardboard = intent.getBooleanExtra("is-in-cardboard", false);
        mediaSetPath = intent.getStringExtra("media-set-path");
        photoIndex = intent.getIntExtra("media-item-index", -1);
        sortType = intent.getIntExtra("media-set-sort-type", 21);
        isPanoramaTypePanop = intent.getBooleanExtra("is-panorama-type-panop", false);
        Log.v(TAG, "mIsPanoramaTypePanop " + isPanoramaTypePanop);
        // Navigation needs both a set path and a position; either one missing disables it while
        // still showing the image.
        if ((mediaSetPath == null) || (photoIndex == -1)) {
            canNavigate = false;
            return true;
        }

        mediaSet = ((EPhotoAppImpl) getApplication()).getDataManager().getMediaSet(mediaSetPath);
        // A missing set or one with zero or one item leaves nothing to step to.
        if ((mediaSet == null) || (mediaSet.getMediaItemCount() <= 1)) {
            canNavigate = false;
            return true;
        }
        canNavigate = true;
        // The sort is applied before any getMediaItem call, so photoIndex is looked up under the
        // order the caller passed.
        mediaSet.setSortType(sortType);
        return true;
    }

    private void startImageLoad() {
        // Cancelling keeps a slower earlier decode from replacing the newer image in
        // onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        this.loadTask = new ImageLoadTask();
        // The task checks the pair's Uri only for null; it opens the stream from the imageUri
        // field.
        this.loadTask.execute(Pair.create(imageUri, options));
    }

    private void initViews() {
        setContentView(R.layout.activity_simple_vr_panorama);
        this.panoView = (VrPanoramaView) findViewById(R.id.pano_photo_view);
        this.panoView.setEventListener(new PanoramaEventListener());
        this.panoView.setInfoButtonEnabled(false);
        this.panoView.setFullscreenButtonEnabled(false);
        // The stereo button is off if cardboard is disabled, in lockscreen mode or on a low-memory
        // device.
        this.panoView.setStereoModeButtonEnabled(!PanoramaUtils.isEnableCardboard()
                || isLockscreenMode() || EPhotoUtils.isLowMemoryDevice() ? false : true);
        // Without a gyroscope the view is moved by touch alone.
        this.panoView.setPureTouchTracking(!PanoramaUtils.isGyroAvailable(this));

        ImageView btnNext = (ImageView) findViewById(R.id.next_image);
        ImageView btnPrev = (ImageView) findViewById(R.id.prev_image);
        // When navigation is off, the buttons get no listener and are also removed from the
        // layout.
        btnNext.setOnClickListener(canNavigate ? navigationClickListener : null);
        btnPrev.setOnClickListener(canNavigate ? navigationClickListener : null);
        btnNext.setVisibility(canNavigate ? View.VISIBLE : View.GONE);
        btnPrev.setVisibility(canNavigate ? View.VISIBLE : View.GONE);

        ImageView viewIndicatorView = (ImageView) findViewById(R.id.view_indicator_circle);
        viewIndicator = (ImageView) findViewById(R.id.view_indicator);
        viewIndicatorView.setVisibility(PanoramaUtils.isEnableHeadRotationIndicator() ? View.VISIBLE : View.GONE);
        viewIndicator.setVisibility(PanoramaUtils.isEnableHeadRotationIndicator() ? View.VISIBLE : View.GONE);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        controlLayout = (ViewGroup) findViewById(R.id.panorama_common_control);

        progressBar = (ProgressBar) findViewById(R.id.progress_indicator);
    }

    private void navigate(int offset) {
        if (!canNavigate) {
            return;
        }

        int lastPhotoIndex = photoIndex;
        MediaItem item;
        // Step through the set, wrapping around, until an item the VR viewer supports is found
        do {
            // Adding the item count keeps the sum non-negative for offset -1. For example, with 5
            // items, index 0 and offset -1, (0 - 1 + 5) % 5 = 4, which wraps to the last item.
            photoIndex = (photoIndex + offset + mediaSet.getMediaItemCount()) % mediaSet.getMediaItemCount();
            item = mediaSet.getMediaItem(photoIndex, 1).get(0);
        } while (item != null && !GalleryUtils2.isVrMedia(item.getMimeType()));
        // A null item stops the search, and the old position is restored.
        if (item == null) {
            photoIndex = lastPhotoIndex;
            return;
        }
        // Wrapping back to the starting position means no other VR item was found, so nothing
        // changes.
        if (lastPhotoIndex == photoIndex) {
            return;
        }

        vibrator.vibrate(50);
        // Videos are handed to the video activity with the same set, sort and index, so navigation
        // can continue there. is-in-cardboard carries the current stereo state, and this activity
        // finishes so Back does not return to it.
        if (item.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
            Intent intent = new Intent();
            intent.setClass(this, SimpleVrVideoActivity.class);
            intent.setData(item.getContentUri());
            intent.putExtra("launch-from-gallery", true);
            intent.putExtra("launch-from-next-panorama", true);
            intent.putExtra("media-set-path", mediaSetPath);
            intent.putExtra("media-set-sort-type", sortType);
            intent.putExtra("media-item-index", photoIndex);
            intent.putExtra("is-in-panorama-album", isInPanoramaAlbum);
            intent.putExtra("is-in-cardboard", panoView.getDisplayMode() == VrWidgetView.DisplayMode.FULLSCREEN_STEREO);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
            return;
        }

        // Clearing mLoaded stops onStart from showing controls before the new image is ready.
        mLoaded = false;
        imageUri = item.getContentUri();
        startImageLoad();
        sendPanoDataChange(this, photoIndex, mediaSetPath);
    }

    /**
     * Broadcasts the new position and set path under a custom action whenever an image is replaced
     * in place.
     */
    public static void sendPanoDataChange(Activity activity, int photoIndex, String mediaSetPath) {
        Intent intent = new Intent("ACTION_PANO_DATA_CHANGE");
        intent.putExtra("photo-index", photoIndex);
        intent.putExtra("photo-media-set-path", mediaSetPath);
        activity.sendBroadcast(intent);
    }

    /**
     * A file counts as existing when the resolver query returns a cursor with at least one row; a
     * null cursor or zero rows counts as missing.
     */
    private boolean isFileExisting(Uri uri) {
        Cursor cr = null;
        try {
            cr = getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA
            }, null, null, null);
            if ((cr != null) && (cr.getCount() > 0)) {
                return true;
            }
            return false;
        } finally {
            Utils.closeSilently(cr);
        }
    }

    /**
     * The dialog's only exit is OK, which finishes the activity.
     */
    private void showMissingFileDialog() {
        AlertDialog alert = new AlertDialog.Builder(this)
            .setMessage(R.string.file_not_exist)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    class ImageLoadTask extends AsyncTask<Pair<Uri, VrPanoramaView.Options>, Void, Bitmap> {
        protected Bitmap doInBackground(Pair<Uri, VrPanoramaView.Options>... params) {
            if ((params == null) || (params.length < 1) || (params[0] == null)
                    || (params[0].first == null)) {
                return null;
            }

            Bitmap retVal = null;
            InputStream bitmapStream = null;
            try {
                bitmapStream = getContentResolver().openInputStream(imageUri);
                VrPanoramaView.Options viewOptions = params[0].second;
                // Decodes at full resolution; a stream that cannot be decoded yields null and
                // leads to the missing-file dialog.
                retVal = BitmapFactory.decodeStream(bitmapStream);
                if (retVal == null) {
                    return null;
                }

                // Only panop-type images are reduced to MAX_PANORAMA_SIZE before rotation.
                if (isPanoramaTypePanop) {
                    retVal = BitmapUtils.resizeDown(retVal, MediaItem.MAX_PANORAMA_SIZE, true);
                }

                if (retVal == null) {
                    return null;
                }

                // Rotates by the EXIF orientation read from the same URI, so the widget receives
                // an upright bitmap.
                int orientation = GalleryUtils.getImageOrientation(SimpleVrPanoramaActivity.this, imageUri);
                long t = System.currentTimeMillis();
                retVal = BitmapUtils.rotateBitmap(retVal, orientation, true);
                Log.v(TAG, "rotateBitmapByExifInterfaceOrientation takes "
                        + (System.currentTimeMillis() - t) + " ms, orientation " + orientation);
            } catch(IOException e) {
                Log.e(TAG, "Could not load file: " + e);
            } finally {
                Utils.closeSilently(bitmapStream);
            }
            return retVal;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                SimpleVrPanoramaActivity.this.showMissingFileDialog();
                return;
            }

            // The progress bar stays visible and the widget stays hidden until onLoadSuccess leads
            // to onPanoramaReady.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            panoView.setVisibility(View.INVISIBLE);
            panoView.loadImageFromBitmap(bitmap, options);

            // The previous bitmap is recycled only after the new one is passed to the widget; the
            // field then keeps the current bitmap for the next swap.
            if (SimpleVrPanoramaActivity.this.bitmap != null &&
                    !SimpleVrPanoramaActivity.this.bitmap.isRecycled()) {
                SimpleVrPanoramaActivity.this.bitmap.recycle();
            }
            SimpleVrPanoramaActivity.this.bitmap = bitmap;
        }
    }

    private class PanoramaEventListener extends VrPanoramaEventListener {
        // A head rotation of exactly (0, -90) means the renderer may be frozen; retry a few times
        private boolean checkHeadRotation() {
            panoView.getHeadRotation(headRotation);
            Log.v(TAG, "ensureHeadRotation " + Arrays.toString(headRotation));
            // A rotation of exactly (0, -90) is treated as a possible freeze. reloadCount rises 0,
            // 1, 2, 3, and on the fourth check the count is 3, so the panorama is shown whatever
            // the rotation.
            if ((reloadCount < 3) && (0 == headRotation[0]) && (-90 == headRotation[1])) {
                reloadCount++;
                Log.w(TAG, "maybe freeze, try to reload " + reloadCount);
                // Posted so the reload runs after the current callback returns.
                panoView.post(() -> reloadPanorama());
                return false;
            }
            return true;
        }

        private void reloadPanorama() {
            panoView.pauseRendering();
            panoView.resumeRendering();
            // After 300 ms onPanoramaReady runs again and checks the rotation once more.
            panoView.postDelayed(() -> onPanoramaReady(), 300);
        }

        private void onPanoramaReady() {
            if (!checkHeadRotation()) {
                return;
            }

            reloadCount = 0;
            mLoaded = true;
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            panoView.setVisibility(View.VISIBLE);
            // Vertical tracking and controls are restored only in embedded mode; in stereo the
            // controls stay hidden.
            if (panoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                PanoramaUtils.enableVerticalTracking(panoView);
                showControls();
            }
        }

        public void onClick() {
            // Only in stereo mode does a tap advance to the next VR item; taps in other modes are
            // ignored.
            if (panoView.getDisplayMode() != VrWidgetView.DisplayMode.FULLSCREEN_STEREO) {
                return;
            }

            navigate(1);
        }

        public void onLoadError(String result) {
            // A load error only clears mLoaded; the progress bar stays visible and the widget
            // stays hidden.
            mLoaded = false;
        }

        public void onLoadSuccess() {
            // Resetting the count here gives each newly loaded image its own three retries.
            reloadCount = 0;
            onPanoramaReady();
        }

        @Override
        public void onDisplayModeChanged(int displayMode) {
            super.onDisplayModeChanged(displayMode);
            if (displayMode == VrWidgetView.DisplayMode.EMBEDDED) {
                // Leaving stereo clears the flag, so onStart stops forcing stereo and the next
                // stereo entry shows the hint.
                isInCardboard = false;
            } else if(displayMode == VrWidgetView.DisplayMode.FULLSCREEN_STEREO) {
                hideControls();

                // The hint appears only when the user enters stereo from embedded mode, not on a
                // cardboard launch.
                if (!isInCardboard) {
                    PanoramaUtils.showCardboardHintDialog(SimpleVrPanoramaActivity.this);
                }

                // Posted so the fullscreen switch for multi-window mode runs after this callback
                // finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EPhotoUtils.fullscreenActivityInMultiWindowMode(SimpleVrPanoramaActivity.this, true);
                    }
                });
            }
        }
    }

    @Override
    protected int themeSupport() {
        // This screen supports only the dark theme.
        return SUPPORT_ONLY_DARK_THEME;
    }
}
