/*
 * Video editor screen that loads a clip from the launching intent's URI or FilePath extra and
 * rejects wrong formats, unreadable durations and clips over an hour. Edits (trim through an
 * external screen, mute, music, reset) are kept in trimInfo and musicSelection. After each edit
 * the player gets applyTrim plus a Task that re-sets the music and posts MSG_REFRESH_PLAYER.
 * Export runs SavingTask to list scale-down options, then ExportCallback and AccessCallback start
 * a service. Its broadcasts reach SavingReceiver, become handler messages that update progress,
 * and end by showing the result and finishing with the saved URI.
 */
package com.teltario.microfilm.preview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import base.BaseActivity;

import cleanup.CloseUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.PermissionSettingActivity;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.gallery.util.SafUtils;
import com.teltario.microfilm.music.SelectMusicView;

import common.StorageUtils;
import common.Task;

import com.teltario.microfilm.preview.dialog.ConfirmDiscardDialogCreator;
import com.teltario.microfilm.preview.dialog.ConfirmSaveChangeDialog;
import com.teltario.microfilm.preview.dialog.ConfirmSaveDialogCreator;
import com.teltario.microfilm.transcoder.ScaleDownUtils;
import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import editor.EditorFeatures;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import mediastore.MediaStoreUris;

import music.MusicParams;

import reset.ResetMarker;

import trim.VideoTrimParams;


public class VideoEditorActivity extends BaseActivity {

    static final String TAG = "VideoEditorActivity";

    /**
     * Static, so shared by every instance of this activity; isSaving reports it and stopEncoding
     * resets it to false.
     */
    private static boolean stopping;
    /**
     * Incremented only for configuration changes handled while no progress dialog shows; static,
     * so other code can read it through getConfigChangeCount.
     */
    private static int configChangeCount;

    /**
     * Supported formats
     */
    public static final String[] SUPPORTED_FORMATS = new String[]{".mp4"};

    /**
     * Longest accepted clip in milliseconds: 3,600,000 ms is 60 minutes, the same 60 shown in the
     * duration-exceeded message.
     */
    private static final long LIMIT_DURATION = 3600000L;

    /**
     * Request code for the trim screen; onActivityResult reads KEY_START_MS and KEY_END_MS from
     * its result.
     */
    private static final int RESULT_TRIM = 100;

    /**
     * Request code for PermissionSettingActivity; an OK result loads the video, anything else
     * finishes.
     */
    private static final int RESULT_PERMISSION = 101;

    /**
     * Values for exportAction. Every editor button sets STEP_FORWARD, a shown export result turns
     * it into STEP_BACKWARD, and reset sets 0. confirmExit compares with 2 to pick
     * leave_dialog_content.
     */
    private static final int STEP_FORWARD = 1;

    private static final int STEP_BACKWARD = 2;

    /**
     * Encode service broadcasts, registered as not exported so only this app can deliver them;
     * ACTN_STOP is the opposite direction, sent to the service to stop it.
     */
    private static final String ACTN_PROCESSING = "com.teltario.gallery.videditor.ACTN_PROCESSING";
    private static final String ACTN_SUCCESS = "com.teltario.gallery.videditor.ACTN_SUCCESS";
    private static final String ACTN_FAILED = "com.teltario.gallery.videditor.ACTN_FAILED";
    private static final String ACTN_INTRPT = "com.teltario.gallery.videditor.ACTN_INTRPT";
    private static final String ACTN_STOP = "com.teltario.gallery.videditor.ACTN_STOP";
    /**
     * Broadcasts from the external trim service, registered as exported because they come from
     * another package.
     */
    private static final String ACTN_TRIM_COMPLETED = "com.teltario.ephotoburst.app.trim.completed";
    private static final String ACTN_TRIM_ERROR = "com.teltario.ephotoburst.app.trim.error";
    private static final String ACTN_TRIM_CANCELLED = "com.teltario.ephotoburst.app.trim.cancelled";
    private static final String ACTN_TRIM_PROGRESS_UPDATED = "com.teltario.ephotoburst.app.trim.progress_updated";

    /**
     * Read as a float and multiplied by 100, so 0.42 reaches the dialog as 42. EXTRA_PROGRESS from
     * the trim service is passed through as an int unchanged.
     */
    private static final String EXTRA_PROGRESS_PCT = "PROGRESS_PCT";
    private static final String EXTRA_PROGRESS = "com.teltario.ephotoburst.app.trim.extra.progress";
    private static final String EXTRA_TRIM_PATH = "com.teltario.ephotoburst.app.trim.extra.path";
    /**
     * When true on a failed encode, the result carries title_file_size_exceeds as detail, so
     * MSG_SHOW_RESULT shows a dialog instead of a toast.
     */
    private static final String EXTRA_MPEG4WRITER_SIZE_LIMITATION = "MPEG4WRITER_SIZE_LIMITATION";

    /**
     * Handler message type.
     */
    static final int MSG_REFRESH_PLAYER = 1;

    static final int MSG_VIDEO_FINISHED = 0;

    static final int MSG_HIDE_MUSIC_VIEW = 10;

    static final int MSG_SHOW_MUSIC_VIEW = 11;

    static final int MSG_WRITE_COMPLETED = 21;

    static final int MSG_WRITING = 20;

    static final int MSG_SHOW_RESULT = 22;

    /**
     * Saving result receiver.
     */
    private SavingReceiver savingReceiver = new SavingReceiver();

    /**
     * Trim result receiver, for broadcasts sent by the trim service of the companion app.
     */
    private SavingReceiver trimReceiver = new SavingReceiver();

    /**
     * Content URI from the launching intent; may be null when only the FilePath extra was given,
     * yet it is what the trim screen and trim service receive.
     */
    private Uri videoUri;

    /**
     * When the intent has no FilePath, loadVideo looks it up in MediaStore from the URI's id;
     * exports are written into this file's folder.
     */
    private String filePath = "";

    private String tempPath = "";

    /**
     * Starts at 0 and moves between STEP_FORWARD and STEP_BACKWARD as described at those
     * constants.
     */
    private int exportAction = 0;

    /**
     * True when rotation metadata is 90 or 270. The view ratio and export size then swap width and
     * height.
     */
    private boolean rotated = false;

    private VideoPlayerPresenter player;

    private VideoSurfaceView surfaceView;

    private MenuItem resetItem;

    private MenuItem exportItem;

    /**
     * Single edit state shared with the player, the export intents and saved instance state:
     * source path, trim range and full duration in ms, volume (1 or 0), and the HDR needsConvert
     * flag.
     */
    private VideoTrimParams.TrimRange trimInfo = new VideoTrimParams.TrimRange();

    /**
     * An empty path means no music. hasUnsavedChanges and trimAllowed both test it that way.
     */
    private MusicParams musicSelection = new MusicParams();
    // Previous music selection, restored when the music view is cancelled
    private MusicParams musicSelectionBackup = new MusicParams();

    private boolean saving;

    private boolean destroyed;

    private int counter;

    private TextView trimButton;

    private TextView soundButton;

    private TextView textButton;

    private TextView musicButton;

    private SelectMusicView musicView;

    // Set while the trim screen is open so onRestart/onStop leave the player alone
    private boolean skipResume = false;

    /**
     * Keeps the HDR conversion toast to once per activity instance.
     */
    private boolean pendingEffectsPrompt;
    /**
     * Blocks repeated toggleSound calls until MSG_VIDEO_FINISHED clears it.
     */
    boolean processing = false;

    /**
     * One-shot flag. ExportCallback raises it before the export dialog closes, and that dialog's
     * dismiss listener clears it instead of restoring portrait.
     */
    private boolean dismissingDialog = false;
    private ActionMode actionMode;

    /**
     * Set by AccessCallback while saving runs. Whenever it is showing, refreshPlayer and
     * onConfigurationChanged return early.
     */
    private ProgressDialog progressDialog;

    /**
     * Only the latest task may show the export dialog; startSaving cancels any earlier one.
     */
    private SavingTask exportTask = null;

    /**
     * Created only for videos on removable storage; onDestroy unregisters it only when it is
     * non-null.
     */
    private SdcardRemovalReceiver removalReceiver;
    /**
     * Receivers, player callbacks and the thread pool post here, so UI work runs on the main
     * thread; the handler keeps only a weak reference to the activity.
     */
    private Handler handler = new ActivityHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Any edit action marks the export step as forward.
            exportAction = STEP_FORWARD;

            switch (v.getId()) {
                case R.id.tv_vid_editor_func_trim:
                    pausePlayer();
                    launchTrimActivity();
                    // Set after launching so the onStop and onRestart around the trim screen leave
                    // the player alone; setupWindow clears it on the next resume.
                    skipResume = true;
                    break;
                case R.id.tv_vid_editor_func_text:
                    onTextClicked();
                    break;
                case R.id.tv_vid_editor_func_sound:
                    toggleSound();
                    break;
                case R.id.tv_vid_editor_func_music:
                    handler.sendEmptyMessage(MSG_SHOW_MUSIC_VIEW);
                    break;
            }
            // HDR sources get a single notice on the first edit other than trim.
            if (trimInfo.needsConvert && v.getId() != R.id.tv_vid_editor_func_trim) {
                if (!pendingEffectsPrompt) {
                    Toast.makeText(VideoEditorActivity.this, getString(R.string.hdr_video_convert_when_effects_edits),
                            Toast.LENGTH_SHORT).show();
                    pendingEffectsPrompt = true;
                }
            }
        }
    };

    @Override
    protected void onCtaStoragePermissionGranted() {
        Log.d(TAG, "onCtaStoragePermissionGranted");
        super.onCtaStoragePermissionGranted();
        // Loads the video before setupWindow, which needs filePath for the aspect ratio.
        loadWithPermission();
        setupWindow();
    }

    /**
     * Returns the current permission state. When it is missing, it also opens
     * PermissionSettingActivity for a result, and onActivityResult later loads the video or
     * finishes.
     */
    private boolean ensureStoragePermission() {
        boolean hasPermission = EPhotoUtils.hasStoragePermission(this);
        if (!hasPermission) {
            Intent permissionIntent = new Intent();
            permissionIntent.setClass(this, PermissionSettingActivity.class);
            permissionIntent.putExtra("need_set_result", true);
            startActivityForResult(permissionIntent, RESULT_PERMISSION);
        }
        return hasPermission;
    }

    public static int getConfigChangeCount() {
        return configChangeCount;
    }

    /**
     * Returns silently when either check fails, leaving loading to the permission result or
     * onCtaStoragePermissionGranted.
     */
    private void loadWithPermission() {
        if (!ensureStoragePermission()) {
            return;
        }
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            return;
        }

        loadVideo();
    }

    /**
     * Order matters: resolve the path, check the suffix, read duration and HDR metadata, and
     * reject bad durations. trimInfo is then set to the whole clip before inflating the layout,
     * because initPlayer hands trimInfo to the player.
     */
    private void loadVideo() {
        videoUri = getIntent().getData();
        filePath = getIntent().getStringExtra("FilePath");

        if (videoUri == null && filePath == null) {
            Log.e(TAG, "null content uri & file path");
            finish();
            return;
        }

        // using content uri first
        if (filePath == null) {
            Log.v(TAG, "MediaStoreHelper.findData from " + videoUri);
            long start = System.currentTimeMillis();
            // Reached only when FilePath was missing, so videoUri is non-null here; the id is the
            // URI's last path segment.
            filePath = MediaStoreUris.findData(getContentResolver(), ContentUris.parseId(videoUri));
            long end = System.currentTimeMillis();
            Log.v(TAG, "MediaStoreHelper.findData get " + filePath + ", it takes " + (end - start)
                    + " ms");
        }

        if (filePath == null) {
            Log.e(TAG, "File not exist");
            Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (SUPPORTED_FORMATS != null) {
            // True when the path ends with none of the suffixes; "clip.MP4" still passes because
            // endsWithSupportedFormat lower-cases the path first.
            boolean unsupportedFormat = Arrays.stream(SUPPORTED_FORMATS).noneMatch(
                    p -> endsWithSupportedFormat(p));
            if (unsupportedFormat) {
                String msg = getString(R.string.multi_video_unsupported_format_resolution);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long duration = -1;
        try {
            mmr.setDataSource(filePath);
            String sDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (sDuration != null) {
                // duration stays -1 when the key is missing or anything in this block throws,
                // which sends the activity into the video_err exit below.
                duration = Integer.parseInt(sDuration);
            }
            // Check for HDR video
            String sColorTransfer = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER);
            String sColorStandard = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_STANDARD);
            // Treated as HDR when the transfer is ST 2084 (PQ) and the primaries are BT.2020; any
            // other pair clears needsConvert.
            if (Integer.parseInt(sColorTransfer) == MediaFormat.COLOR_TRANSFER_ST2084 &&
                    Integer.parseInt(sColorStandard) == MediaFormat.COLOR_STANDARD_BT2020) {
                trimInfo.needsConvert = true;
            } else {
                trimInfo.needsConvert = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "retriever video info failed", e);
        } finally {
            // make sure release resource after using.
            CloseUtils.close(mmr);
        }
        // -1 means the duration could not be read. For example, 3,600,001 ms is over the one-hour
        // limit and also closes the editor.
        if (duration == -1) {
            Toast.makeText(this, R.string.video_err, Toast.LENGTH_SHORT).show();
            finish();
            return;

        } else if (duration > LIMIT_DURATION) {
            String msg = getString(R.string.action_not_allowed);

            try {
                // The formatted message replaces the generic one only if formatting succeeds.
                msg = getString(R.string.multi_video_duration_exceed_limit,
                        String.valueOf(60L));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        }

        // Edits start from the whole clip at full volume, e.g. startMs 0 and endMs 95000 for a
        // 95-second clip.
        trimInfo.path = filePath;
        trimInfo.scaleType = 0;
        trimInfo.startMs = 0;
        trimInfo.endMs = duration;
        trimInfo.duration = duration;
        trimInfo.volume = 1;
        // The layout must be inflated before findViews, and findViews must run before initPlayer,
        // which uses surfaceView and the buttons.
        setContentView(R.layout.activity_video_editor);
        findViews();
        initPlayer();
        onLayoutReady();
        registerSavingReceiver();
        try {
            // Only removable volumes get the removal receiver; getVolumeInfo throwing
            // FileNotFoundException just leaves it unregistered.
            if (StorageUtils.getVolumeInfo(filePath).volume.isRemovable()) {
                removalReceiver = new SdcardRemovalReceiver(this);
                this.registerReceiver(removalReceiver,
                        SdcardRemovalReceiver.filter);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onResume and after permission is granted; it clears skipResume first, so the
     * trim-screen skip lasts exactly one stop and restart.
     */
    private void setupWindow() {
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            return;
        }
        skipResume = false;
        if (EPhotoUtils.hasStoragePermission(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateDimensionRatio();
            EditorFeatures.init(this);
            // Does nothing until findViews has set trimButton.
            updateExportButton();
        }
    }

    private void onTextClicked() {
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<VideoEditorActivity> activityRef;

        public ActivityHandler(VideoEditorActivity activity) {
            this.activityRef = new WeakReference<VideoEditorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditorActivity activity = this.activityRef.get();
            switch (msg.what) {
                // Re-installs the finished callback so the end of playback posts
                // MSG_VIDEO_FINISHED; every edit that re-applies trim or music ends up here.
                case MSG_REFRESH_PLAYER:
                    if (activity.player != null) {
                        activity.player.setFinishedCallback(new VideoPlayerPresenter.FinishedCallback() {
                            @Override
                            public void onFinished() {
                                ActivityHandler.this.sendEmptyMessage(MSG_VIDEO_FINISHED);
                            }
                        });
                    }
                    break;
                case MSG_VIDEO_FINISHED:
                    if (activity.player != null) {
                        activity.player.resetPlayback();
                    }
                    // Re-enables toggleSound once playback has finished and rewound.
                    activity.processing = false;
                    break;
                case MSG_SHOW_MUSIC_VIEW:
                    activity.enterMusicSelectMode();
                    break;
                case MSG_HIDE_MUSIC_VIEW:
                    activity.exitMusicSelectMode();
                    break;

                case MSG_WRITING:
                    if (null != activity.progressDialog) {
                        // arg1 is already a percentage; SavingReceiver scaled it.
                        activity.progressDialog.setProgress(msg.arg1);
                    }
                    break;
                case MSG_WRITE_COMPLETED: {
                    int resultId = msg.arg1;
                    int detailId = msg.arg2;
                    Object extra = msg.obj;
                    // Dismissing the progress dialog here also fires SavingDismissListener, which
                    // sends the service stop or cancel.
                    activity.stopEncoding();
                    if (R.string.vid_edit_toast_export_success == resultId) {
                        try {
                            EPhotoApp app = (EPhotoApp) activity.getApplication();
                            // On success the result is posted from checkGameMetadata on a pool
                            // thread, and the break skips the direct post below; if submit throws,
                            // execution falls through to that post.
                            app.getThreadPool().submit(
                                    callback -> checkGameMetadata(app, activity, resultId, detailId, extra,
                                            callback));
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Message.obtain(this, MSG_SHOW_RESULT, resultId, detailId, extra).sendToTarget();
                    break;
                }
                case MSG_SHOW_RESULT: {
                    int resultId = msg.arg1;
                    // arg1 of 0 marks a cancel, so nothing is shown.
                    if (resultId != 0) {
                        // A detail id turns the result into a dialog titled by arg1; otherwise it
                        // is a toast.
                        if (msg.arg2 != 0) {
                            new AlertDialog.Builder(activity).setTitle(msg.arg1)
                                    .setMessage(msg.arg2)
                                    .setPositiveButton(android.R.string.ok, null).create().show();
                        } else {
                            activity.showToast(activity.getString(resultId));
                        }
                        if (STEP_FORWARD == activity.exportAction) {
                            // After a shown result, confirmExit uses leave_dialog_content instead
                            // of the unsaved-changes text.
                            activity.exportAction = STEP_BACKWARD;
                        }
                        if (R.string.vid_edit_toast_export_success == msg.arg1 || R.string.game_event_vibration_edit_toast == msg.arg1) {
                            // msg.obj is the saved item's Uri from the success broadcast, returned
                            // to the caller.
                            activity.setResult(Activity.RESULT_OK, new Intent().setData((Uri) msg.obj));
                            activity.finish();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Runs on a pool thread; the finally block always posts MSG_SHOW_RESULT back to this
         * handler, so the result appears even if the check throws.
         */
        private Object checkGameMetadata(EPhotoApp app, VideoEditorActivity activity, int resultId,
                                         int detailId, Object extra, ThreadPool.JobContext callback) {
            long start = System.currentTimeMillis();
            boolean hasGameMetaData = false;
            try {
                // This version's video items (LocalVideo) carry no game-recording flag.
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.v(TAG, "hasGameMetaData=" + hasGameMetaData + ", timeParseGameMetaData="
                        + (System.currentTimeMillis() - start) + ", filePath=" + activity.filePath);
                resultId = hasGameMetaData ? R.string.game_event_vibration_edit_toast : resultId;
                Message.obtain(this, MSG_SHOW_RESULT, resultId, detailId, extra).sendToTarget();
            }
            return null;
        }
    }


    /**
     * Closes the editor when storage is removed, ejected or unmounted. The player field is cleared
     * before stopping, so other paths see null instead of a detached player.
     */
    private static class SdcardRemovalReceiver extends BroadcastReceiver {
        public static final IntentFilter filter = new IntentFilter();

        private final WeakReference<VideoEditorActivity> activityRef;

        static {
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // These media broadcasts carry a file URI, and a filter without a data scheme would
            // not match them.
            filter.addDataScheme("file");
        }

        private SdcardRemovalReceiver(VideoEditorActivity activity) {
            this.activityRef = new WeakReference<VideoEditorActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "SdcardRemovalListener onReceive:" + (null == intent ? "null intent" : intent.getAction()));
            VideoEditorActivity activity = this.activityRef.get();
            if (null != activity) {
                VideoPlayerPresenter ap = activity.player;
                activity.player = null;
                if (null != ap) {
                    ap.pause();
                    ap.stopAndDetach(true);
                }
                activity.finish();
            }
        }
    }

    /**
     * Sets the video view's constraint ratio from metadata; a 1920x1080 clip with rotation 90
     * gives "1080:1920". The constraints are reapplied only when the ratio differs from the
     * current one.
     */
    private void updateDimensionRatio() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String widthString;
        String heightString;
        String rotationString;
        try {
            retriever.setDataSource(filePath);
            widthString = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightString = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotationString = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (Exception ex) {
            Log.e(TAG, "updateMicroViewDimensionRatio failed", ex);
            Toast.makeText(this, getString(R.string.video_err), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        } finally {
            // make sure release resource after using.
            CloseUtils.close(retriever);
        }
        try {
            // Also updates the rotated field that ExportCallback uses to swap the export size.
            rotated = ((Integer.parseInt(rotationString) == 90)
                    || (Integer.parseInt(rotationString) == 270));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,
                    getString(R.string.action_not_allowed),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(
                R.id.vv_vid_editor_main).getLayoutParams();
        String dimensionRatio = rotated ? heightString + ":" + widthString
                : widthString + ":" + heightString;
        if (dimensionRatio.equalsIgnoreCase(layoutParams.dimensionRatio)) {
            return;
        }
        ConstraintLayout rootContainer = findViewById(R.id.cl_vid_editor_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.setDimensionRatio(R.id.vv_vid_editor_main, dimensionRatio);
        constraintSet.applyTo(rootContainer);
    }

    /**
     * trimButton is null until findViews runs, so this returns early before the layout exists; the
     * trim button is shown only when EditorFeatures reports support and enablement.
     */
    private void updateExportButton() {
        if (trimButton == null) {
            return;
        }

        boolean showTrimBtn = EditorFeatures.isSupported()
                && EditorFeatures.isEnabled();
        trimButton.setVisibility(showTrimBtn ? View.VISIBLE : View.GONE);
        trimButton.setOnClickListener(clickListener);
    }

    private boolean endsWithSupportedFormat(String format) {
        // The path is lower-cased, so suffixes must be lower case to match.
        String path = filePath.toLowerCase();
        return path.endsWith(format);
    }

    private void onLayoutReady() {
    }

    private void initPlayer() {
        ProgressBar progress = findViewById(R.id.pb_vid_editor_loading);
        ImageView playButton = findViewById(R.id.iv_vid_editor_play);
        SeekBar seekBar = findViewById(R.id.sb_vid_editor);
        TextView startText = findViewById(R.id.tv_vid_editor_cur_time);
        TextView endText = findViewById(R.id.tv_vid_editor_total_time);

        player = new VideoPlayerPresenter(this, surfaceView,
                progress, playButton, seekBar, startText, endText);
        player.setBackgroundView(findViewById(R.id.view_vid_editor_bg));
        // Button listeners and music callbacks are attached only in this Task, after the player
        // has taken trimInfo; until then only the trim button (from updateExportButton) responds.
        player.applyTrim(trimInfo, new Task() {
            @Override
            public void run() {
                player.setMusicSelection(musicSelection);
                player.setScreenListener(new VideoPlayerPresenter.ScreenListener() {
                    @Override
                    public void onKeepAwake() {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onAllowSleep() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                musicButton.setOnClickListener(clickListener);
                soundButton.setOnClickListener(clickListener);
                textButton.setVisibility(View.GONE);
                textButton.setOnClickListener(clickListener);
                musicView.setCallback(new SelectMusicView.SelectMusicCallback() {
                    @Override
                    public void onCancel() {
                        handler.sendEmptyMessage(MSG_HIDE_MUSIC_VIEW);
                        // Restore the previous music path if it changed
                        if (!musicSelectionBackup.getPath().equalsIgnoreCase(musicSelection.getPath())) {
                            // Calls this callback's own onMusicChanged, so restoring goes through
                            // the same pause, re-set and refresh path as a new pick.
                            onMusicChanged(musicSelectionBackup.getPath(), musicSelectionBackup.getDuration());
                        }
                    }

                    @Override
                    public void onConfirm() {
                        handler.sendEmptyMessage(MSG_HIDE_MUSIC_VIEW);
                    }

                    @Override
                    public void onMusicChanged(final String path, int duration) {
                        player.pause();
                        // Clearing first means an empty path leaves no music selected.
                        musicSelection.clear();
                        if (!TextUtils.isEmpty(path)) {
                            musicSelection.setPath(path);
                            musicSelection.setOffset(0);
                            musicSelection.setDuration(duration);
                            musicSelection.setEnabled(false);
                        }
                        player.setMusicSelection(musicSelection);
                        // The player re-installs its finished callback after the new music is
                        // applied.
                        handler.sendEmptyMessage(MSG_REFRESH_PLAYER);
                    }

                });
                updateDimensionRatio();
            }
        });
    }

    private boolean hasUnsavedChanges() {
        // True for a trim range, chosen music, or mute; confirmExit asks before leaving, and the
        // export dialog is told whether anything changed.
        return trimInfo.hasTrim()
                || !TextUtils.isEmpty(musicSelection.getPath())
                || (0.0f == trimInfo.volume);
    }

    /**
     * Matches running services by class name.
     */
    private static boolean isServiceRunning(Context context,
                                            Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any earlier task, whose onPostExecute then returns on isCancelled, so only one
     * export dialog appears.
     */
    private void startSaving() {
        Log.v(TAG, "processSavingVideo " + filePath);

        if (null != exportTask) {
            exportTask.cancel(true);
            exportTask = null;
        }
        exportTask = new SavingTask();
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class SavingTask extends AsyncTask<Void, Void, Pair<ArrayList<ScaleDownEnum>, Boolean>> {
        final VideoEditorActivity activity;

        @Override
        protected Pair<ArrayList<ScaleDownEnum>, Boolean> doInBackground(Void... params) {
            // null tells onPostExecute an encode is already running, and the user sees please_wait
            // instead of the dialog.
            if (isServiceRunning(VideoEditorActivity.this,
                    EncodeVideoService.class)) {
                return null;
            }

            // first is the list of scale-down options; second says whether the source has audio.
            return ScaleDownUtils.getAvailableScaleDownEnum(getFilePath(activity));
        }

        @Override
        protected void onPostExecute(Pair<ArrayList<ScaleDownEnum>, Boolean> pair) {
            if (isCancelled()) {
                return;
            }
            if (pair == null) {
                Toast.makeText(activity, getString(R.string.please_wait),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<ScaleDownEnum> items = pair.first;
            Boolean second = pair.second;
            // A null audio flag counts as no audio.
            boolean hasAudio = (null != second) ? second : false;
            // show export dialog
            boolean trimAllowed = (trimInfo.hasTrim()
                    && TextUtils.isEmpty(musicSelection.getPath())
                    && (0.0f != trimInfo.volume));
            Dialog dialog = ConfirmSaveDialogCreator.create(activity, 0,
                    getFilePath(activity), !hasUnsavedChanges(), items, trimInfo.needsConvert,
                    new ExportCallback(
                            this, hasAudio, items, trimAllowed));

            if (null != dialog) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // When ExportCallback is about to start saving, the flag is consumed and
                        // orientation stays locked for the progress dialog.
                        if (isDismissingDialog(activity)) {
                            setDismissingDialog(activity, false);
                            return;
                        }
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                });
                // Locked while the dialog shows; closing it without exporting restores portrait.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                dialog.show();
            }

        }

        private SavingTask() {
            activity = VideoEditorActivity.this;
        }
    }

    /**
     * Both receivers use the same handler logic; the encode actions are not exported, while the
     * trim actions must accept broadcasts from another package.
     */
    private void registerSavingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTN_PROCESSING);
        filter.addAction(ACTN_SUCCESS);
        filter.addAction(ACTN_FAILED);
        filter.addAction(ACTN_INTRPT);
        registerReceiver(savingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter trimFilter = new IntentFilter();
        trimFilter.addAction(ACTN_TRIM_COMPLETED);
        trimFilter.addAction(ACTN_TRIM_ERROR);
        trimFilter.addAction(ACTN_TRIM_CANCELLED);
        trimFilter.addAction(ACTN_TRIM_PROGRESS_UPDATED);
        registerReceiver(trimReceiver, trimFilter, Context.RECEIVER_EXPORTED);
    }


    private class SavingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg = null;
            if (ACTN_PROCESSING.equalsIgnoreCase(action)) {
                float progress = intent.getFloatExtra(EXTRA_PROGRESS_PCT, 0f);
                // 0.42 becomes 42; the cast truncates, so 0.429 also gives 42.
                msg = Message.obtain(handler, MSG_WRITING, (int) (progress * 100), 0);
            } else if (ACTN_TRIM_PROGRESS_UPDATED.equalsIgnoreCase(action)) {
                int progress = intent.getIntExtra(EXTRA_PROGRESS, 0);
                msg = Message.obtain(handler, MSG_WRITING, progress, 0);
            } else if (ACTN_SUCCESS.equalsIgnoreCase(action)) {
                msg = Message.obtain(handler, MSG_WRITE_COMPLETED,
                        R.string.vid_edit_toast_export_success, 0, intent.getParcelableExtra(MediaStore.MediaColumns.DATA));
            } else if (ACTN_TRIM_COMPLETED.equalsIgnoreCase(action)) {
                msg = Message.obtain(handler, MSG_WRITE_COMPLETED,
                        R.string.vid_edit_toast_export_success, 0, intent.getParcelableExtra(EXTRA_TRIM_PATH));
            } else if (ACTN_FAILED.equalsIgnoreCase(action) || ACTN_TRIM_ERROR.equalsIgnoreCase(action)) {
                // Failures carry no Uri; arg2 is non-zero only for the size-limit case.
                msg = Message.obtain(handler, MSG_WRITE_COMPLETED, R.string.vid_edit_toast_export_failed, intent.getBooleanExtra(EXTRA_MPEG4WRITER_SIZE_LIMITATION, false) ? R.string.title_file_size_exceeds : 0);
            } else if (ACTN_INTRPT.equalsIgnoreCase(action) || ACTN_TRIM_CANCELLED.equalsIgnoreCase(action)) {
                Log.d(TAG, "SavingServiceReciver.onReceive, action=" + action);
                // arg1 of 0 makes MSG_SHOW_RESULT show nothing, and trimInfo is re-applied to the
                // player after the cancel.
                Message.obtain(handler, MSG_WRITE_COMPLETED, 0, 0).sendToTarget();
                applyTrimInfo();
                return;
            }
            if (null != msg) {
                msg.sendToTarget();
            }
        }
    }


    private void toggleSound() {
        if (processing) {
            return;
        }
        processing = true;
        // The icon shows the state being switched to: volume 1 becomes 0 with the sound-off icon,
        // and back.
        soundButton.setCompoundDrawablesWithIntrinsicBounds(0, trimInfo.volume == 1 ? R.drawable.ic_vid_editor_func_sound_off
                : R.drawable.ic_vid_editor_func_sound_on, 0, 0);
        trimInfo.volume = trimInfo.volume == 1 ? 0.0f : 1.0f;
        Task task = new Task() {
            @Override
            public void run() {
                if (player != null) {
                    player.setMusicSelection(musicSelection);
                }
                handler.sendEmptyMessage(MSG_REFRESH_PLAYER);
            }
        };

        if (player != null) {
            player.applyTrim(trimInfo, task);
        } else {
            // Without a player, only the refresh message is posted.
            task.run();
        }
    }

    private void launchTrimActivity() {
        // Passes the current range so the trim screen opens on it; the result returns under
        // RESULT_TRIM.
        EditorFeatures.launchTrim(this,
                videoUri, trimInfo.startMs, trimInfo.endMs, RESULT_TRIM);
    }

    private void exitMusicSelectMode() {
        getActionBar().show();
        musicView.setTitleVisibility(View.INVISIBLE);

        ConstraintLayout rootContainer = findViewById(R.id.cl_vid_editor_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // Parks the music view off screen by tying its start to the parent's end, and puts the
        // control panel back above the divider.
        constraintSet.connect(R.id.smv_vid_editor_select_music_view, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.connect(R.id.cl_vid_editor_control_panel, ConstraintSet.BOTTOM, R.id.view_vid_editor_divider, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootContainer);
        updateControlPanelHeight();
    }

    private void enterMusicSelectMode() {
        getActionBar().hide();
        // Back up the current music selection
        musicSelection.copyTo(musicSelectionBackup);
        musicView.setDefaultMusicPath(musicSelection.getPath());
        musicView.setTitleVisibility(View.VISIBLE);

        ConstraintLayout rootContainer = findViewById(R.id.cl_vid_editor_root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // Slides the music view in and stacks the control panel above it; updateControlPanelHeight
        // picks the smaller height because the action bar is now hidden.
        constraintSet.connect(R.id.smv_vid_editor_select_music_view, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(R.id.cl_vid_editor_control_panel, ConstraintSet.BOTTOM, R.id.smv_vid_editor_select_music_view, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootContainer);
        updateControlPanelHeight();
    }

    private void stopEncodeService() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The stop goes as an ACTN_STOP start request, so the service handles it in its own
        // command path.
        Intent intent = new Intent(this, EncodeVideoService.class);
        intent.setAction(ACTN_STOP);
        startForegroundService(intent);
    }

    static void stopEncoding(VideoEditorActivity activity) {
        activity.stopEncoding();
    }

    /**
     * Stops EncodeVideoService and dismisses the progress dialog, whose dismiss listener also
     * runs. The field is cleared, so refreshPlayer and configuration changes work again.
     */
    private void stopEncoding() {
        stopService(new Intent(this, EncodeVideoService.class));
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        stopping = false;
    }

    private void pausePlayer() {
        if (player != null) {
            player.pause();
            player.stopPlayback();
        }
    }

    private void applyTrimInfo() {
        if (player != null) {
            player.setTrimInfo(trimInfo);
        }
    }

    private void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showExitDialog(final ActionMode mode) {
        // Both buttons refresh the player and finish the action mode; the negative one first
        // leaves advanced mode when it is active.
        Dialog dialog = ConfirmSaveChangeDialog.create(this,
                0,
                new ConfirmSaveChangeDialog.Callback() {
                    @Override
                    public void onNegativeClicked() {
                        if (advancedEditor.isAdvancedMode()) {
                            advancedEditor.exitAdvancedMode();
                        }
                        refreshPlayer();
                        mode.finish();
                    }

                    @Override
                    public void onPositiveClicked() {
                        refreshPlayer();
                        mode.finish();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        dialog.show();
    }

    @Override
    public void refreshPlayer() {
        // Skipped while saving so playback does not restart under the progress dialog.
        if (null != progressDialog && progressDialog.isShowing()) {
            return;
        }
        handler.sendEmptyMessage(MSG_REFRESH_PLAYER);
    }

    @Override
    public void resetCounter() {
        counter = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Back release in advanced mode steps back first and asks before leaving only when
            // there are changes; otherwise it falls through to normal handling.
            if (advancedEditor.isAdvancedMode()) {
                if (advancedEditor.canGoBack()) {
                    advancedEditor.goBack();
                    return true;
                } else if (advancedEditor.hasChanges()) {
                    showExitDialog(actionMode);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected int themeSupport() {
        return 2;
    }

    @Override
    protected int getThemeFlags() {
        return super.getThemeFlags() | 8;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // SafUtils gets first look, so access-grant results never reach the trim and permission
        // branches.
        if (SafUtils.onActivityResult(this, requestCode, resultCode, intent)) {
            return;
        }
        if (requestCode == RESULT_TRIM && resultCode == RESULT_OK) {
            // Re-read so that a result without KEY_END_MS ends at the full length; an unreadable
            // file closes the editor.
            long videoDuration = MediaUtils.getDuration(filePath);
            if (videoDuration == -1) {
                Toast.makeText(this, R.string.video_err, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            trimInfo.startMs = intent.getLongExtra("KEY_START_MS", 0);
            trimInfo.endMs = intent.getLongExtra("KEY_END_MS", videoDuration);
            Task task = new Task() {
                @Override
                public void run() {
                    if (player != null) {
                        player.setMusicSelection(musicSelection);
                    }
                    handler.sendEmptyMessage(MSG_REFRESH_PLAYER);
                }
            };
            if (player != null) {
                player.applyTrim(trimInfo, task);
            } else {
                task.run();
            }
        } else if (requestCode == RESULT_TRIM && resultCode != RESULT_OK) {
            // A cancelled trim screen re-applies the unchanged range.
            applyTrimInfo();
        } else if (requestCode == RESULT_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                loadVideo();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A hidden action bar means music mode, so back leaves that mode instead of the editor.
        if (!getActionBar().isShowing()) {
            exitMusicSelectMode();
        } else {
            VideoPlayerPresenter p = player;
            if (null != p) {
                p.pause();
            }
            confirmExit();
        }
    }

    private void confirmExit() {
        if (!hasUnsavedChanges()) {
            finish();
        } else {
            Dialog dialog =  ConfirmDiscardDialogCreator.create(this,
                    2 == exportAction ? R.string.leave_dialog_content
                            : R.string.exit_without_saving_changes,
                    0,
                    new ConfirmDiscardDialogCreator.Callback() {
                        @Override
                        public void onExitClicked() {
                            finish();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
            // Orientation stays locked while the discard dialog is up and returns to portrait when
            // it closes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes during saving are ignored entirely, including the counter and
        // fullscreen handling.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        configChangeCount++;
        if (null != player) {
            player.onOrientationChanged();
        }
        if (musicView != null) {
            musicView.refresh();
            musicView.setDefaultMusicPath(musicSelection.getPath());
        }

        updateControlPanelHeight();
        // Landscape goes fullscreen; portrait restores the status bar.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void updateControlPanelHeight() {
        View controlPanel = findViewById(R.id.cl_vid_editor_control_panel);
        if (null != controlPanel) {
            ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) controlPanel.getLayoutParams();
            // A visible action bar means normal mode and the taller panel; music mode uses the
            // music-status height.
            if (getActionBar().isShowing()) {
                layoutParams.height = (int) (getResources().getDimension(
                        R.dimen.vid_editor_control_height));
            } else {
                layoutParams.height = (int) (getResources()
                        .getDimension(
                                R.dimen.vid_editor_control_height_music_status));
            }
            controlPanel.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Window setup is left to onResume, which follows onCreate.
        loadWithPermission();
    }

    @Override
    public void onPlayerReady(Object tag) {
    }

    @Override
    public void setSurfaceReady(boolean isReady) {
        // Assumes initPlayer has already created the player.
        player.setReady(isReady);
    }

    @Override
    public Point getSurfaceSize() {
        return new Point(surfaceView.getWidth(), surfaceView.getHeight());
    }

    @Override
    public void onPlayerState(Object tag, boolean ready, int flags) {
    }

    public boolean isSaving() {
        return stopping;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater()
                .inflate(R.menu.asus_videoshow_menu, menu);
        resetItem = menu.findItem(R.id.video_editor_reset);
        exportItem = menu.findItem(R.id.video_editor_export);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Without media permission, nothing else in this method runs.
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            super.onPause();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            return;
        }
        // Re-applies the range after a normal stop, but not on return from the trim screen, where
        // onActivityResult applies it.
        if (!skipResume) {
            applyTrimInfo();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the keys written by onSaveInstanceState.
        filePath = savedInstanceState.getString("INST_STATE_FILE_PATH");
        trimInfo.path = savedInstanceState.getString("INST_STATE_INFO_PATH");
        trimInfo.scaleType = savedInstanceState.getInt("INST_STATE_INFO_SCALE_TYPE");
        trimInfo.startMs = savedInstanceState.getLong("INST_STATE_INFO_TRIM_START");
        trimInfo.endMs = savedInstanceState.getLong("INST_STATE_INFO_TRIM_END");
        trimInfo.volume = savedInstanceState.getFloat("INST_STATE_INFO_VOL");
        if (savedInstanceState.getBoolean("INST_STATE_ADV_MODE", false)) {
            restoreAdvancedState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        setupWindow();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IsSaving", saving);
        outState.putString("INST_STATE_FILE_PATH", filePath);
        outState.putString("INST_STATE_INFO_PATH", trimInfo.path);
        outState.putInt("INST_STATE_INFO_SCALE_TYPE", trimInfo.scaleType);
        outState.putLong("INST_STATE_INFO_TRIM_START", trimInfo.startMs);
        outState.putLong("INST_STATE_INFO_TRIM_END", trimInfo.endMs);
        outState.putFloat("INST_STATE_INFO_VOL", trimInfo.volume);
        // Advanced-mode state is written only when that mode is active and restored only when the
        // flag is true.
        boolean advancedMode = advancedEditor.isAdvancedMode();
        outState.putBoolean("INST_STATE_ADV_MODE", advancedMode);
        if (advancedMode) {
            saveAdvancedState(outState);
        }
    }

    private void unregisterSavingReceiver() {
        // Each unregister has its own try, so a receiver never registered (for example when
        // loadVideo exited early) does not stop the other from being removed.
        try {
            unregisterReceiver(savingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(trimReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            return;
        }
        // Skipped while the trim screen is open, so the paused state from the trim button stays as
        // it is.
        if (!skipResume) {
            pausePlayer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.video_editor_export:
                // Only starts SavingTask; the dialog, access request and service start follow from
                // its result.
                startSaving();

                return true;

            case R.id.video_editor_reset:
                trimInfo.volume = 1.0f;
                trimInfo.startMs = 0;
                // Volume and start are already reset when an unreadable duration returns early
                // here.
                long videoDuration = MediaUtils.getDuration(filePath);
                if (videoDuration == -1) {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_SHORT).show();
                    return true;
                }
                trimInfo.endMs = videoDuration;
                musicSelection.clear();
                onPlayerReady(new ResetMarker(this));
                soundButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_vid_editor_func_sound_on, 0, 0);

                Task task = new Task() {
                    @Override
                    public void run() {
                        if (player != null) {
                            player.setMusicSelection(musicSelection);
                        }
                        handler.sendEmptyMessage(MSG_REFRESH_PLAYER);
                        // Runs after the player has taken the reset range, clearing the export
                        // step.
                        exportAction = 0;
                    }
                };
                if (player != null) {
                    player.applyTrim(trimInfo, task);
                } else {
                    task.run();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Without media permission none of the receivers or the player were set up, so only the
        // superclass runs.
        if (!PermissionHelper.checkPermission(VideoEditorActivity.this, PermissionHelper.TYPE_MEDIA)) {
            super.onDestroy();
            return;
        }
        // Receivers go first so no late broadcast posts to a handler whose player is being
        // released.
        unregisterSavingReceiver();
        if (null != player) {
            player.release();
        }
        if (isSaving()) {
            if (saving) {
                saving = false;
            }
            stopEncoding();
        }
        destroyed = false;
        super.onDestroy();
        if (removalReceiver != null) {
            unregisterReceiver(removalReceiver);
        }
    }

    private void findViews() {
        surfaceView = (VideoSurfaceView) findViewById(R.id.vv_vid_editor_main);
        trimButton = (TextView) findViewById(R.id.tv_vid_editor_func_trim);
        textButton = (TextView) findViewById(R.id.tv_vid_editor_func_text);
        soundButton = (TextView) findViewById(R.id.tv_vid_editor_func_sound);
        musicButton = (TextView) findViewById(R.id.tv_vid_editor_func_music);
        musicView = (SelectMusicView) findViewById(R.id.smv_vid_editor_select_music_view);
    }

    /**
     * Package-level bridges that let ExportCallback, AccessCallback and the listeners reach this
     * activity's private state.
     */
    static boolean isDismissingDialog(VideoEditorActivity activity) {
        return activity.dismissingDialog;
    }

    static ProgressDialog getProgressDialog(VideoEditorActivity activity) {
        return activity.progressDialog;
    }

    static VideoTrimParams.TrimRange getTrimInfo(VideoEditorActivity activity) {
        return activity.trimInfo;
    }

    static boolean isRotated(VideoEditorActivity activity) {
        return activity.rotated;
    }

    static void setDismissingDialog(VideoEditorActivity activity,
                                    boolean b) {
        activity.dismissingDialog = b;

    }

    static String getFilePath(VideoEditorActivity activity) {
        return activity.filePath;
    }

    static void showActivityToast(VideoEditorActivity activity,
                                  String msg) {
        activity.showToast(msg);
    }

    static Uri getVideoUri(VideoEditorActivity activity) {
        return activity.videoUri;
    }

    static void setProgressDialog(VideoEditorActivity activity,
                                  ProgressDialog create) {
        activity.progressDialog = create;
    }

    static MusicParams getMusicSelection(VideoEditorActivity activity) {
        return activity.musicSelection;
    }

    static void pausePlayerStatic(VideoEditorActivity activity) {
        activity.pausePlayer();
    }

    static void stopEncodeService(VideoEditorActivity activity) {
        activity.stopEncodeService();
    }

    static void startServiceWithAccess(VideoEditorActivity activity,
                                       SafUtils.AccessResult ret, Intent intent) {
        activity.startServiceWithResult(ret, intent);
    }

    private void startServiceWithResult(SafUtils.AccessResult ret, Intent intent) {
        // The access result rides in the intent under OUTPUT_ACCESS_RESULT before the foreground
        // start, so the service receives it with its job.
        intent.putExtra("OUTPUT_ACCESS_RESULT", ret);
        startForegroundService(intent);
    }

}
