/*
 * Plays one 360-degree video in a VR video widget, with a seek bar, a play/pause button, time
 * labels and, when a media set is given, stepping to the next or previous VR item. onCreate reads
 * the intent, builds the views and starts a background load; the widget's event listener then
 * drives the controls on load, on each frame, on taps and on display-mode changes. The fields
 * isPaused and state are shared by the listener, the handler and the lifecycle methods, and
 * restoredPosition/restoredPaused carry a saved position into the next finished load. handleIntent
 * must run before initViews, because initViews reads hasNavigation, and initViews must run before
 * loadVideo, because the load task uses videoView.
 */
package com.teltario.gallery.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.common.Utils;

import com.teltario.gallery.R;
import com.teltario.gallery.util.GalleryUtils2;
import com.google.vr.sdk.widgets.common.VrWidgetView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;

import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.PanoramaUtils;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;

import java.io.IOException;
import java.util.Locale;

public class SimpleVrVideoActivity extends BaseActivity {

    private static final String TAG = "SimpleVrVideoActivity";

    // Video load states
    private static final int PANO_STATE_IDLE = 0;
    /**
     * Set to LOADED by the load-success callback and to ERROR by either failure path; onStart
     * shows the controls only in the LOADED state.
     */
    private static final int PANO_STATE_LOADED = 1;
    private static final int PANO_STATE_ERROR = 2;

    private String mediaSetPath;
    private int mediaSetSortType;
    private MediaSet mediaSet;

    /**
     * Seeks only on user drags; the progress updates made in onNewFrame arrive with fromUser
     * false, so they never seek back into the video.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                videoView.seekTo(progress);
                // The time labels are refreshed only in embedded mode, because the controls are
                // hidden in stereo mode.
                if (videoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                    updateControls();
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private VrVideoView videoView;
    private ImageView playToggleButton;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private VideoLoadTask loadTask;
    private int state = PANO_STATE_IDLE;
    private ProgressBar progressIndicator;
    private Uri uri;
    private Vibrator vibrator;
    private VrVideoView.Options videoOptions = new VrVideoView.Options();
    private boolean isPaused = false;
    /**
     * Position and pause flag from saved instance state, applied and then cleared by the next
     * successful load.
     */
    private long restoredPosition = 0;
    private boolean restoredPaused = false;
    private boolean isInPanoramaAlbum;
    private ImageView viewIndicator;
    /**
     * Filled by getHeadRotation; only element 0 is used, as the rotation of the on-screen
     * direction indicator.
     */
    private float[] headRotation = new float[2];
    /**
     * True when the video should open, or is shown, in fullscreen stereo mode; it also stops the
     * cardboard hint dialog from appearing again.
     */
    private boolean isInCardboard;
    private boolean hasNavigation = true;
    private int itemIndex = -1;
    /**
     * Time of the previous stereo-mode tap, used to tell a double tap from a single tap.
     */
    private long lastClickTime = -1;
    private ViewGroup videoControls;
    /**
     * Acts as a cancel flag for a pending single tap: a double tap sets it so the delayed
     * single-tap message that follows does nothing.
     */
    private boolean controlsHidden = false;
    private ViewGroup controlsContainer;

    private static final int MSG_SINGLE_TAP = 1;
    private static final int MSG_DOUBLE_TAP = 2;
    private static final int MSG_DRAW_SPHERE_VIEW = 3;

    /**
     * Runs on the main thread, so tap handling and indicator updates touch the views in order with
     * the other UI code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SINGLE_TAP:
                    // Example: tap at 0 ms queues a single tap for 250 ms; a second tap at 100 ms
                    // sends a double tap at once, which sets controlsHidden, so when the single
                    // tap arrives at 250 ms it is skipped.
                    if (!controlsHidden) {
                        vibrator.vibrate(50);
                        controlsHidden = false;
                        navigateItem(1);
                    }
                    break;
                case MSG_DOUBLE_TAP:
                    togglePlayback();
                    controlsHidden = true;
                    break;
                case MSG_DRAW_SPHERE_VIEW:
                    videoView.getHeadRotation(headRotation);
                    viewIndicator.setRotation(headRotation[0]);
                    // Reschedules itself every 100 ms until hideControls removes the pending
                    // message.
                    handler.sendEmptyMessageDelayed(MSG_DRAW_SPHERE_VIEW, 100);
            }
        }
    };

    private class VideoLoadTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A missing URI or an IOException gives false; only the spinner is hidden here, and
            // state is set to ERROR only in the exception case.
            if (!aBoolean) {
                if (progressIndicator != null) {
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
                return;
            }
            // A load restarts from the beginning in the playing state unless a saved position and
            // pause state were restored, so the seek bar and isPaused are set together.
            videoView.seekTo(restoredPosition);
            // The duration is read again here so the seek bar range matches the video just loaded.
            seekBar.setMax((int) videoView.getDuration());
            seekBar.setProgress((int) restoredPosition);
            isPaused = restoredPaused;
            // Cleared so that a later load, such as one started by navigation, starts at position
            // zero and plays.
            restoredPosition = 0;
            restoredPaused = false;
            if (isPaused) {
                videoView.pauseVideo();
            } else {
                videoView.playVideo();
            }
        }

        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... params) {
            try {
                if (params == null || params.length < 1
                        || params[0] == null || params[0].first == null) {
                    return false;
                }
                // Triggers onProgressUpdate on the main thread, which shows the spinner while the
                // load call runs.
                publishProgress();

                videoView.loadVideo(params[0].first, params[0].second);
            } catch (IOException e) {
                state = PANO_STATE_ERROR;
                Log.e(TAG, "Could not open video: " + e);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }


    private class VideoEventListener extends VrVideoEventListener {
        @Override
        public void onLoadSuccess() {
            // The spinner shown by the load task is hidden here as well as in onPostExecute.
            state = PANO_STATE_LOADED;
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.INVISIBLE);
            }
            // In stereo mode the controls stay hidden, so the range and labels are set only when
            // the video is embedded.
            if (videoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                PanoramaUtils.enableVerticalTracking(videoView);
                showControls();
                seekBar.setMax((int) videoView.getDuration());
                updateControls();
            }
        }

        @Override
        public void onLoadError(String errorMessage) {
            state = PANO_STATE_ERROR;
            Log.d(TAG, "Error loading video: " + errorMessage);
        }

        @Override
        public void onClick() {
            // Taps are handled only in fullscreen stereo, where the on-screen controls cannot be
            // used.
            if (videoView.getDisplayMode() != VrWidgetView.DisplayMode.FULLSCREEN_STEREO) {
                return;
            }
            controlsHidden = false;
            long clickTime = System.currentTimeMillis();

            // Two taps less than 250 ms apart count as a double tap; any other tap is delayed by
            // the same 250 ms so a second tap can still make it a double.
            if (clickTime - lastClickTime < 250) {
                handler.sendEmptyMessage(MSG_DOUBLE_TAP);
            } else {
                handler.sendEmptyMessageDelayed(MSG_SINGLE_TAP, 250);
            }
            lastClickTime = clickTime;
        }

        @Override
        public void onNewFrame() {
            // Runs on every frame, so in embedded mode the labels and seek bar follow playback
            // without a separate timer.
            if (videoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                updateControls();
                seekBar.setProgress((int) videoView.getCurrentPosition());
            }
        }

        @Override
        public void onCompletion() {
            // At the end the video returns to the start; isPaused is not changed here.
            videoView.seekTo(0);
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            super.onDisplayModeChanged(newDisplayMode);
            // Leaving stereo mode clears the flag, so a later switch back to stereo shows the
            // cardboard hint again.
            if (newDisplayMode == VrWidgetView.DisplayMode.EMBEDDED) {
                isInCardboard = false;
            } else if (newDisplayMode == VrWidgetView.DisplayMode.FULLSCREEN_STEREO) {
                hideControls();
                // The hint is skipped when the activity was launched straight into cardboard mode.
                if (!isInCardboard)
                    PanoramaUtils.showCardboardHintDialog(SimpleVrVideoActivity.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EPhotoUtils.fullscreenActivityInMultiWindowMode(SimpleVrVideoActivity.this, true);
                    }
                });
            }
        }
    }


    /**
     * Also stops the head-rotation indicator loop, so it does not run while the controls are
     * hidden.
     */
    private void hideControls() {
        controlsContainer.setVisibility(View.INVISIBLE);
        videoControls.setVisibility(View.INVISIBLE);
        handler.removeMessages(MSG_DRAW_SPHERE_VIEW);
    }

    private void showControls() {
        controlsContainer.setVisibility(View.VISIBLE);
        videoControls.setVisibility(View.VISIBLE);
        // The indicator loop starts only when the head-rotation indicator is enabled; otherwise
        // the indicator views are hidden by initViews.
        if (PanoramaUtils.isEnableHeadRotationIndicator())
            handler.sendEmptyMessageDelayed(MSG_DRAW_SPHERE_VIEW, 100);
    }

    /**
     * Returns false only when the intent has no data URI; a missing media set just turns
     * navigation off.
     */
    private boolean handleIntent(Intent intent) {
        Log.d(TAG, "handle intent: " + intent.getData());
        uri = intent.getData();
        if (uri == null)
            return false;

        isInPanoramaAlbum = intent.getBooleanExtra("is-in-panorama-album", false);
        isInCardboard = intent.getBooleanExtra("is-in-cardboard", false);
        mediaSetPath = intent.getStringExtra("media-set-path");
        itemIndex = intent.getIntExtra("media-item-index", -1);
        // The sort type defaults to 21 when the extra is absent and is applied to the media set
        // before items are fetched by index.
        mediaSetSortType = intent.getIntExtra("media-set-sort-type", 21);

        if (mediaSetPath != null && itemIndex != -1) {
            EPhotoAppImpl app = (EPhotoAppImpl) getApplication();
            mediaSet = app.getDataManager().getMediaSet(mediaSetPath);
            // Navigation needs a set path, a valid index and a set with more than one item.
            if (mediaSet != null && mediaSet.getMediaItemCount() > 1) {
                hasNavigation = true;
                mediaSet.setSortType(mediaSetSortType);
            } else {
                hasNavigation = false;
            }
        } else {
            hasNavigation = false;
        }

        return true;
    }

    /**
     * Every load uses the default format and mono input; the options object is reused for all
     * loads.
     */
    private void loadVideo() {
        videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;

        // A load still running is cancelled, interrupting its thread, so an older load cannot
        // finish after a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new VideoLoadTask();
        loadTask.execute(Pair.create(uri, videoOptions));
    }

    private void initViews() {
        setContentView(R.layout.activity_simple_vr_video);

        videoView = (VrVideoView) findViewById(R.id.pano_video_view);
        videoView.setEventListener(new VideoEventListener());
        videoView.setInfoButtonEnabled(false);
        videoView.setFullscreenButtonEnabled(false);
        // The stereo button is offered only when cardboard is enabled, the activity is not in
        // lockscreen mode and the device is not low on memory.
        videoView.setStereoModeButtonEnabled(PanoramaUtils.isEnableCardboard() && !isLockscreenMode()
                && !EPhotoUtils.isLowMemoryDevice());
        // Without a gyroscope the view is turned only by touch.
        videoView.setPureTouchTracking(!PanoramaUtils.isGyroAvailable(this));
        state = PANO_STATE_IDLE;

        ImageView nextImage = (ImageView) findViewById(R.id.next_image);
        ImageView prevImage = (ImageView) findViewById(R.id.prev_image);
        // With no navigation the arrows are removed from the layout and get no listener, so
        // navigateItem is not reached through them.
        nextImage.setOnClickListener(hasNavigation ? clickListener : null);
        prevImage.setOnClickListener(hasNavigation ? clickListener : null);
        nextImage.setVisibility(hasNavigation ? View.VISIBLE : View.GONE);
        prevImage.setVisibility(hasNavigation ? View.VISIBLE : View.GONE);

        ImageView circleView = (ImageView) findViewById(R.id.view_indicator_circle);
        viewIndicator = (ImageView) findViewById(R.id.view_indicator);
        circleView.setVisibility(PanoramaUtils.isEnableHeadRotationIndicator() ? View.VISIBLE : View.GONE);
        viewIndicator.setVisibility(PanoramaUtils.isEnableHeadRotationIndicator() ? View.VISIBLE : View.GONE);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        controlsContainer = (ViewGroup) findViewById(R.id.panorama_common_control);

        progressIndicator = (ProgressBar) findViewById(R.id.progress_indicator);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        currentTimeView = (TextView) findViewById(R.id.current_time);
        durationView = (TextView) findViewById(R.id.duration);
        playToggleButton = (ImageView) findViewById(R.id.play_toggle_button);
        playToggleButton.setOnClickListener(clickListener);

        videoControls = (ViewGroup) findViewById(R.id.panorama_video_control);
    }

    /**
     * One listener serves the play button and both arrows, dispatching on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.play_toggle_button:
                    togglePlayback();
                    break;
                case R.id.next_image:
                    navigateItem(1);
                    break;
                case R.id.prev_image:
                    navigateItem(-1);
                    break;
            }
        }
    };

    /**
     * Walks the media set in steps of delta, wrapping at both ends, until it finds a VR item; a
     * panorama image hands off to the panorama activity, and a video reloads in place.
     */
    private void navigateItem(int delta) {
        if (!hasNavigation)
            return;
        MediaItem item;
        int previousIndex = itemIndex;
        // Skip items that are not VR media
        do {
            // Adding the count keeps the index non-negative before the modulo; with 5 items, index
            // 0 and delta -1 gives (0 - 1 + 5) % 5 = 4.
            itemIndex = (itemIndex + delta + mediaSet.getMediaItemCount()) % mediaSet.getMediaItemCount();
            item = mediaSet.getMediaItem(itemIndex, 1).get(0);
        } while (item != null && !GalleryUtils2.isVrMedia(item.getMimeType()));

        // If the walk returns to the starting index, or an item cannot be fetched, the index is
        // restored and nothing changes.
        if (item == null || previousIndex == itemIndex) {
            itemIndex = previousIndex;
            return;
        }
        vibrator.vibrate(50);
        // Panorama images open in the panorama viewer
        if (item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
            Intent intent = new Intent();
            intent.setClass(this, SimpleVrPanoramaActivity.class);
            intent.setData(item.getContentUri());
            intent.putExtra("launch-from-gallery", true);
            intent.putExtra("launch-from-next-panorama", true);
            intent.putExtra("media-set-path", mediaSetPath);
            intent.putExtra("media-set-sort-type", mediaSetSortType);
            intent.putExtra("media-item-index", itemIndex);
            intent.putExtra("is-in-panorama-album", isInPanoramaAlbum);
            // The stereo state is passed on so the panorama activity reopens in cardboard mode if
            // this view was in it.
            intent.putExtra("is-in-cardboard", videoView.getDisplayMode() == VrWidgetView.DisplayMode.FULLSCREEN_STEREO);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else {
            // The video is reloaded in this activity, and the panorama activity's helper reports
            // the new index for the set.
            state = PANO_STATE_IDLE;
            uri = item.getContentUri();
            loadVideo();
            SimpleVrPanoramaActivity.sendPanoDataChange(this, itemIndex, mediaSetPath);
        }
    }

    /**
     * Queries the content resolver for the data column; a null or empty cursor means the media is
     * gone, and the cursor is closed in every case.
     */
    private boolean fileExists(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return false;
            }

            return true;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    private void showFileNotExistDialog() {
        // The dialog can be closed only with OK, which finishes the activity, so the user cannot
        // stay on a missing file.
        Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.file_not_exist)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Example: 3725000 ms is 3725 s, giving hours 1, minutes 2, seconds 5 and "1:02:05"; 65000 ms
     * gives "01:05". Locale.US keeps the digits ASCII.
     */
    private String formatTime(long millis) {
        int totalSeconds = (int) millis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * The widget is told first, then the flag is flipped and the button icon redrawn from the new
     * flag.
     */
    private void togglePlayback() {
        if (isPaused) {
            videoView.playVideo();
        } else {
            videoView.pauseVideo();
        }
        isPaused = !isPaused;
        updateControls();
    }

    private void updateControls() {
        currentTimeView.setText(formatTime(videoView.getCurrentPosition()));
        durationView.setText(formatTime(videoView.getDuration()));
        // A paused video shows the play icon and a playing one the pause icon.
        int resId = isPaused ? R.drawable.asus_gallery_play_ic_selector
                : R.drawable.asus_gallery_pause_ic_selector;
        playToggleButton.setImageResource(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only when landscape is supported are the control panel's bottom margin and horizontal
        // padding reloaded from resources for the new configuration; the vertical padding is kept.
        if (PanoramaUtils.isSupportLandscape()) {
            Resources resources = getResources();
            int bottomMargin = resources.getDimensionPixelSize(R.dimen.video_control_ui_marginBottom);
            int hPadding = resources.getDimensionPixelSize(R.dimen.video_control_ui_hPadding);
            View videoControlPanel = findViewById(R.id.panorama_video_control);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoControlPanel.getLayoutParams();
            // Layout params are created when the panel has none, so the margin can still be set.
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.bottomMargin = bottomMargin;
            videoControlPanel.setLayoutParams(layoutParams);
            videoControlPanel.setPadding(hPadding, videoControlPanel.getPaddingTop(),
                    hPadding, videoControlPanel.getPaddingBottom());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalleryUtils2.prepareActivity(this);
        PanoramaUtils.checkPermission(this);
        // Without storage or URI permission onCreate returns before any views exist, which is why
        // the lifecycle methods check videoView for null.
        if (!PanoramaUtils.isUriPermissionGranted(this) && !EPhotoUtils.hasStoragePermission(this)) {
            return;
        }

        if (!handleIntent(getIntent())) {
            Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initViews();
        loadVideo();

        // Vertical tracking is turned on here only when not entering cardboard mode; the
        // load-success callback turns it on for embedded mode.
        if (!isInCardboard) {
            PanoramaUtils.enableVerticalTracking(videoView);
        }
        // The analytics event is skipped when this activity was reached by stepping from the
        // panorama viewer.
        if (!getIntent().getBooleanExtra("launch-from-next-panorama", false)) {
            boolean fromGallery = getIntent().getBooleanExtra("launch-from-gallery", false);
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Panorama Video", fromGallery ? "Gallery" : "Others", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the widget; it may be null when onCreate returned early.
        if (videoView != null) {
            videoView.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Recreating makes onCreate read the new intent from scratch.
        setIntent(intent);
        recreate();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (videoView == null) {
            return;
        }
        // The values are also kept in restoredPosition and restoredPaused so the next finished
        // load applies them.
        long progressTime = savedInstanceState.getLong("progressTime");
        videoView.seekTo(progressTime);
        seekBar.setMax((int) savedInstanceState.getLong("videoDuration"));
        seekBar.setProgress((int) progressTime);
        isPaused = savedInstanceState.getBoolean("isPaused");
        restoredPosition = progressTime;
        restoredPaused = isPaused;
        if (isPaused) {
            videoView.pauseVideo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (videoView != null) {
            // Saved only when the views exist; onRestoreInstanceState returns early in the same
            // case.
            outState.putLong("progressTime", videoView.getCurrentPosition());
            outState.putLong("videoDuration", videoView.getDuration());
            outState.putBoolean("isPaused", isPaused);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The portrait lock is requested on each start unless landscape is supported.
        if (!PanoramaUtils.isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The file is checked on each start, so media deleted while the activity was stopped
        // brings up the not-found dialog instead of rendering.
        if (uri != null && !fileExists(uri)) {
            showFileNotExistDialog();
            return;
        }
        if (videoView != null) {
            videoView.resumeRendering();
            // Controls come back only once the video has loaded and only in embedded mode.
            if (state == PANO_STATE_LOADED && videoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                showControls();
                updateControls();
            }
            // An activity launched or resumed in cardboard mode goes straight back to fullscreen
            // stereo.
            if (isInCardboard) {
                videoView.setDisplayMode(VrWidgetView.DisplayMode.FULLSCREEN_STEREO);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            videoView.pauseRendering();

            if (videoView.getDisplayMode() == VrWidgetView.DisplayMode.EMBEDDED) {
                hideControls();
            }
        }
        // Marking the video paused makes the icon show play and lets the next toggle start
        // playback.
        isPaused = true;
    }

    /**
     * Only the dark theme is supported.
     */
    @Override
    protected int themeSupport() {
        return SUPPORT_ONLY_DARK_THEME;
    }
}
