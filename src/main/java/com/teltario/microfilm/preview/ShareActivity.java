/*
 * Shows a finished photo or video with a row of share targets, and waits for a background save
 * that may still be running. onCreate reads the intent (URI, mode, saved flag), sizes the action
 * bar and a touch-blocking overlay, and builds a ShareManager that always hands out the current
 * mUri. When the intent has no URI, the activity registers with ShareObservable, and update()
 * later supplies the saved file, clears the overlay and starts playback. In video mode the
 * MovieView, play button and SeekBar are kept in step by seekbarRunnable, which polls the position
 * every 100 ms while mIsPlaying is true. While mIsSaved is false, going back or home first asks
 * for confirmation.
 */
package com.teltario.microfilm.preview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.common.GaUtils;
import com.teltario.common.PermissionUtils;
import com.teltario.common.TransitionActivity;
import com.teltario.microfilm.R;
import com.teltario.microfilm.util.TimeFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Observable;
import java.util.Observer;

public class ShareActivity extends TransitionActivity implements
        SeekBar.OnSeekBarChangeListener, Observer {

    /**
     * Storage write permission; video setup, pausing in onPause and accepting the intent's unsaved
     * flag all require it.
     */
    private static final String[] PERMISSIONS  = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private View mViewActionBar;
    private View mActionBarGoBack;
    private View mActionBarGoHome;

    private View mViewLoading;
    private View mViewBlock;

    private TextView mEclipseTime;
    private TextView mTotalTime;
    private TextView mProgressText;

    private SeekBar mSeekbar;

    private ImageView mImagePreview;
    private MovieView mVideoView;
    private ImageView mPlayBtn;

    private RecyclerView mRcvShare;

    private ShareManager mShareManager;

    private Uri mUri;

    /**
     * Selects the taller action bar height and is passed to ShareManager together with mMode.
     */
    private boolean mCameraMode = true;
    private ShareManager.Mode mMode = ShareManager.Mode.PHOTO_MODE;

    /**
     * False while a save may still be running, so back and home ask first. It becomes true in
     * update(), in a dialog's positive button, or when permission is granted but no save thread
     * exists.
     */
    private boolean mIsSaved = true; //File is saved.
    private boolean mIsPlaying = false;
    /**
     * While true, the next play seeks to 0 instead of resuming; it is set again on completion
     * because the player is then parked at the end.
     */
    private boolean mIsVideoFirstPlay = true;

    /**
     * Playback position in ms, stored in onPause and sought to when the player reports prepared.
     */
    private int mCurrPosition = 0;

    /**
     * GA action label and photo count, sent once in update() when the save finishes.
     */
    private String mMiniMovieGaActionSave = "Save";
    private int mMiniMovieGaPhotoCount = 0;

    /**
     * The last dialog shown; update() presses its negative button to close it once the save is
     * done.
     */
    private AlertDialog mCancelSaveDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setInverse(true);
        // Order matters: initViews reads mCameraMode, mMode and mUri, which initActivityArguments
        // fills, and the views found just before.
        initActivityArguments();
        findViews();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before setShareMode, so a finished save clears the overlay and an abandoned one
        // closes the screen.
        detectBackToMicroMovie();

        mShareManager.setShareMode(mMode, mCameraMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The same three conditions that initVideoView needs before it sets up the player, so the
        // player is paused only when it was set up.
        if (mMode == ShareManager.Mode.VIDEO_MODE
                && mUri != null
                && PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            mPlayBtn.setImageResource(R.drawable.btn_play_normal);
            mVideoView.pause();
            // Kept so that onPrepared can seek back here after the view reloads.
            mCurrPosition = mVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.handlePermissionResult(this, permissions, grantResults);

        if (PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            // Permission was just granted but no save thread is left to notify update(), so the
            // flag is set first and onBackPressed then leaves without prompting.
            if (!mIsSaved && !MicroMovieActivity.saveThreadExist()) {
                mIsSaved = true;
                onBackPressed();
            }
        }

        // Runs whatever the result; initVideoView returns at once if permission is still missing,
        // and with isPlay false it autoplays only if the total time text is empty.
        initVideoView(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only when handleOnActivityResult returns true, then repeats the steps of
        // onRequestPermissionsResult.
        if (PermissionUtils.handleOnActivityResult(this, requestCode, PERMISSIONS)) {
            if (PermissionUtils.hasPermissions(this, PERMISSIONS)) {
                if (!mIsSaved && !MicroMovieActivity.saveThreadExist()) {
                    mIsSaved = true;
                    onBackPressed();
                }
            }

            initVideoView(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the intent extras read in initActivityArguments.
        outState.putBoolean("CAMERA_MODE", mCameraMode);
        outState.putSerializable("SHARE_MODE", mMode);
        outState.putParcelable("URI", mUri);
        outState.putBoolean("fileIsSaved", mIsSaved);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCameraMode = savedInstanceState.getBoolean("CAMERA_MODE");
        mMode = (ShareManager.Mode) savedInstanceState.getSerializable("SHARE_MODE");
        mUri = savedInstanceState.getParcelable("URI");
        // A missing key means saved, so a restored screen is not held behind the prompt.
        mIsSaved = savedInstanceState.getBoolean("fileIsSaved", true);

        // java.util.Observable ignores an observer it already holds, so this is harmless when
        // initActivityArguments registered too; mShareManager exists because onCreate ran first.
        ShareObservable.getInstance().addObserver(this);

        //Resume share manager
        mShareManager.setShareMode(mMode, mCameraMode);
        mShareManager.setShareUri(mUri);
        mShareManager.reset();
    }

    private void initActivityArguments() {
        // get activity intent arguments
        Intent intent = getIntent();
        if (intent != null) {
            // Null while the file is still being written; the URI then arrives through update().
            mUri = intent.getData();

            if (intent.hasExtra("SHARE_MODE")) {
                mMode = (ShareManager.Mode) intent.getSerializableExtra("SHARE_MODE");
            }

            // Without storage permission the extra is ignored and mIsSaved stays true.
            if (intent.hasExtra("fileIsSaved")
                    && PermissionUtils.hasPermissions(this, PERMISSIONS)) {
                mIsSaved = intent.getBooleanExtra("fileIsSaved", true);
            }

            mCameraMode = intent.getBooleanExtra("CAMERA_MODE", true);

            // The "Save" default is kept when the extra is absent.
            if (intent.hasExtra("GA_MOV_ACTION_SAVE")) {
                mMiniMovieGaActionSave = intent.getStringExtra("GA_MOV_ACTION_SAVE");
            }
            mMiniMovieGaPhotoCount = intent.getIntExtra("GA_MOV_PHOTO_COUNT", 0);
        }

        // No URI means the save has not finished; ShareObservable will call update(), and
        // onDestroy removes this observer.
        if (mUri == null) {
            ShareObservable.getInstance().addObserver(this);
        }
    }

    private void findViews() {
        mViewActionBar = findViewById(R.id.action_bar_share);
        mActionBarGoBack = findViewById(R.id.action_home);
        ImageView backImageview = (ImageView) findViewById(R.id.action_backImageview);
        // Lets the back arrow flip in right-to-left layouts.
        backImageview.getDrawable().setAutoMirrored(true);
        mActionBarGoHome = findViewById(R.id.action_goHome);

        mImagePreview = (ImageView) findViewById(R.id.img_preview);
        mRcvShare = (RecyclerView) findViewById(R.id.rv_share);

        mViewLoading = findViewById(R.id.circleProgressWrapperBottom);
        mViewBlock = findViewById(R.id.v_block);

        mVideoView = (MovieView) findViewById(R.id.video_view);
        mPlayBtn = (ImageView) findViewById(R.id.play_btn);
        mEclipseTime = (TextView) findViewById(R.id.timeEnd_txt);
        mTotalTime = (TextView) findViewById(R.id.totalTime_text);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar);
        mProgressText = (TextView) findViewById(R.id.progressText);
    }

    private void initViews() {
        int actionBarHeight;
        if (mCameraMode) {
            actionBarHeight = (int) getResources().getDimension(R.dimen.black_top_bar_height_taking);
        } else {
            actionBarHeight = (int) getResources().getDimension(R.dimen.black_top_bar_height_normal);
        }
        ViewGroup.LayoutParams layoutParams = mViewActionBar.getLayoutParams();
        layoutParams.height = actionBarHeight;
        mViewActionBar.setLayoutParams(layoutParams);

        layoutParams = mViewBlock.getLayoutParams();
        // The overlay fills the screen below the bar; for example, a 1920 px tall screen and a 144
        // px bar give 1776 px.
        layoutParams.height = getScreenSize().y - actionBarHeight;
        mViewBlock.setLayoutParams(layoutParams);

        //Block event
        mViewBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mActionBarGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mActionBarGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If doesn't saved, show save dialog.
                // Otherwise, directly go home.
                if (!mIsSaved) {
                    showCancelSaveDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsSaved = true;
                            goHome();
                        }
                    });
                } else {
                    goHome();
                }
            }
        });


        //Init data
        if (mUri != null) {
            // The loading overlay is hidden on both success and failure; returning false lets
            // Glide still set the result on the target.
            Glide.with(this)
                    .load(mUri)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object uri, Target<Drawable> target, boolean isFirstResource) {
                            setLoadingVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable glideDrawable, Object uri, Target<Drawable> target, DataSource isFromMemoryCache, boolean isFirstResource) {
                            setLoadingVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(mImagePreview);
        }

        // Each click reads the mUri field at that moment, so a URI set later by update() is used
        // without rebuilding the manager.
        mShareManager = new ShareManager(this, mRcvShare, new ShareManager.ItemClickListener() {
            @Override
            public Uri onItemClicked(int pos) {
                return mUri;
            }
        });
        mShareManager.setShareMode(mMode, mCameraMode);
        mShareManager.setShareUri(mUri);

        if (mMode == ShareManager.Mode.PHOTO_MODE) {
            mImagePreview.setVisibility(View.VISIBLE);
            findViewById(R.id.videoContainer).setVisibility(View.GONE);
        } else if (mMode == ShareManager.Mode.VIDEO_MODE) {
            mImagePreview.setVisibility(View.GONE);
            findViewById(R.id.videoContainer).setVisibility(View.VISIBLE);
            // Makes the video surface draw above the window's other views, with a transparent
            // surface format.
            mVideoView.setZOrderOnTop(true);
            mVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            // Without a URI, the player is set up later in update().
            if (mUri != null)
                initVideoView(true);
        }
    }

    /**
     * Back to MicroFilm's main page, closing this screen.
     */
    private void goHome() {
        GaUtils.sendEvents(
                "Share",
                "ActionBar",
                "GoHome",
                null);
        PermissionUtils.returnToMainPage(this);
    }

    /**
     * Width and height in pixels of the default display, used only to size the block overlay.
     */
    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Called by ShareObservable when the background save ends; the GA label joins the saved theme
     * id and the photo count, so theme 3 with 5 photos gives "3_5".
     */
    @Override
    public void update(Observable observable, Object o) {
        // GA log
        GaUtils.sendEvents(
                "MiniMovie",
                mMiniMovieGaActionSave,
                MicroMovieActivity.getSavedThemeId() + "_"
                        + mMiniMovieGaPhotoCount);
        // GA log end

        mIsSaved = true;
        setLoadingVisibility(View.GONE);
        if (mCancelSaveDialog != null) {
            // Pressing No closes a pending leave-without-saving prompt, which no longer applies.
            mCancelSaveDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // The saved file's URI comes from the observable, not from the intent.
        mUri = ShareObservable.getInstance().getUri();

        if (mUri != null) {
            Glide.with(this)
                    .load(mUri)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object uri, Target<Drawable> target, boolean isFirstResource) {
                            setLoadingVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable glideDrawable, Object uri, Target<Drawable> target, DataSource isFromMemoryCache, boolean isFirstResource) {
                            setLoadingVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(mImagePreview);
        }

        mShareManager.setShareMode(mMode, mCameraMode);
        mShareManager.setShareUri(mUri);
        if (mMode == ShareManager.Mode.VIDEO_MODE) {
            mImagePreview.setVisibility(View.GONE);
            // isPlay true makes the new video play as soon as it is set up.
            initVideoView(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so that the singleton observable no longer refers to this destroyed
        // activity.
        ShareObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If doesn't saved, show save dialog.
        // Otherwise, directly go back.
        if (!mIsSaved) {
            // Yes sets the flag and calls onBackPressed again, which now takes the else branch and
            // really goes back.
            showCancelSaveDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsSaved = true;
                    onBackPressed();
                }
            });
        } else {
            GaUtils.sendEvents(
                    "Share",
                    "ActionBar",
                    "Back",
                    null);
            super.onBackPressed();
        }
    }

    /**
     * Not cancelable, so only Yes (runs the given listener) or No (does nothing and stays) closes
     * it; the reference is kept for update().
     */
    private void showCancelSaveDialog(DialogInterface.OnClickListener
                                              positiveOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.NOT_SAVE);
        builder.setMessage(getString(R.string.leavingNotSaved) + "\n" + getString(R.string.stayAndSave));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, positiveOnClickListener);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        mCancelSaveDialog = builder.create();
        mCancelSaveDialog.show();
    }

    /**
     * Returns early outside video mode, with no URI, or without permission. Otherwise it loads the
     * URI, wires the controls, and starts playback when isPlay is true or when the total time text
     * is still empty.
     */
    private void initVideoView(boolean isPlay) {
        if (mMode != ShareManager.Mode.VIDEO_MODE
                || mUri == null
                || !PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            return;
        }

        mSeekbar.setOnSeekBarChangeListener(this);
        mVideoView.setVideoURI(mUri);

        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback; starting also posts seekbarRunnable, which keeps posting
                // itself while mIsPlaying stays true.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mIsPlaying = false;
                    mPlayBtn.setImageResource(R.drawable.btn_play_normal);
                } else {
                    if (mIsVideoFirstPlay) {
                        // After loading or completion, play starts from the beginning rather than
                        // from where the player sits.
                        mVideoView.seekTo(0);
                        mIsVideoFirstPlay = false;
                    }
                    mIsPlaying = true;
                    mPlayBtn.setImageResource(R.drawable.btn_pause_normal);
                    mVideoView.start();
                    mSeekbar.post(seekbarRunnable);
                }
            }
        });

        mEclipseTime.setText(TimeFormat.msecToTimeFormat(0));
        mIsPlaying = false;
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.seekTo(mCurrPosition);
                // SeekBar max is the duration in ms, so progress values are positions in ms.
                mSeekbar.setMax(mVideoView.getDuration());
                mSeekbar.setProgress(mCurrPosition);
                mEclipseTime.setText(TimeFormat.msecToTimeFormat(mCurrPosition));
                mTotalTime.setText(TimeFormat.msecToTimeFormat(mVideoView.getDuration()));
            }
        });

        if (TextUtils.isEmpty(mTotalTime.getText())
                || isPlay) {
            // performClick runs the play listener set above, which starts playback.
            mPlayBtn.performClick();
        }

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSeekbar.removeCallbacks(seekbarRunnable);
                // Parks the player 1 ms before the end and shows a full bar; mIsVideoFirstPlay
                // makes the next play restart from 0.
                mVideoView.seekTo(mVideoView.getDuration() - 1);
                mIsVideoFirstPlay = true;
                mIsPlaying = false;
                mSeekbar.setProgress(mSeekbar.getMax());
                mEclipseTime.setText(mTotalTime.getText());
                mPlayBtn.setImageResource(R.drawable.btn_play_normal);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Only user drags seek; updates from seekbarRunnable would otherwise seek the player to
        // its own position. A drag clears the first-play flag, so play resumes at the dragged
        // point.
        if (fromUser) {
            mIsVideoFirstPlay= false;
            mVideoView.seekTo(progress);
            mEclipseTime.setText(TimeFormat.msecToTimeFormat(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling and pauses during a drag, so the runnable doesn't move the thumb under the
        // finger.
        mSeekbar.removeCallbacks(seekbarRunnable);
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The runnable runs at least once to sync the bar; mIsPlaying is untouched by dragging, so
        // playback resumes only if it was playing before.
        mSeekbar.post(seekbarRunnable);
        if (mIsPlaying) {
            mVideoView.start();
        }
    }

    private void setLoadingVisibility(int visibility) {
        mViewLoading.setVisibility(visibility);
        mViewBlock.setVisibility(visibility);
    }

    /**
     * Runs on the main thread through SeekBar posts and mirrors the player position into the bar
     * and the elapsed text. It reposts itself every 100 ms only while mIsPlaying; onCompletion
     * removes pending runs.
     */
    private Runnable seekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSeekbar != null) {
                int currentPos = mVideoView.getCurrentPosition();
                mSeekbar.setProgress(currentPos);
                mEclipseTime.setText(TimeFormat.msecToTimeFormat(currentPos));
            }

            if (mIsPlaying) {
                mSeekbar.postDelayed(this, 100);
            }
        }
    };

    /**
     * Three outcomes on resume: saved clears the overlay and sets up the video without forced
     * play; unsaved with no save thread closes the screen through super.onBackPressed, skipping
     * the prompt; otherwise save progress is polled.
     */
    private void detectBackToMicroMovie() {
        Log.w("ShareActivity", "detectBackToMicroMovie:mIsSaved " + mIsSaved);
        Log.w("ShareActivity", "detectBackToMicroMovie:mUri " + mUri);
        if (mIsSaved) {
            setLoadingVisibility(View.GONE);
            initVideoView(false);
        } else if (!MicroMovieActivity.saveThreadExist()) {
            super.onBackPressed();
        } else {
            mProgressText.post(progressTextRunnable);
        }
    }

    private Runnable progressTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats every 100 ms until getSavingDialogProgress returns -1, showing text such as
            // " 42 %".
            if (mProgressText != null && MicroMovieActivity.getSavingDialogProgress() != -1) {
                mProgressText.setText(" " + String.valueOf(MicroMovieActivity.getSavingDialogProgress()) + " %");
                mProgressText.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected int themeSupport() {
        return 1;
    }
}
