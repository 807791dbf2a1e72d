/*
 * Base activity for a video editor screen. It sets itself up only once storage permission is
 * confirmed: it builds a VideoContext, wires a bottom navigation bar to a NavController, and keeps
 * the context's player view inside mPlayerLayout between onStart and onStop. Subclasses supply the
 * options menu, the bottom menu and the navigation graph. Videos arrive from a picker activity,
 * are added to the context, and are recorded in the activity's intent. Saving goes through a name
 * and resolution dialog and a cancellable progress dialog, then a media scan, and finishes the
 * activity with the scanned Uri as its result.
 */
package com.teltario.videoeditor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.teltario.gallery.R;
import com.teltario.gallery.app.BaseFragmentActivity;
import com.teltario.gallery.app.PermissionSettingActivity;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.FileUtility;
import com.teltario.gallery.util.StringUtils;
import com.teltario.microfilm.preview.dialog.SavingProgressDialogCreator;
import com.teltario.videoeditor.main.Resolution;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BasicVideoEditorActivity extends BaseFragmentActivity {

    private static final String TAG = BasicVideoEditorActivity.class.getSimpleName();
    /**
     * Holds the player view at child index 0. onStart inserts it there and onStop removes that
     * index.
     */
    ViewGroup mPlayerLayout;
    /**
     * Stays null until onCreateWithPermissionGranted runs, and is null again after onDestroy.
     */
    protected VideoContext mVideoContext;

    /**
     * Built lazily and reused each time it is shown. Only Cancel resets it to null, so after Save
     * the typed name and chosen resolution are still there the next time it opens.
     */
    private AlertDialog mSaveConfigDialog;
    private ProgressDialog mSavingProgressDialog;

    private NavController mNavController;

    /**
     * Checks the file name after every edit. It first hides the error, then shows the first rule
     * that fails (length before special characters), and keeps Save disabled while either rule
     * fails.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mSaveConfigDialog != null) {
                Button positive = mSaveConfigDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView errText = (TextView) mSaveConfigDialog.findViewById(R.id.err_text);
                // Hiding first means that a name which now passes clears the error left by the
                // previous edit.
                errText.setVisibility(View.GONE);

                boolean isNameTooLong = FileUtility.isNameTooLong(s.toString());
                boolean isSpecialChar = FileUtility.isSpecialChar(s.toString());

                if (isNameTooLong) {
                    errText.setText(R.string.name_too_long);
                    errText.setVisibility(View.VISIBLE);
                    errText.setTextColor(Color.RED);
                } else if (isSpecialChar) {
                    errText.setText(R.string.name_has_special_char);
                    errText.setVisibility(View.VISIBLE);
                    errText.setTextColor(Color.RED);
                    // If the text is empty and still flagged by isSpecialChar, the message is
                    // hidden again, but the check below still disables Save.
                    if (s.toString().isEmpty()) {
                        errText.setVisibility(View.GONE);
                    }
                }

                // For example, a name that is too long but has no special characters still turns
                // Save off here.
                if (isNameTooLong || isSpecialChar) {
                    positive.setEnabled(false);
                } else {
                    positive.setEnabled(true);
                }
            }
        }
    };

    /**
     * onAddSuccess rebuilds the options menu so that onCreateOptionsMenu reads the aspect ratio of
     * the updated video list again.
     */
    protected VideoContext.AddVideoListener mAddVideoListener = new VideoContext.AddVideoListener() {
        @Override
        public void onAddSuccess(VideoItem videoItem) {
            invalidateOptionsMenu();
        }

        // error is a bit mask of failure reasons; the first matching bit wins
        @Override
        public void onAddFailed(long error) {
            // For example, error 6 has bits 2 and 4 set, so only the duration toast appears. Bit 1
            // shows a dialog that cannot be cancelled, and its OK button closes the editor.
            if ((error & 1L) != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BasicVideoEditorActivity.this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.multi_video_unsupported_format_resolution));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    finish();
                });
                builder.show();
            } else if ((error & 2L) != 0) {
                toastDurationExceedLimit(BasicVideoEditorActivity.this);
            } else if ((error & 4L) != 0) {
                Toast.makeText(BasicVideoEditorActivity.this, R.string.multi_video_unsupported_format_resolution, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected int themeSupport() {
        return 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If permission is missing, checkPermissionGranted has already started the permission
        // screen with request 100. Setup then waits until onActivityResult gets that result.
        if (checkPermissionGranted()) {
            onCreateWithPermissionGranted();
        }
    }

    private void onCreateWithPermissionGranted() {
        // The context is created before any view work because pickVideo and resetActivityIntent
        // below read its video list.
        mVideoContext = initData();
        setContentView(R.layout.activity_videoeditor);

        BottomNavigationView bottomNavView = findViewById(R.id.nav_view);

        bottomNavView.setItemTextColor(getColorStateList(R.color.filtershow_main_selector_color));
        bottomNavView.setItemIconTintList(getColorStateList(R.color.filtershow_main_selector_color));

        bottomNavView.inflateMenu(getButtonViewMenu());
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                item.setChecked(true);
                mNavController.navigate(item.getItemId());
                // The tapped item is checked by hand, and navigation goes to the destination whose
                // id equals the menu item id. Returning false stops BottomNavigationView from
                // applying its own selection.
                return false;
            }
        });

        // The listener above reads mNavController only when an item is tapped, so assigning it
        // after registering the listener still sets it before any tap.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);
        mNavController.setGraph(getNavGraph());

        mPlayerLayout = findViewById(R.id.player_layout);

        Drawable actionBarCancelIcon =
                ResourcesCompat.getDrawable(getResources(), R.drawable.gallery_actionbar_cancel, getTheme());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(actionBarCancelIcon);
        actionBar.setDisplayShowTitleEnabled(false);

        // A launch with KEY_PICK_VIDEO opens the picker at once. resetActivityIntent then clears
        // that flag in the activity's intent and records the current video list there.
        if (getIntent().getBooleanExtra("KEY_PICK_VIDEO", false)) {
            pickVideo();
            resetActivityIntent(null);
        }
    }

    /**
     * Subclasses may override this to supply their own context. The true passed here matches the
     * releaseContext(true) call in onDestroy.
     */
    protected VideoContext initData() {
        return VideoContext.createContext(this, true);
    }

    public VideoContext getVideoContext() {
        return mVideoContext;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VideoContext.releaseContext(true);
        mVideoContext = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before permission is granted both fields are null and nothing is attached. In that case
        // onActivityResult attaches the view itself after setup.
        if (mPlayerLayout != null && mVideoContext != null) {
            mPlayerLayout.addView(mVideoContext.getPlayerView(getApplicationContext()), 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayerLayout != null) {
            // Removes the child at index 0, which is where onStart inserts the player view.
            mPlayerLayout.removeViewAt(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "addFlags FLAG_KEEP_SCREEN_ON");
        // The screen stays on only while the activity is resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // While a save is running the context is left alone. Otherwise playback is moved back to
        // its stored position.
        if (mVideoContext != null && !mVideoContext.isSaving()) {
            mVideoContext.seekVideo(mVideoContext.getPosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoContext != null && !mVideoContext.isSaving()) {
            mVideoContext.pauseVideo();
        }

        Log.d(TAG, "clearFlags FLAG_KEEP_SCREEN_ON");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Subclasses return resource ids: getMenuId for the options menu, getButtonViewMenu for the
     * bottom navigation menu, and getNavGraph for the navigation graph.
     */
    protected abstract int getMenuId();

    protected abstract int getButtonViewMenu();

    protected abstract int getNavGraph();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuId(), menu);

        // The aspect item is optional in subclass menus. It is shown, with the current ratio's
        // icon, only when the context has a ratio.
        MenuItem aspectItem = menu.findItem(R.id.action_change_aspect);
        if (aspectItem != null) {
            if (mVideoContext != null && mVideoContext.getAspectRatio() != null) {
                aspectItem.setVisible(true);
                aspectItem.setIcon(mVideoContext.getAspectRatio().getActionDrawable());
            } else {
                aspectItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home goes through onBackPressed so that unsaved edits still bring up the save
            // prompt.
            onBackPressed();
        } else if (id == R.id.action_save) {
            showSavingConfigDialog();
        }
        // Every item is also passed on to the superclass, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void showSavingConfigDialog() {
        // The dialog is built only once. Later calls show the existing instance until Cancel
        // discards it.
        if (mSaveConfigDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.vid_edit_dialog_confirm_save_title);

            LayoutInflater inflater = getLayoutInflater();
            View configView = inflater.inflate(R.layout.layout_saving_config, null);

            EditText fileNameEditText = configView.findViewById(R.id.edit_file_name);
            // The default name follows the pattern VideoEditor_yyyyMMdd HH-mm-ss. The watcher is
            // added after setText, so the default name is checked only once the user edits it.
            fileNameEditText.setText(String.format("VideoEditor_%s",
                    new SimpleDateFormat("yyyyMMdd HH-mm-ss").format(new Date())));
            fileNameEditText.addTextChangedListener(mTextWatcher);

            RadioGroup resolutionGroup = configView.findViewById(R.id.resolution_group);
            List<Resolution> resolutionList =
                    Resolution.getSupportResolutionList(
                            mVideoContext.getVideos(), mVideoContext.getAspectRatio());

            for (int i = 0; i < resolutionList.size(); i++) {
                Resolution resolution = resolutionList.get(i);

                RadioButton resolutionItem = new RadioButton(this);
                resolutionItem.setText(resolution.getTitle());
                // Each radio button's view id is the resolution's size. getCheckedRadioButtonId
                // therefore returns the size that saveVideo receives, and the first entry starts
                // checked.
                resolutionItem.setId(resolution.getSize());
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, EPhotoUtils.dpToPixel(5), 0, EPhotoUtils.dpToPixel(5));
                resolutionItem.setLayoutParams(lp);

                resolutionGroup.addView(resolutionItem);

                if (i == 0) {
                    resolutionItem.setChecked(true);
                }
            }

            dialogBuilder.setView(configView)
                    .setPositiveButton(R.string.save, (dialog, which) -> {
                        int resolutionId = resolutionGroup.getCheckedRadioButtonId();
                        // For example, the name clip becomes the saved-video directory plus
                        // /clip.mp4.
                        saveVideo(VideoContext.getVideoSavedPath() + "/" + fileNameEditText.getText() + ".mp4", resolutionId);
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                // Cancel removes the watcher and drops the dialog, so the next save builds a new
                // one with a fresh timestamp and a freshly read resolution list.
                fileNameEditText.removeTextChangedListener(mTextWatcher);
                mSaveConfigDialog.dismiss();
                mSaveConfigDialog = null;
            });

            mSaveConfigDialog = dialogBuilder.create();
        }
        mSaveConfigDialog.show();
    }

    private void saveVideo(String targetPath, int resolution) {
        // Starts the export with callbacks for progress, success, failure and cancel, and then
        // shows a progress dialog whose cancel action calls cancelSaveVideo.
        mVideoContext.saveVideo(getApplicationContext(), targetPath, resolution, new VideoContext.OnVideoSaveStatedListener() {
            @Override
            public void onVideoSaved(String path) {
                // The saved file is scanned so the media store assigns it a Uri, and that Uri
                // becomes the activity's result.
                MediaScannerConnection.scanFile(BasicVideoEditorActivity.this,
                        new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, final Uri uri) {
                                // MediaScannerConnection may call onScanCompleted on another
                                // thread, so the dialog, toast and finish are posted to the UI
                                // thread.
                                runOnUiThread(() -> {
                                    Log.d(TAG, "onScanCompleted " + uri);
                                    dismissSavingDialog();
                                    Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK, new Intent().setData(uri));
                                    finish();
                                });
                            }
                        });
            }

            @Override
            public void onVideoSaveFailed() {
                dismissSavingDialog();
                Toast.makeText(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVideoSaveCancelled() {
                dismissSavingDialog();
            }

            @Override
            public void onUpdateProgress(int progress) {
                mSavingProgressDialog.setProgress(progress);
            }
        });

        mSavingProgressDialog = SavingProgressDialogCreator.create(this, 0, () -> mVideoContext.cancelSaveVideo());
        mSavingProgressDialog.show();
    }

    private void dismissSavingDialog() {
        // Tolerates a dialog that is already gone or never shown, and clears the field so later
        // calls do nothing.
        if (mSavingProgressDialog != null) {
            if (mSavingProgressDialog.isShowing()) {
                mSavingProgressDialog.dismiss();
            }
            mSavingProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The exit prompt appears only when the context reports modifications; otherwise the
        // activity closes straight away.
        if (mVideoContext.hasModifications()) {
            showConfirmDialog();
        } else {
            finish();
        }
    }

    protected void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(StringUtils.setCarSequence(getString(R.string.save_before_exit)))
                .setTitle(R.string.save_and_exit);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // Yes opens the save dialog. The activity then finishes only after the save and media
            // scan complete.
            showSavingConfigDialog();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            finish();
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 comes from pickVideo. The picked paths arrive as a string list under
        // multi-select-picker.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> path = data.getStringArrayListExtra("multi-select-picker");
            mVideoContext.addVideo(this, path, mAddVideoListener);
            // Records the context's current video Uris followed by the newly picked paths in the
            // activity intent.
            resetActivityIntent(path);
        }

        // Request 100 comes from checkPermissionGranted. When it is granted, the deferred setup
        // runs. The player view is attached here because onStart already ran while the context was
        // still null.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                onCreateWithPermissionGranted();
                if (mPlayerLayout != null && mVideoContext != null) {
                    mPlayerLayout.addView(mVideoContext.getPlayerView(getApplicationContext()), 0);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Rebuilds the multi-select-picker extra: first each current video's Uri string, then any
     * newVideos. It also sets KEY_PICK_VIDEO to false.
     */
    private void resetActivityIntent(List<String> newVideos) {
        ArrayList<String> path = new ArrayList<>();

        Intent intent = getIntent();
        intent.putExtra("KEY_PICK_VIDEO", false);

        for (VideoItem videoItem : mVideoContext.getVideos()) {
            path.add(videoItem.getUri().toString());
        }
        if (newVideos != null) {
            path.addAll(newVideos);
        }

        intent.putStringArrayListExtra("multi-select-picker", path);
        setIntent(intent);
    }

    @SuppressLint("StringFormatMatches")
    private static void toastDurationExceedLimit(Context context) {
        try {
            Toast.makeText(context,
                    context.getString(R.string.multi_video_duration_exceed_limit, String.valueOf(60L)), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickVideo() {
        Log.d(TAG, "pickVideo");
        // Starts the gallery's multi-select picker for request 1. The extras pass the number of
        // videos already added and a maximum of 60.
        Intent intent = new Intent("ASUS_MULTI_SELECT_PICKER");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        intent.putExtra("EXTRA_FROM_GALLERY", true);
        intent.putExtra("EXTRA_NUMBER_EXCEED_LIMIT_CURRENT", mVideoContext.getVideos().size());
        intent.putExtra("EXTRA_NUMBER_EXCEED_LIMIT_MAX", (int) 60L);

        intent.setClassName("com.teltario.gallery", "com.teltario.gallery.app.EPhotoActivity");
        startActivityForResult(intent, 1);
    }

    /**
     * Returns whether storage permission is held. When it is not, this also starts
     * PermissionSettingActivity for request 100 with need_set_result set.
     */
    private boolean checkPermissionGranted() {
        boolean flag = EPhotoUtils.hasStoragePermission(this);
        if (!flag) {
            Intent intent = new Intent();
            intent.setClass(this, PermissionSettingActivity.class);
            intent.putExtra("need_set_result", true);
            startActivityForResult(intent, 100);
        }
        return flag;
    }
}
