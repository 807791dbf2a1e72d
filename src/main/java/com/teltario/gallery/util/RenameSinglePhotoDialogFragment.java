/*
 * A dialog fragment that renames one image or video file on disk, then points the media store and
 * two face tables at the new path. newInstance stores the item's path, id, type and set in static
 * fields and returns one shared instance. Building the dialog splits the path into directory, base
 * name and extension, and pre-fills the edit box with the base name. Every edit is validated, and
 * OK is enabled only for acceptable names. Pressing OK starts a worker thread that checks for a
 * clash, renames and updates the providers, then posts back to the main thread to close the
 * progress dialog and show any error toast.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.provider.FaceImageMap;
import com.teltario.gallery.provider.StampImages;

import java.io.File;

public class RenameSinglePhotoDialogFragment extends DialogFragment implements OnClickListener, TextWatcher {

    /**
     * These flags are written on the worker thread. They are read on the main thread by the posted
     * callback and by ReshowprogressIfNeed.
     */
    private boolean isRenameFail = false;
    private boolean isRenameDup = false;
    private boolean isTaskFinish = false;
    private Activity mActivity;
    /**
     * Static, so every instance shares it. newInstance sets it before the dialog is built, and
     * initFileName and doRename read it.
     */
    private static String mFilePath;
    private View mRoot;
    private static int mImageId;

    private EditText mRenameEditText;
    private String mDirPath;
    private String mFileName;
    private String mSubFileName;
    private TextView mErrorText;
    /**
     * The single fragment that newInstance hands out. getInstance returns null until newInstance
     * first succeeds.
     */
    private static RenameSinglePhotoDialogFragment instance;
    private static boolean mIsVideo = false;
    private ProgressDialog mProgressDialog;
    private static MediaSet mMediaSet;

    public static RenameSinglePhotoDialogFragment newInstance(MediaItem mediaItem, MediaSet mediaSet) {
        mFilePath = mediaItem.getFilePath();
        mImageId = mediaItem.getImageId();
        mMediaSet = mediaSet;

        // When the item has no path this returns null, but by then the static fields above already
        // hold this item's values.
        if (mFilePath == null)
            return null;

        // media type 4 is video
        if (mediaItem.getMediaType() == 4) {
            mIsVideo = true;
        } else {
            mIsVideo = false;
        }

        // Later calls reuse the same fragment. They only replace the static fields, which the
        // fragment reads the next time it builds its view.
        if (instance == null) {
            instance = new RenameSinglePhotoDialogFragment();
        }
        return instance;
    }

    public static RenameSinglePhotoDialogFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The inflater gets a context themed with a style resolved from a theme attribute, so the
        // inflated rename view takes the alert dialog message style.
        LayoutInflater inflater =
                (LayoutInflater) new ContextThemeWrapper(mActivity, AsusThemeUtility.getInstance(mActivity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE)).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View renameView = inflater.inflate(R.layout.rename_single_photo_dialog, null);
        mRoot = renameView;
        initialView();

        int spacing_left = (int) getResources().getDimension(R.dimen.rename_dialog_left_margin);
        int spacing_top = (int) getResources().getDimension(R.dimen.rename_dialog_top_margin);
        int spacing_right = (int) getResources().getDimension(R.dimen.rename_dialog_right_margin);
        int spacing_bottom = (int) getResources().getDimension(R.dimen.rename_dialog_bottom_margin);
        AlertDialog dialog =
                builder.setTitle(R.string.rename)
                        .setPositiveButton(android.R.string.ok, this)
                        .setNegativeButton(R.string.cancel, this).create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the soft keyboard open so the user can edit the name at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setView(renameView, spacing_left, spacing_top, spacing_right, spacing_bottom);
        // Touches outside the dialog do not close it; only OK, Cancel or onPause do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initialView() {
        // initFileName must run first, because setText below uses mFileName. The watcher is added
        // before setText so the initial name is validated and can show error text. The OK button
        // is not updated here, because getDialog() is still null while the dialog is being built.
        initFileName();
        mRenameEditText = (EditText) mRoot.findViewById(R.id.rename_edit_text);
        mErrorText = (TextView) mRoot.findViewById(R.id.error_text);
        mErrorText.setVisibility(View.GONE);

        mRenameEditText.addTextChangedListener(this);

        mRenameEditText.setText(mFileName);
        mRenameEditText.setSelection(mFileName.length());
    }

    //----------------textwatcher------------------------
    @Override
    public void afterTextChanged(Editable s) {
        // Error text is hidden and then shown again on each edit, and the special-character error
        // wins over the length error. An empty name counts as special, so OK is disabled, but no
        // error text appears.
        mErrorText.setVisibility(View.GONE);
        boolean isSpecial = isSpecialChar(s.toString());
        boolean isNameTooLong = isNameTooLong(s.toString());
        if (isSpecial) {
            mErrorText.setText(R.string.special_error);
            if (s.toString().length() != 0) {
                mErrorText.setVisibility(View.VISIBLE);
            }
            mErrorText.setTextColor(Color.RED);
        } else if (isNameTooLong) {
            mErrorText.setText(R.string.name_too_long_error);
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setTextColor(Color.RED);
        }
        // OK is enabled only when the name passes both checks.
        onEnableProceedButtons(!isSpecial && !isNameTooLong);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    //----------do rename and prompt ProgressDialog----------------

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AsusTracker.sendEvents(
                    EPhotoAppImpl.getAppContext(),
                    "Button Press",
                    "RenameDialog", "OK", null);
            // Nothing is renamed when the path could not be parsed or the name is unchanged; the
            // button still closes the dialog, as AlertDialog buttons do.
            if (mDirPath == null || mFileName.equals(mRenameEditText.getText().toString())) {
                return;
            }
            // Only the base name changes, and the extension is kept. For example,
            // /sdcard/DCIM/a.b.jpg edited to "trip" becomes /sdcard/DCIM/trip.jpg.
            mFileName = mRenameEditText.getText().toString();

            mProgressDialog = ProgressDialog.show(mActivity, null,
                    getResources().getString(R.string.rename_msg));

            // onClick runs on the main thread, so this Handler posts the callback there, where
            // dialogs and toasts may be touched.
            final Handler handler = new Handler();
            final Runnable callback = new Runnable() {
                @Override
                public void run() {
                    Dismissprogress();
                    // A duplicate message takes priority over a failure. When the source file was
                    // missing, neither flag is set and no toast appears.
                    if (isRenameDup) {
                        Toast.makeText(mActivity,
                                R.string.rename_dup_msg, Toast.LENGTH_LONG).show();

                    } else if (isRenameFail) {
                        Toast.makeText(mActivity,
                                R.string.rename_error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            };
            Thread renameSingleThread = new Thread() {
                @Override
                public void run() {
                    try {
                        isTaskFinish = false;
                        // If a file already exists at the full new path, doRename is skipped and
                        // isRenameDup triggers the duplicate toast.
                        isRenameDup = IsFileNameDup(mDirPath + mFileName + mSubFileName);
                        if (!isRenameDup) {
                            doRename();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Because this runs in finally, the callback is always posted and the
                        // progress dialog closes even if the check or the rename throws.
                        isTaskFinish = true;
                        handler.post(callback);
                    }
                }
            };
            renameSingleThread.start();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AsusTracker.sendEvents(
                    EPhotoAppImpl.getAppContext(),
                    "Button Press",
                    "RenameDialog", "Cancel", null);

        }
    }

    /**
     * Splits the path at its last slash and last dot. For example, /sdcard/DCIM/a.b.jpg gives
     * mDirPath /sdcard/DCIM/, mFileName a.b and mSubFileName .jpg. A null path sets mDirPath to
     * null, which onClick treats as nothing to rename.
     */
    private void initFileName() {
        String fpath = mFilePath;
        if (fpath == null) {
            mFileName = "";
            mDirPath = null;
        } else {
            // With no slash, i stays -1, so mDirPath becomes empty and the whole string is the
            // file name.
            int i = fpath.indexOf("/");
            while (fpath.indexOf("/", i + 1) != -1)
                i = fpath.indexOf("/", i + 1);
            mDirPath = fpath.substring(0, i + 1);
            String filename = fpath.substring(i + 1);

            int end = filename.indexOf(".");
            while (filename.indexOf(".", end + 1) != -1)
                end = filename.indexOf(".", end + 1);
            // With no dot, the whole name is the base name and the extension is empty. A name with
            // only a leading dot, such as .nomedia, yields an empty base name.
            if (end != -1) {
                mSubFileName = filename.substring(end);
                mFileName = filename.substring(0, end);
            } else {
                mFileName = filename;
                mSubFileName = "";
            }
        }
    }

    private boolean IsFileNameDup(String newfpath) {
        File file = new File(newfpath);

        return file.exists();
    }

    /**
     * Renames the file first and updates the providers only when renameTo succeeds, so after a
     * failed rename the stored rows keep the old path.
     */
    private void doRename() {
        String newPath = mDirPath + mFileName + mSubFileName;
        ContentValues values = new ContentValues();
        ContentValues FaceImagevalues = new ContentValues();
        ContentValues FaceImageMapvalues = new ContentValues();
        String where;
        String FaceImagewhere;
        String FaceImageMapwhere;
        isRenameFail = false;
        if (mIsVideo) {
            values.put(Media.TITLE, mFileName);
            values.put(Media.DATA, newPath);
            values.put(Media.DISPLAY_NAME, mFileName + mSubFileName);
            where = Video.Media._ID + "=" + mImageId;
        } else {
            values.put(Media.TITLE, mFileName);
            values.put(Media.DATA, newPath);
            values.put(Media.DISPLAY_NAME, mFileName + mSubFileName);
            where = Images.Media._ID + "=" + mImageId;
        }
        // Face table rows, matched by image_id, get the base name without its extension plus the
        // full new path. Map table rows get only the path.
        FaceImagevalues.put("image_name", mFileName);
        FaceImagevalues.put("image_file_path", newPath);
        FaceImagewhere = "image_id=" + mImageId;

        FaceImageMapvalues.put("image_file_path", newPath);
        FaceImageMapwhere = "image_id=" + mImageId;

        File sfile = new File(mFilePath);
        File dfile = new File(newPath);
        if (sfile.exists()) {
            // renameTo reports failure by returning false rather than throwing, and that false
            // sets isRenameFail.
            if (sfile.renameTo(dfile)) {
                try {
                    // update db
                    if (mIsVideo) {
                        mActivity.getApplication().getContentResolver()
                                .update(Video.Media.EXTERNAL_CONTENT_URI, values, where, null);
                    }else {
                        mActivity.getApplication().getContentResolver()
                                .update(Images.Media.EXTERNAL_CONTENT_URI, values, where, null);
                    }

                    mActivity.getApplication().getContentResolver()
                            .update(StampImages.FaceImage.CONTENT_URI, FaceImagevalues, FaceImagewhere, null);
                    mActivity.getApplication().getContentResolver()
                            .update(FaceImageMap.CONTENT_URI, FaceImageMapvalues, FaceImageMapwhere, null);
                    GifUtil.isAnimatedGif(newPath);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("RenameSinglePhotoDialogFragment", "-----Morgan: Rename update is ERROR: " + e.getMessage());
                    // Any provider update error marks the rename as failed, even though the file
                    // on disk already has its new name.
                    isRenameFail = true;
                }
            } else {
                isRenameFail = true;
            }
        } else {
            // A missing source is only logged; no flag is set, so the user sees no toast.
            Log.e("RenameSinglePhotoDialogFragment", "-----Morgan: Rename file Not EXISTS--------------------------");
        }
    }

    /**
     * Returns true for a name that is empty, starts with a space or a dot, or contains any of / \
     * | newline : ? " < > ^ & $ @ # %. Matches are replaced with * and then searched for, so an
     * existing * also counts: "a*b" returns true.
     */
    public static boolean isSpecialChar(String src) {
        if (src.isEmpty()) {
            return true;
        } else if (src.startsWith(" ")) {
            return true;
        } else if (src.startsWith(".")) {
            return true;
        } else {
            String reg = "[/\\\\|\\n:?\"<>^&$@#%]";
            String s2 = src.replaceAll(reg, "*");
            return s2.indexOf("*") != -1;
        }
    }

    public static boolean isNameTooLong(String src) {
        // Counts encoded bytes in the default charset (UTF-8 on Android), not characters. For
        // example, 100 three-byte characters make 300 bytes and exceed 250.
        return (src.getBytes().length > 250) ? true : false;
    }

    private void onEnableProceedButtons(boolean enable) {
        // Does nothing while the dialog does not exist yet, as during initialView.
        if (getDialog() != null)
        {
            AlertDialog materialAlertDialog = (AlertDialog) getDialog();
            Button positive = materialAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setEnabled(enable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by now, so this reapplies the length check that initialView could not
        // apply to the button.
        boolean tooLong = isNameTooLong(mRenameEditText.getText().toString());
        if (tooLong && getDialog() != null) {
            AlertDialog materialAlertDialog = (AlertDialog) getDialog();
            Button positive = materialAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared dialog closes whenever the fragment pauses. A rename thread already running
        // continues, and its callback is still posted.
        if (instance != null) {
            instance.dismiss();
        }
    }
    
    public void Dismissprogress(){
        // Handles both a progress dialog that was never created and one that is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }
    
    public void ReshowprogressIfNeed(){
        // Re-shows the progress dialog only while a rename is running: isTaskFinish is false from
        // the thread's start until its finally block. Before the first rename, mProgressDialog is
        // null and nothing happens.
        if (mProgressDialog != null && !mProgressDialog.isShowing() && !isTaskFinish){
            mProgressDialog.show();
        }
    }
}
