/*
 * Shows a full-screen dialog that moves a set of selected media files into a new sibling folder
 * named by the user, either to rename an album or to place photos into an event. Callers create it
 * with newInstance and must then call setSelectPath2 or setSelectPath, plus setRenameMediaSet for
 * events, before showing it, because onCreateDialog and setChildrenBehavior read those fields.
 * afterTextChanged validates the typed name and enables or disables the positive button. OK runs
 * renamePreprocess, which does the file work in rename/doRename on a worker thread and posts
 * show_result back to the UI thread. The result code in the shared field result then drives
 * toasts, retry dialogs and background threads that wait for media-provider updates before
 * dismissing the progress dialog. Several fields are static, so every instance shares them.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.EventsAlbumSetPage;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.EventAlbumSet;
import com.teltario.gallery.data.LocalAlbumSet;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.filtershow.editors.EditorAsyncHelper;
import com.teltario.gallery.provider.MediaProviderAsyncHelper;
import com.teltario.gallery.ui.SelectionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own button listener and text watcher, so the OK/Cancel clicks and every edit of the
 * name field come back to this instance.
 */
public class RenameDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, TextWatcher {
    // Dialog types
    private static final int TYPE_SELECT_CONTEXTUAL_RENAME_ALBUM = 1;
    /**
     * Selects the event layout, the suggestion trigger, the parent-folder creation in doRename and
     * the provider follow-up work after a successful move.
     */
    private static final int TYPE_RENAME_PHOTO_EVENT = 2;

    // Rename results
    private static final int RENAME_OK = 0;
    /**
     * Used as the fallback code: renamePreprocess presets it before each attempt, and doRename
     * returns it for every failure that is not classified otherwise.
     */
    private static final int RENAME_BAD_NAME = 1;
    private static final int RENAME_UNWRITABLE = 2;
    /**
     * Reported when the target folder already exists; it leads to a retry dialog instead of a
     * toast.
     */
    private static final int RENAME_DIALOG_EXIST = 3;
    /**
     * Returned only when creating the folder fails and less than 4096 bytes are usable on its
     * volume.
     */
    private static final int RENAME_UNAVAILABLE = 4;

    // View variables
    private TextView errorText;
    private Activity mActivity;
    private ImageButton mRenameSuggestTrigger;

    private EditText mRenameEditText;

    /**
     * Static and set in onCreateDialog; the static deleteDBdata depends on it, so it only works
     * after some instance has built its dialog.
     */
    private static EPhotoApp mApplication;

    /**
     * Static, so each newInstance call overwrites it for all instances; it seeds the folder
     * dialog's text and supplies the name shown in the success toast.
     */
    private static String mRename = "";
    /**
     * Static target folder; retry dialogs reopen a fresh instance with it, and RenameNextListener
     * replaces it with the chosen storage folder.
     */
    private static String target_folder_path = "";

    private View mRoot;

    private ProgressDialog mProgressDialog;

    /**
     * Set on the UI thread by the posted result runnable, then read and cleared by the cover-check
     * thread in checkCoverRenameFinish.
     */
    private static boolean hasCover = false;
    private MediaSet mRenameMediaSet;
    private DialogListener mRenameDialogListener;

    /**
     * Absolute file paths of the items to move, parallel to mSelected_items_path2: doRename reads
     * index i from both lists, so they must have the same order and length.
     */
    private ArrayList<String> mSelected_items_path;
    private ArrayList<Path> mSelected_items_path2;
    private SelectionManager mSelectManager;
    /**
     * Empty by default, so the equals test in doRename matches nothing when no cover item was
     * supplied.
     */
    private String mCoverItemPath = "";
    private MediaItem mCoverItem;

    /**
     * Written by the worker thread in rename and read by show_result after the handler post, which
     * runs once the worker has finished assigning it.
     */
    private int result;

    private long mCoverImageID = 0;
    /**
     * Becomes the cover item's new absolute path when it is among the moved files; a non-empty
     * value makes the result runnable set hasCover.
     */
    private String new_cover_path = "";
    /**
     * Bucket id of the new folder, computed at the end of a successful doRename and used by the
     * cover thread to build the album set path.
     */
    private int NewBucketId = 0;

    /**
     * Remembers a disable request made before the dialog existed (event mode only), so onStart can
     * apply it once and then clear it.
     */
    private boolean mDisableBtn = false;
    private boolean mIsNameTooLong = false;
    private boolean mIsSpecialChar = false;
    /**
     * Together with event mode and an existing photo-cluster provider, this turns the positive
     * button into a Next button that first asks for a storage location.
     */
    private boolean mRenameMixMode;

    // Others variables
    private String[] mRenameSuggestContent;
    private AlertDialog mRenameSuggestDialog;
    private EventRenameObject mRenameInfo;

    private InputMethodManager inputManager;
    /**
     * External media files table, queried by checkRenameFinish to see whether the moved items have
     * been indexed under the new bucket.
     */
    private static final Uri uri = MediaStore.Files.getContentUri("external");
    /**
     * bucket_id and media_type are filtered in the query; datetaken, latitude and longitude feed
     * getFutureAlbumPath.
     */
    private static final String[] PRPJECTION = { "bucket_id",
            "media_type", "datetaken", "latitude", "longitude" };

    /**
     * Set when the restriction warning is acknowledged, so the event dialog, when rebuilt,
     * restores the text the user had typed instead of a suggestion.
     */
    private boolean mRefillText = false;
    private String mRefillTextRecord;

    private int mDialogType;

    /**
     * Created eagerly but only attached as the positive button when onCreateDialog chooses the
     * Next flow.
     */
    private RenameNextListener mRenameNextListener = new RenameNextListener();

    /**
     * Host callback for event dialogs, called on a name conflict and after the restriction warning
     * so the host can show the dialog again.
     */
    public interface DialogListener {
        public void onDialogExist();
    }

    /**
     * Input for event-mode renames: setSelectPath takes both file lists from it, and doRename
     * fills mPathOrderRecord with each new absolute path mapped to its selection index.
     */
    public static class EventRenameObject {
        public HashMap<String, Integer> mPathOrderRecord;
        public boolean mIsPhotoClusterExist;
        public boolean mIsCameraBucket;
        public ArrayList<String> mFileAbsPathList;
        public ArrayList<Path> mFilePathList;
        public ArrayList<Long> mFileTakenTimeList;

        /**
         * The lists start null, so the caller must fill mFileAbsPathList and mFilePathList before
         * setSelectPath, since doRename iterates them.
         */
        public EventRenameObject() {
            mIsPhotoClusterExist = false;
            mIsCameraBucket = false;
        }
    }

    /**
     * The folder goes both into the arguments under "file", which setChildrenBehavior reads, and
     * into the static path; mRename is cleared so the field is prefilled with the folder's own
     * name.
     */
    public static RenameDialogFragment newInstance(String target_folder) {
        RenameDialogFragment frag = new RenameDialogFragment();

        Bundle args = new Bundle();
        args.putString("file", target_folder);
        frag.setArguments(args);
        target_folder_path = target_folder;
        mRename = "";
        return frag;
    }

    /**
     * Keeps the text the user typed, so a dialog reopened after a conflict or a restriction
     * warning shows that text instead of the old folder name.
     */
    public static RenameDialogFragment newInstance(String target_folder,
            String rename) {
        RenameDialogFragment frag = new RenameDialogFragment();

        Bundle args = new Bundle();
        args.putString("file", target_folder);
        frag.setArguments(args);
        target_folder_path = target_folder;
        mRename = rename;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a full-screen, no-title theme so the dialog window covers the activity.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dismisses the dialog when neither setter has supplied the selection lists, since the
        // rename loop cannot run without them.
        if (mSelected_items_path == null || mSelected_items_path2 == null) {
            this.getDialog().dismiss();
        }
        // Applies a disable that onEnableProceedButtons requested while getDialog() was still
        // null; the flag is cleared so it takes effect once.
        if (mDisableBtn && getDialog() != null) {
            final Button positive = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
            positive.setEnabled(false);
            mDisableBtn = false;
        }

        // An empty field starts with OK disabled and no message; a virtual event without
        // suggestions is left empty and may never have triggered afterTextChanged.
        if (mRenameEditText.getText().toString().isEmpty() && getDialog() != null) {
            final Button positive = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
            positive.setEnabled(false);
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    /**
     * Hides the keyboard before the view is torn down, then hides the suggestion trigger and
     * closes any open suggestion list so neither outlives the dialog view.
     */
    @Override
    public void onDestroyView() {
        if (inputManager != null && mRenameEditText != null) {
            inputManager.hideSoftInputFromWindow(mRenameEditText.getWindowToken(), 0);
        }
        super.onDestroyView();

        if (mRenameSuggestTrigger != null && mRenameSuggestTrigger.isShown()) {
            mRenameSuggestTrigger.setVisibility(View.GONE);
            mRenameSuggestTrigger.setOnClickListener(null);
        }

        if (mRenameSuggestDialog != null && mRenameSuggestDialog.isShowing()) {
            mRenameSuggestDialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        mActivity = getActivity();
        // Also fills the static application reference that deleteDBdata relies on.
        mApplication = (EPhotoApp) getActivity().getApplication();
        MediaProviderAsyncHelper.Init(mActivity);
        EditorAsyncHelper.Init(mActivity);

        inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Forces the keyboard open only when the selection lists are present, which matches
            // onStart dismissing the dialog otherwise.
            if (mSelected_items_path != null && mSelected_items_path2 != null) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        // 26: dialog alert theme attribute
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(mActivity,
                AsusThemeUtility.getInstance(mActivity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE)));
        // Layout and field wiring depend on mDialogType, and for events setChildrenBehavior reads
        // mRenameMediaSet, so the setters must have run before the dialog is created.
        View view = setRenameView(inflater);
        mRoot = view;
        setChildrenBehavior(mRoot);

        // Dimension resources are converted to whole pixels by truncation for the padding passed
        // to setView.
        int left = (int) getResources().getDimension(R.dimen.dialog_fragment_pad_left);
        int top = (int) getResources().getDimension(R.dimen.dialog_fragment_pad_top);
        int right = (int) getResources().getDimension(R.dimen.dialog_fragment_pad_right);
        int bottom = (int) getResources().getDimension(R.dimen.dialog_fragment_pad_bottom);

        int dialog_alert_theme_resId = ThemeUtility.sThemeAsusLightDialogAlertId;

        // The title is the generic rename text, except for a virtual event, where the action is
        // moving photos into the event.
        int select_option = R.string.album_rename;
        if (mDialogType == TYPE_RENAME_PHOTO_EVENT) {
            if (mRenameMediaSet.isVirtualEvent()) {
                select_option = R.string.move_photo_s_to_event;
            }
        }

        android.app.AlertDialog.Builder alertDialogBilder = new AlertDialog.Builder(mActivity);
        alertDialogBilder.setTitle(select_option);
        alertDialogBilder.setNegativeButton(R.string.cancel, this);
        // Only an event rename in mix mode with an existing photo-cluster provider gets Next;
        // otherwise OK routes to this class's onClick.
        if (mDialogType == TYPE_RENAME_PHOTO_EVENT
                && mRenameInfo.mIsPhotoClusterExist && mRenameMixMode) {
            alertDialogBilder.setPositiveButton(R.string.next,
                    mRenameNextListener);
        } else {
            alertDialogBilder.setPositiveButton(android.R.string.ok, this);
        }
        dialog = alertDialogBilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setView(view, left, top, right, bottom);
        // Touches outside are ignored, so the dialog closes only through its buttons.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Returns the event layout for TYPE_RENAME_PHOTO_EVENT and the folder layout for every other
     * type.
     */
    private View setRenameView(LayoutInflater inflater) {
        View view;
        switch (mDialogType) {
        case TYPE_RENAME_PHOTO_EVENT:
            // rename for event
            view = inflater.inflate(R.layout.event_rename, null);
            break;
        default:
            view = inflater.inflate(R.layout.rename, null);
            break;
        }

        return view;
    }

    /**
     * Finds the input and message views for the chosen layout, attaches this class as text watcher
     * and prefills the name; the VFile stored as the field's tag is the folder renamePreprocess
     * later moves from.
     */
    private void setChildrenBehavior(View viewRoot) {
        // The folder comes from the "file" argument set by newInstance, not from the static path,
        // so each instance keeps its own folder even after a later newInstance call changes the
        // static path.
        VFile file = new VFile(getArguments().getString("file"));
        DebugLog.e("RenameDialogFragment", "RenamDialog : " + file.getAbsolutePath());
        switch (mDialogType) {
        case TYPE_RENAME_PHOTO_EVENT:

            // rename event dialog

            mRenameEditText = (EditText) viewRoot.findViewById(2131493096);
            errorText = (TextView) viewRoot.findViewById(R.id.error);
            mRenameEditText.addTextChangedListener(this);
            mRenameSuggestTrigger = (ImageButton) viewRoot.findViewById(R.id.rename_suggest_trigger);
            mRenameSuggestTrigger.setOnClickListener(new RenameTriggerListener());
            mRenameSuggestTrigger.setVisibility(View.GONE);
            // Name suggestions come from the media set; a null or empty array means no suggestion
            // list is offered.
            mRenameSuggestContent = mRenameMediaSet.getOverlapCalName();
            // Without suggestions, a real event is prefilled with the folder name and a virtual
            // event is left empty.
            if (mRenameSuggestContent == null || mRenameSuggestContent.length == 0) {
                if (!mRenameMediaSet.isVirtualEvent()) {
                    mRenameEditText.setText(file.getName());
                    mRenameEditText.setSelection(file.getName().length());
                }
            } else {
                // With suggestions the trigger is shown; a virtual event takes the first
                // suggestion, and hides the trigger when that is the only one since the list would
                // offer nothing else.
                mRenameSuggestTrigger.setVisibility(View.VISIBLE);
                if (mRenameMediaSet.isVirtualEvent()) {
                    if (mRenameSuggestContent.length == 1) {
                        mRenameSuggestTrigger.setVisibility(View.GONE);
                    }
                    mRenameEditText.setText(mRenameSuggestContent[0]);
                    mRenameEditText.setSelection(mRenameSuggestContent[0].length());
                } else {
                    mRenameEditText.setText(file.getName());
                    mRenameEditText.setSelection(file.getName().length());
                }
            }

            // Restores text saved by the restriction warning, overriding any prefill; the flag is
            // cleared so the refill happens only once.
            if (mRefillText && mRefillTextRecord != null) {
                mRenameEditText.setText(mRefillTextRecord);
                mRenameEditText.setSelection(mRefillTextRecord.length());
                mRefillText = false;
            }

            // The tag carries the source folder to renamePreprocess; RenameNextListener may
            // replace it with the chosen storage folder.
            mRenameEditText.setTag(file);

            break;

        default:

            // rename folder dialog

            mRenameEditText = (EditText) viewRoot.findViewById(R.id.name_editText);
            errorText = (TextView) viewRoot.findViewById(R.id.name_error_message);
            errorText.setVisibility(View.GONE);
            mRenameEditText.addTextChangedListener(this);

            // An empty mRename means a fresh dialog, so the current folder name is shown;
            // otherwise the text carried over from a retry is shown with the cursor at its end.
            if (mRename.isEmpty()) {
                String name = file.getName();
                mRenameEditText.setText(name);
                mRenameEditText.setSelection(file.getName().length());
                mRenameEditText.setTag(file);
            } else {
                mRenameEditText.setText(mRename);
                mRenameEditText.setSelection(mRename.length());
                mRenameEditText.setTag(file);
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Recomputes both restriction flags on every edit, picks one message (too long beats special
     * characters, which beats the event hints), then enables OK only for a non-empty, valid name.
     */
    @Override
    public void afterTextChanged(Editable s) {
        errorText.setVisibility(View.GONE);
        // The flags are kept in fields because onClick checks them again when OK is pressed.
        mIsNameTooLong = isNameTooLong(s.toString());
        mIsSpecialChar = isSpecialChar(s.toString());

        Resources resources = mActivity.getResources();
        // 38: text color attribute for the hint message
        int textcolor = resources.getColor(AsusThemeUtility.getInstance(mActivity).getResourceIdByAttribute(AsusThemeUtility.ATTR_TEXT));
        // Restriction errors are shown in opaque red; the event hints below use the theme text
        // color instead.
        if (mIsNameTooLong) {
            errorText.setText(R.string.restrict_long_name);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(0xFFFF0000);
        } else if (mIsSpecialChar) {
            errorText.setText(R.string.restrict_special_character);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(0xFFFF0000);

            // An empty name counts as special in isSpecialChar but gets no message; it still
            // disables OK through the check below.
            if (s.toString().isEmpty()) {
                errorText.setVisibility(View.GONE);
            }
        } else if (mDialogType == TYPE_RENAME_PHOTO_EVENT
                && mRenameMediaSet.isVirtualEvent()) {
            errorText.setText(R.string.event_rename);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(textcolor);
        } else if (mDialogType == TYPE_RENAME_PHOTO_EVENT
                && !mRenameMediaSet.isVirtualEvent()) {
            errorText.setText(R.string.event_rename_with_note);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(textcolor);
        }

        // Example: "Beach" enables OK; "" or "a/b" disables it.
        if (!s.toString().isEmpty() && !mIsNameTooLong && !mIsSpecialChar) {
            onEnableProceedButtons(true);
        } else {
            onEnableProceedButtons(false);
        }
    }

    /**
     * Toggles the positive button when the dialog exists; in event mode a disable request made
     * before then is stored for onStart.
     */
    private void onEnableProceedButtons(boolean enable) {
        if (getDialog() != null) {
            final Button positive = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
            positive.setEnabled(enable);
        }
        if (getDialog() == null
                && mDialogType == TYPE_RENAME_PHOTO_EVENT && !enable) {
            mDisableBtn = true;
        }
    }

    /**
     * Rejects empty names, names starting with a space or a dot, and any name containing one of
     * the listed characters, for example ".hidden" or "a:b".
     */
    public static boolean isSpecialChar(String str) {
        if (str.isEmpty() || str.startsWith(" ") || str.startsWith(".")) {
            return true;
        }
        // Each forbidden character is turned into "*" so one indexOf can detect them all; a "*"
        // already in the name is also rejected, because it is the marker itself.
        str = str
                .replace("/", "*").replace("\\", "*").replace("|", "*")
                .replace("\n", "*").replace(":", "*").replace("?", "*")
                .replace("\"", "*").replace("<", "*").replace(">", "*")
                .replace("^", "*").replace("&", "*").replace("$", "*")
                .replace("@", "*").replace("#", "*").replace("%", "*");
        if (str.indexOf("*") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts bytes in the platform default charset, which is UTF-8 on Android, so 100 characters
     * of three bytes each (300 bytes) exceed the 255 limit.
     */
    public static boolean isNameTooLong(String str) {
        if (str.getBytes().length > 255) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns false, so the guard in doRename comes down to the null check.
     */
    public static final boolean onMonkeyTest(String path) {
        return false;
    }

    /**
     * Hides the keyboard for either button; OK with a restricted name shows a warning instead of
     * renaming, otherwise it records a button event and starts the rename.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(mRenameEditText.getWindowToken(), 0);
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Uses the flags computed by the last afterTextChanged, not a fresh check of the text.
            if (mIsNameTooLong || mIsSpecialChar) {
                showRestrictDialog(mIsNameTooLong, mIsSpecialChar);
            } else {
                AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "RenameDialog", "OK", null);
                renamePreprocess();
            }

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "RenameDialog", "Cancel", null);
        }
    }

    /**
     * Runs only when the name differs from the source folder's name; it shows a progress dialog,
     * moves the files on a worker thread, then posts updateResult to this thread's handler.
     */
    private void renamePreprocess() {
        String rename = mRenameEditText.getText().toString();
        final VFile file = (VFile) mRenameEditText.getTag();

        // An unchanged name starts nothing, so no progress dialog is shown and no files move.
        if (!rename.equals(file.getName())) {
            mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getString(R.string.rename_in_process));
            // The handler belongs to the calling UI thread, so updateResult and show_result run
            // there after the worker finishes.
            final Handler handler = new Handler();
            final Runnable updateResult = new Runnable() {
                public void run() {

                    // Folder mode finishes here: on success the cover thread handles state reset
                    // and progress; on failure progress is dismissed directly, and selection mode
                    // is left unless the name conflicted.
                    if (mDialogType != TYPE_RENAME_PHOTO_EVENT) {
                        if (result == RENAME_OK) {
                            if (!new_cover_path.isEmpty()) {
                                hasCover = true;
                                checkCoverRenameFinish();
                            } else {
                                hasCover = false;
                                checkCoverRenameFinish();
                            }
                            // Both branches leave selection mode; when no manager was given, a new
                            // SelectionManager is created only to leave selection mode.
                            if (mSelectManager != null) {
                                if (mSelectManager.inSelectionMode()) {
                                    mSelectManager.leaveSelectionMode();
                                } else {
                                    mSelectManager.leaveSelectionMode();
                                }
                            } else {
                                mSelectManager = new SelectionManager(
                                        (AbstractEPhotoActivity) mActivity, true);
                                mSelectManager.leaveSelectionMode();
                            }
                        } else {
                            // After a conflict the selection mode is kept, since the retry dialog
                            // reuses the same selection.
                            if (result != RENAME_DIALOG_EXIST) {
                                if (mSelectManager != null) {
                                    if (mSelectManager.inSelectionMode()) {
                                        mSelectManager.leaveSelectionMode();
                                    } else {
                                        mSelectManager.leaveSelectionMode();
                                    }
                                } else {
                                    mSelectManager = new SelectionManager(
                                            (AbstractEPhotoActivity) mActivity,
                                            true);
                                    mSelectManager.leaveSelectionMode();
                                }
                            }
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }
                    }

                    // Called for both dialog types, with the new folder path built the same way
                    // doRename builds it.
                    show_result(file.getParent() + "/" + rename, file);
                }
            };

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Preset so that an exception thrown before rename assigns result still
                        // leaves the fallback code for show_result.
                        result = RENAME_BAD_NAME;
                        rename(mRenameEditText.getContext(), file, rename);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posted whether or not an exception was caught, so the UI always gets a
                    // result.
                    handler.post(updateResult);
                }
            };

            thread.start();
        }
    }

    /**
     * Runs on the worker thread: stores the typed name, performs the move through doRename, and
     * reacts to the code it returns with dialogs, toasts or event-provider updates.
     */
    public void rename(Context context, VFile file, String rename) {
        // Saved in the static field so the success toast and any retry dialog show the typed name.
        mRename = rename;
        result = doRename(file, rename);

        // On a name conflict, folder mode offers a fresh dialog with the same folder, typed text,
        // selection and cover item, while event mode hands control to the host listener.
        if (result == RENAME_DIALOG_EXIST) {

            // Folder exist!

            if (mDialogType != TYPE_RENAME_PHOTO_EVENT) {
                final android.app.AlertDialog.Builder alertDialogBilder = new AlertDialog.Builder(
                        mActivity);
                alertDialogBilder
                        .setTitle(getString(R.string.item_exist))
                        .setMessage(R.string.rename_item_exist)
                        .setPositiveButton(R.string.ok_name,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialoginterface,
                                            int i) {
                                        RenameDialogFragment renameDialog = RenameDialogFragment
                                                .newInstance(
                                                        target_folder_path,
                                                        mRename);
                                        renameDialog.setSelectPath2(
                                                mSelected_items_path,
                                                TYPE_SELECT_CONTEXTUAL_RENAME_ALBUM,
                                                mSelected_items_path2, mCoverItem);
                                        renameDialog
                                                .setSelectionManager(mSelectManager);
                                        renameDialog.show(mActivity
                                                .getFragmentManager(),
                                                "RenameDialogFragment");
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);

            } else {
                final android.app.AlertDialog.Builder alertDialogBilder = new AlertDialog.Builder(
                        mActivity);

                alertDialogBilder.setTitle(getString(R.string.item_exist))
                        .setMessage(R.string.rename_item_exist)
                        .setPositiveButton(R.string.ok_name, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialoginterface,
                                    int i) {
                                mRenameDialogListener.onDialogExist();
                            }
                        }).show().setCanceledOnTouchOutside(false);
            }

        } else if (result == RENAME_UNWRITABLE) {

            // Folder is unwritable!

            ToastUtility.show(context, 2131296944,
                        Toast.LENGTH_LONG);
        } else if (result == RENAME_BAD_NAME) {

            // Folder name is improper

            ToastUtility.show(context, R.string.rename_error,
                    Toast.LENGTH_LONG);
        } else if (result == RENAME_OK) {

            // Rename OK!

            switch (mDialogType) {
            case TYPE_RENAME_PHOTO_EVENT:
                int oldBucketId = EPhotoUtils.getBucketId(file.getParent());
                int newBucketId = EPhotoUtils.getBucketId(file.getParent() + "/" + rename);

                // rename event dialog
                boolean isPhotoClusterExist = EPhotoUtils
                        .isPhotoEventCotentPrvoiderExist(mActivity);
                boolean isAZSPhotoClusterExist = EPhotoUtils
                        .isAZSPhotoEventClusterExist(mActivity);
                // The event provider is updated only when the old bucket is a camera source.
                if (MediaSetUtils.isCameraSource(oldBucketId)) {
                    String bucketUri = mRenameMediaSet.getPhotoEventUri();
                    // When the media set has no stored event URI, it is looked up by the bucket id
                    // of the source folder's own path.
                    if (bucketUri == null) {
                        int bucketId = EPhotoUtils.getBucketId(file
                                .getAbsolutePath());
                        if (isAZSPhotoClusterExist) {
                            bucketUri = PhotoClusterUtility
                                    .findPhotoEventURIFromPath(
                                            mActivity, String.valueOf(bucketId),
                                            PhotoClusterUtility.AZS_CONTENT_URI);
                        } else if (isPhotoClusterExist) {
                            bucketUri = PhotoClusterUtility
                                    .findPhotoEventURIFromPath(
                                            mActivity, String.valueOf(bucketId),
                                            PhotoClusterUtility.CONTENT_URI);
                        } else {
                            bucketUri = PKGGalleryUtility
                                    .findPhotoEventURIFromPath(mActivity, String
                                            .valueOf(bucketId));
                        }
                    }
                    // Registers the new bucket id with the found event, in the same provider
                    // order, only when an event URI was found.
                    if (bucketUri != null) {
                        if (isAZSPhotoClusterExist) {
                            PhotoClusterUtility.onFolderCreatedForPhotoEvent(
                                    mActivity, bucketUri,
                                    String.valueOf(newBucketId),
                                    PhotoClusterUtility.AZS_CONTENT_URI);
                        } else if (isPhotoClusterExist) {
                            PhotoClusterUtility.onFolderCreatedForPhotoEvent(
                                    mActivity, bucketUri,
                                    String.valueOf(newBucketId),
                                    PhotoClusterUtility.CONTENT_URI);
                        } else {
                            PKGGalleryUtility.onFolderCreatedForPhotoEvent(
                                    mActivity, bucketUri,
                                    String.valueOf(newBucketId));
                        }
                    }
                }
                break;
            }

        }
    }

    /**
     * Creates parent/rename next to the source folder and moves each selected file into it; for
     * example, /x/Trip/a.jpg with name "Beach" goes to /x/Beach/a.jpg, and empty folders are
     * removed afterwards.
     */
    private int doRename(VFile file, String rename) {
        if (file != null && !onMonkeyTest(file.getAbsolutePath())) {
            // The target folder is a sibling of the source folder, not a child of it.
            VFile renameFile = new VFile(file.getParent(), rename);

            // Event mode creates a missing parent folder first, so the writability check and mkdir
            // below have an existing parent.
            if (mDialogType == TYPE_RENAME_PHOTO_EVENT) {
                if (file.getParentFile() != null) {
                    if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
                        // For Exception Log
                        Log.d("RenameDialogFragment", "folder not exist:"
                                + file.getParentFile());
                    }
                }
            }

            // Checks run in order: bad name, unwritable parent, existing target, then folder
            // creation; the first match decides the code.
            if (isSpecialChar(rename)) {
                return RENAME_BAD_NAME;
            } else if (file.getParentFile() != null && !file.getParentFile().canWrite()) {
                return RENAME_UNWRITABLE;
            } else if (renameFile.exists()) {
                return RENAME_DIALOG_EXIST;
            } else if (renameFile.mkdir()) {
                DebugLog.d("RenameDialogFragment", "renameFile:" + renameFile.getName());
                // Registers the new folder with the media provider before any file moves into it.
                MediaProviderAsyncHelper.addFolder(renameFile);

                boolean finalFile = false;

                // Rename image file
                int resultRename = RENAME_OK;
                // A fresh order map is made on every run, so entries from an earlier attempt never
                // remain.
                if (mRenameInfo != null) {
                    mRenameInfo.mPathOrderRecord = new HashMap<String, Integer>();
                }
                for (int i = 0; i < mSelected_items_path.size(); i++) {
                    VFile f = new VFile(mSelected_items_path.get(i));
                    String newname = rename + "/" + f.getName();
                    VFile newFile = new VFile(file.getParent(), newname);

                    // The last item is flagged so the provider helper knows the batch is complete.
                    if (i == mSelected_items_path.size() - 1) {
                        finalFile = true;
                    }

                    // When the cover item is among the moved files, its new path is kept for the
                    // cover update after the rename.
                    if (mCoverItemPath.equals(mSelected_items_path.get(i))) {
                        new_cover_path = newFile.getAbsolutePath();
                    }
                    if (mRenameInfo != null) {
                        mRenameInfo.mPathOrderRecord.put(newFile.getAbsolutePath(), i);
                    }

                    // renameTo works within one filesystem; on success the provider entry is
                    // updated right away and, if the old file is gone, its stamp data is deleted
                    // through its Path at the same index.
                    if (f.renameTo(newFile)) {
                        MediaProviderAsyncHelper
                                .renameSync(f, newFile, finalFile, mDialogType, new_cover_path,
                                        mRenameInfo);
                        if (!f.exists()) {
                            deleteDBdata(mSelected_items_path2.get(i));
                        }
                        // resultRename is overwritten on each pass, so the returned code reflects
                        // the last item processed.
                        resultRename = RENAME_OK;
                    } else {
                        // In event mode, a failed move of a file from a different folder falls
                        // back to a byte copy followed by an asynchronous provider update.
                        if (mDialogType == TYPE_RENAME_PHOTO_EVENT &&
                                !f.getParent().toString()
                                        .equals(file.toString())) {
                            try {
                                differentMountcopy(f, newFile);
                                MediaProviderAsyncHelper
                                        .rename(f, newFile, finalFile, mDialogType, "", mRenameInfo);
                                // The copy leaves the source file in place, so stamp data is
                                // deleted only if the source no longer exists.
                                if (!f.exists()) {
                                    deleteDBdata(mSelected_items_path2.get(i));
                                }
                                resultRename = RENAME_OK;
                            } catch (IOException e) {
                                e.printStackTrace();
                                resultRename = RENAME_BAD_NAME;
                            }
                        } else {
                            resultRename = RENAME_BAD_NAME;
                        }

                    }
                }

                // Delete new folder if empty
                if (renameFile.listFiles() == null || renameFile.listFiles().length == 0) {
                    if (renameFile.delete()) {
                        MediaProviderAsyncHelper.deleteFile(renameFile);
                    }
                }

                // Delete original folder if empty
                if (file.listFiles() == null || file.listFiles().length == 0) {
                    if (file.delete()) {
                        MediaProviderAsyncHelper.deleteFile(file);
                    }
                }

                NewBucketId = EPhotoUtils.getBucketId(file.getParent() + "/" + rename);

                return resultRename;
            } else if (renameFile.getParentFile().getUsableSpace() < 4096) {
                return RENAME_UNAVAILABLE;
            }
        }

        return RENAME_BAD_NAME;
    }

    /**
     * When the parent path is a local or event album set, the Path names a whole set and every
     * item in it is deleted from stamp data; otherwise only that single image is.
     */
    protected static void deleteDBdata(Path path) {
        String PathParent = path.getParent().toString();
        if (PathParent.contains(LocalAlbumSet.PATH_ALL.toString()) || PathParent.contains("/event/album") || PathParent.contains("/event/camera")) {
            MediaSet set = mApplication.getDataManager().getMediaSet(path);
            ArrayList<Path> pathlist = new ArrayList<Path>();
            // Fetches all items of the set, from index 0 up to its item count, in one call.
            ArrayList<MediaItem> list = set.getMediaItem(0, set.getMediaItemCount());
            for (int i = 0; i < list.size(); i++) {
                pathlist.add(list.get(i).getPath());
            }
            mApplication.getEPhotoStampManager().deleteMultiImages(pathlist);
        } else {
            mApplication.getEPhotoStampManager().deleteImage(path);
        }

    }

    /**
     * Runs on the UI thread and maps result to user feedback; every non-OK branch calls
     * dismissEventRenameProgress before dismissing progress, because that method only cleans up
     * while progress is still showing.
     */
    public void show_result(String newBucket, VFile file) {
        if (result == RENAME_DIALOG_EXIST) {
            // Folder exist!

            if (mDialogType != TYPE_RENAME_PHOTO_EVENT) {
                android.app.AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.item_exist))
                        .setMessage(R.string.rename_item_exist)
                        .setPositiveButton(R.string.ok_name,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialoginterface,
                                            int i) {
                                        RenameDialogFragment renameDialog = RenameDialogFragment
                                                .newInstance(
                                                        target_folder_path,
                                                        mRename);
                                        renameDialog.setSelectPath2(
                                                mSelected_items_path,
                                                TYPE_SELECT_CONTEXTUAL_RENAME_ALBUM,
                                                mSelected_items_path2, mCoverItem);
                                        renameDialog
                                                .setSelectionManager(mSelectManager);
                                        renameDialog.show(mActivity.getFragmentManager(),
                                                "RenameDialogFragment");
                                    }
                                }).show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                android.app.AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getString(R.string.item_exist))
                        .setMessage(R.string.rename_item_exist)
                        .setPositiveButton(R.string.ok_name,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialoginterface,
                                            int i) {
                                        mRenameDialogListener.onDialogExist();
                                    }
                                }).show();
                dialog.setCanceledOnTouchOutside(false);
            }
            dismissEventRenameProgress(file);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } else if (result == RENAME_UNWRITABLE) {
            // Folder is unwritable!
            ToastUtility.show(mActivity, 2131296944, Toast.LENGTH_LONG);

            dismissEventRenameProgress(file);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } else if (result == RENAME_BAD_NAME) {
            // Folder name is improper
            ToastUtility.show(mActivity, R.string.rename_error, Toast.LENGTH_LONG);

            dismissEventRenameProgress(file);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } else if (result == RENAME_OK) {
            // On success progress is not dismissed here: event mode hands it to checkRenameFinish,
            // and folder mode has already started the cover thread.
            ToastUtility.show(mActivity, R.string.rename_ok, mRename);

            if (mDialogType == TYPE_RENAME_PHOTO_EVENT) {
                checkRenameFinish(newBucket, file);
            }

        } else if (result == RENAME_UNAVAILABLE) {
            // Not enough space
            ToastUtility.show(mActivity, R.string.space_unavailable,
                    Toast.LENGTH_LONG);

            dismissEventRenameProgress(file);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } else {
            dismissEventRenameProgress(file);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Starts a thread that loops until the helper reports both the cover and album renames
     * finished, then resets the helper's cover and album state for the next rename and dismisses
     * progress.
     */
    private void checkCoverRenameFinish() {

        // rename file complete,check cover rename complete when finished,clear
        // flag
        DebugLog.d("RenameDialogFragment", "have cover ");

        Thread checkCoverRenameFinish = new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (!MediaProviderAsyncHelper.isCoverRenameFinish() || !MediaProviderAsyncHelper.isAlbumRenameFinish()) {
                        continue;
                    } else {
                        break;
                    }

                }

                // When the cover moved, the new album set /local/all/<NewBucketId> gets cover
                // /local/image/item/<id>; for example bucket 12 and id 7 give "/local/all/12" and
                // "/local/image/item/7".
                if ((RenameDialogFragment.hasCover)) {

                    Path setPath = Path.fromString("/local/all/"
                            + String.valueOf(NewBucketId));
                    // The id is read from the helper before the reset below sets it back to 0.
                    mCoverImageID = MediaProviderAsyncHelper.getCoverImageID();
                    String PREFIX_PATH = "/local/image/item/" + mCoverImageID;
                    Path cover_image_path = Path.fromString(PREFIX_PATH);

                    // reset cover image name
                    MediaProviderAsyncHelper.setCoverImageID(0l);
                    MediaProviderAsyncHelper.SetCoverRenameDone(false);
                    MediaProviderAsyncHelper.resetAlbumRenameState();

                    mApplication.getEPhotoStampManager().setCoverImage(setPath, cover_image_path);

                    hasCover = false;
                    // for rename set cover dismiss progress;

                    mProgressDialog.dismiss();
                } else {

                    // reset cover image name
                    MediaProviderAsyncHelper.setCoverImageID(0l);
                    MediaProviderAsyncHelper.SetCoverRenameDone(false);
                    MediaProviderAsyncHelper.resetAlbumRenameState();

                    hasCover = false;
                    // for rename set cover dismiss progress;

                    mProgressDialog.dismiss();
                }

            }
        };
        checkCoverRenameFinish.start();
    }

    /**
     * Must be called before an event dialog is created, since setChildrenBehavior and
     * afterTextChanged read the media set and the conflict paths call the listener.
     */
    public void setRenameMediaSet(MediaSet renameMediaSet, DialogListener renameDialogListener) {
        mRenameMediaSet = renameMediaSet;
        mRenameDialogListener = renameDialogListener;
    }

    /**
     * Copies src to dst through buffered streams; an 8192-byte buffer is used, or 65536 bytes when
     * the source exceeds 65536 bytes, so a 10 KB file uses 8192 and a 1 MB file uses 65536.
     */
    public void differentMountcopy(File src, File dst) throws IOException {
        int BUFFER_SIZE = 8192;
        if (src.length() > BUFFER_SIZE * 8) { // 65536
            BUFFER_SIZE = BUFFER_SIZE * 8;
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dst));
        int rd = 0;
        try {
            rd = bis.read(buffer, 0, BUFFER_SIZE);
            while (rd != -1) {
                bos.write(buffer, 0, rd);
                rd = bis.read(buffer, 0, BUFFER_SIZE);
            }
            bos.flush();
        } finally {
            // Both streams are closed even if the copy fails, and the IOException still reaches
            // doRename.
            bis.close();
            bos.close();
        }
    }

    /**
     * Starts a thread that polls the provider for images (media_type 1) and videos (media_type 3)
     * in the new bucket until the matching event album holds at least as many items and the helper
     * reports the rename finished.
     */
    private void checkRenameFinish(final String newBucket, final VFile file) {
        final EPhotoApp ePhotoApp = (EPhotoApp) mActivity.getApplication();
        Thread checkReanameThread = new Thread() {
            @Override
            public void run() {
                boolean checking = true;
                while (checking) {
                    // The bucket id is derived from the new folder path, the same way doRename
                    // derives NewBucketId.
                    int bucketId = EPhotoUtils.getBucketId(newBucket);

                    String WHERE = "(bucket_id =?  AND ((media_type = ? ) OR ( media_type = ? )))";
                    String[] SELECTS = new String[] {
                            String.valueOf(bucketId), "1", "3"
                    };

                    Cursor cursor = null;
                    int queryCount = 0;
                    int setCount = 0;
                    cursor = mActivity.getContentResolver()
                            .query(uri, PRPJECTION,
                                    WHERE, SELECTS, " datetaken  DESC");
                    if (cursor != null) {
                        try {
                            queryCount = cursor.getCount();
                            Path setPath = getFutureAlbumPath(bucketId, cursor);

                            // No rows yet: if the helper already reports the rename as started,
                            // progress is dismissed and polling stops; otherwise the loop queries
                            // again.
                            if (setPath == null) {
                                if (MediaProviderAsyncHelper.isRenameStart()) {
                                    mProgressDialog.dismiss();
                                    MediaProviderAsyncHelper.resetRenameState();
                                    return;
                                } else {
                                    continue;
                                }
                            }

                            // The media set is looked up and reloaded under the data manager's
                            // lock; a set not loaded yet sends the loop back to query again.
                            synchronized (DataManager.LOCK) {
                                MediaSet mediaSet = ePhotoApp
                                        .getDataManager().getMediaSet(
                                        setPath);
                                if (mediaSet == null) {
                                    continue;
                                }
                                mediaSet.reload();
                                setCount = mediaSet.getMediaItemCount();
                                // For Exception Log
                                Log.d("RenameDialogFragment", "Rename setCount:"
                                        + setCount);
                            }
                            // For Exception Log
                            Log.d("RenameDialogFragment", "Rename queryCount:"
                                    + queryCount);
                            // Finishes once the reloaded set has caught up with the provider rows
                            // and the helper reports the rename done; dismissEventRenameProgress
                            // then cleans up.
                            if (setCount >= queryCount && MediaProviderAsyncHelper.isRenameFinish()) {
                                dismissEventRenameProgress(file);
                                checking = false;
                            }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        mProgressDialog.dismiss();
                        checking = false;
                        MediaProviderAsyncHelper.resetRenameState();
                    }
                }
            }
        };
        checkReanameThread.start();
    }

    /**
     * Builds "<event set path>/<bucketid>~<hash>" from the first row's datetaken followed by
     * latitude and longitude text; datetaken "1500" with both coordinates 0.0 hashes "15000.00.0".
     * Returns null for an empty cursor.
     */
    private Path getFutureAlbumPath(int bucketid, Cursor cursor) {
        Path path = null;
        if (cursor.moveToFirst()) {
            String DateTaken = cursor.getString(cursor.getColumnIndex("datetaken"));
            String latlon = String.valueOf(cursor.getDouble(cursor
                    .getColumnIndex("latitude")))
                    + String.valueOf(cursor.getDouble(cursor
                            .getColumnIndex("longitude")));

            String prefix = EventAlbumSet.PATH_ALL.toString();
            path = Path.fromString(prefix + "/" + bucketid + "~"
                    + EventViewUtils.getStringHashId(DateTaken + latlon));
            DebugLog.d("RenameDialogFragment", "getFutureAlbumPath:" + path);
        }

        return path;
    }

    /**
     * Acts only in event mode and only while progress is showing, so repeated calls clean up once:
     * it dismisses progress, deletes the source folder if it is empty and resets the helper's
     * rename state.
     */
    private void dismissEventRenameProgress(VFile file) {
        if (mDialogType == TYPE_RENAME_PHOTO_EVENT) {
            // dismiss delete file progress dialog
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                deleteFolderIfEmpty(file);
                MediaProviderAsyncHelper.resetRenameState();
            }

        }
    }

    /**
     * Input for folder mode: the selection lists, the dialog type and the cover item, whose file
     * path is kept for comparison in doRename.
     */
    public void setSelectPath2(ArrayList<String> items_path, int type,
            ArrayList<Path> items_path2, MediaItem CoverItem) {
        mSelected_items_path = items_path;
        mSelected_items_path2 = items_path2;
        mDialogType = type;
        mCoverItem = CoverItem;
        if (mCoverItem != null) {
            mCoverItemPath = mCoverItem.getFilePath();
        }
    }

    /**
     * Input for event mode: both lists come from the rename object, which is kept for the order
     * map and for the provider helper.
     */
    public void setSelectPath(int type, EventRenameObject renameObject) {
        mSelected_items_path = renameObject.mFileAbsPathList;
        mSelected_items_path2 = renameObject.mFilePathList;
        mDialogType = type;
        mRenameInfo = renameObject;
    }

    /**
     * A null manager is allowed; the result runnable then creates its own to leave selection mode.
     */
    public void setSelectionManager(SelectionManager mSelectionManager) {
        mSelectManager = mSelectionManager;

    }

    /**
     * Shows the suggestions as a list; null entries become "" in the adapter so positions stay
     * aligned with suggestName, while a click reads the original array and ignores null entries.
     */
    private AlertDialog genSuggestDialog(final String[] suggestName) {
        android.app.AlertDialog.Builder alertDialogBilder = new AlertDialog.Builder(mActivity);
        alertDialogBilder.setTitle(R.string.rename_suggest_title);

        // select item adapter
        ArrayAdapter<String> mSuggestListAdapter;

        mSuggestListAdapter = new ArrayAdapter<String>(mActivity, R.layout.select_dialog_item_material);

        for (String entry : suggestName) {
            if (entry == null) {
                entry = "";
                // A null name would not be added into the Adapter.
            }
            mSuggestListAdapter.add(entry);
        }

        alertDialogBilder.setNegativeButton(android.R.string.cancel,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialogBilder.setAdapter(mSuggestListAdapter, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set input string
                String targetName = suggestName[which];
                if (targetName != null) {
                    mRenameEditText.setText(targetName);
                    mRenameEditText.setSelection(targetName.length());
                }
            }
        });

        AlertDialog dialog = alertDialogBilder.create();

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a warning whose message is the long-name text whenever the name is too long, otherwise
     * the special-character text; acknowledging it reopens the rename flow with the typed text.
     */
    private void showRestrictDialog(boolean isNameTooLong, boolean isSpecialchar) {
        android.app.AlertDialog.Builder alertDialogBilder = new AlertDialog.Builder(mActivity);

        // The title is wrapped in HTML with a black font color.
        String title = "<font color=\"#000000\">"
                + getString(R.string.restrict_warning_title) + "</font>";
        // black dialog title
        alertDialogBilder.setTitle(Html.fromHtml(title));
        // show name too long
        if (isNameTooLong) {
            alertDialogBilder.setMessage(R.string.restrict_long_name);
        } else {
            alertDialogBilder.setMessage(R.string.restrict_special_character);
        }

        alertDialogBilder.setNegativeButton(android.R.string.ok,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Folder mode reopens a fresh dialog that reads the typed text through the
                        // static mRename; event mode keeps the text in mRefillTextRecord and lets
                        // the host reopen this dialog, whose setChildrenBehavior restores it.
                        mRefillText = true;
                        dialog.dismiss();
                        if (mDialogType != TYPE_RENAME_PHOTO_EVENT) {
                            mRename = mRenameEditText.getText().toString();
                            RenameDialogFragment renameDialog = RenameDialogFragment
                                    .newInstance(target_folder_path,
                                            mRename);
                            renameDialog.setSelectPath2(
                                    mSelected_items_path,
                                    TYPE_SELECT_CONTEXTUAL_RENAME_ALBUM,
                                    mSelected_items_path2, mCoverItem);
                            renameDialog
                                    .setSelectionManager(mSelectManager);
                            renameDialog
                                    .show(mActivity.getFragmentManager(),
                                            "RenameDialogFragment");
                        } else {
                            mRefillTextRecord = mRenameEditText.getText().toString();
                            mRenameDialogListener.onDialogExist();
                        }
                    }
                });
        AlertDialog dialog = alertDialogBilder.create();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Deletes the folder only when it has no entries (or cannot be listed), and removes it from
     * the provider only if the delete succeeded.
     */
    private void deleteFolderIfEmpty(final VFile file) {
        // Delete original folder if empty
        if (file != null && (file.listFiles() == null || file.listFiles().length == 0)) {
            if (file.delete()) {
                MediaProviderAsyncHelper.deleteFile(file);
            }
        }
    }

    /**
     * Hides the keyboard, then opens the suggestion list and keeps it so onDestroyView can close
     * it.
     */
    private class RenameTriggerListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "RenameDialog", "DropDownMenu", null);
            // Hide soft keyboard
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mRenameEditText.getWindowToken(), 0);

            mRenameSuggestDialog = genSuggestDialog(mRenameSuggestContent);
        }
    }

    public void setRenameMixMode(boolean isMixMode) {
        mRenameMixMode = isMixMode;
    }

    /**
     * Next button for event renames: asks where to save (device or SD card), stores the choice in
     * preferences, points the rename at the matching folder and then runs renamePreprocess.
     */
    private class RenameNextListener implements OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            hideSoftKeyboard();
            dialog.dismiss();
            final SharedPreferences sharePrefs = mActivity
                    .getSharedPreferences("event_camera_save_to", Activity.MODE_PRIVATE);
            // The stored choice preselects the list when it appears; an empty or "internal" value
            // selects the first row.
            final String saveLocation = sharePrefs.getString("save_to", "");
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.save_to_dialog_title);
            final View view = LayoutInflater
                    .from(new ContextThemeWrapper(mActivity, AsusThemeUtility.getInstance(mActivity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE)))
                    .inflate(R.layout.save_to_dialog, null);
            final ListView listView = (ListView) view.findViewById(R.id.save_to_listview);
            builder.setView(view);
            final CheckBox notShowCheck = (CheckBox) view.findViewById(R.id.process_bar);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_singlechoice);
            adapter.add(mActivity.getResources().getString(R.string.device_memory_title));
            adapter.add(mActivity.getResources().getString(R.string.sdcard_title));
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences.Editor editor = sharePrefs.edit();
                    // Position 0 means internal storage and any other position means SD card.
                    final int select = listView.getCheckedItemPosition();
                    final String saveMode = select == 0 ? "internal" : "sdcard";
                    editor.putString("save_to", saveMode);
                    // The checkbox state is saved as save_to_remember next to the location.
                    if (notShowCheck.isChecked()) {
                        editor.putBoolean("save_to_remember", true);
                    } else {
                        editor.putBoolean("save_to_remember", false);
                    }
                    editor.commit();
                    // Update trick folder path
                    target_folder_path = select == 0 ? EventsAlbumSetPage.INTERNAL_TRICKY_FOLDER_PATH : EventsAlbumSetPage.getSDTrickyFolderPath();
                    final Bundle bundle = new Bundle();
                    bundle.putString("file", target_folder_path);
                    final VFile file = new VFile(target_folder_path);
                    // Replacing the tag makes renamePreprocess move files from the chosen folder
                    // instead of the one passed to newInstance.
                    mRenameEditText.setTag(file);
                    renamePreprocess();
                }
            });
            final
            AlertDialog selectDialog = builder.create();
            selectDialog.setCanceledOnTouchOutside(false);
            selectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            selectDialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (saveLocation.isEmpty() || saveLocation.equals("internal")) {
                        listView.setItemChecked(0, true);
                    } else {
                        listView.setItemChecked(1, true);
                    }
                }
            });
            selectDialog.show();
        }
    }

    /**
     * Safe to call before the dialog is built; it does nothing until both the input manager and
     * the text field exist.
     */
    private void hideSoftKeyboard() {
        if (inputManager != null && mRenameEditText != null) {
            inputManager.hideSoftInputFromWindow(mRenameEditText.getWindowToken(), 0);
        }
    }
}
