/*
 * Shows a full-screen dialog for naming or renaming a person label, checks the typed name after
 * every edit, and on OK saves it on a background thread. newInstance stores the name, label,
 * album, listener and selection manager in static fields and returns one shared fragment, whose
 * dialog callbacks then read those fields. The text watcher enables or disables OK after each
 * change, and onStart repeats the length check once the buttons exist. When the name has changed,
 * onClick passes copies of the static values to a thread that updates the provider, reloads the
 * album and calls the listener.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.SmartAlbum;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.gallery.ui.SelectionManager;

public class RenamePeopleDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener {
	/**
	 * Shared by every use of the fragment, so a later newInstance call replaces the values an open
	 * dialog reads; onClick copies them before starting its thread for this reason.
	 */
	private static String mName;
	private static int mLabel;
	private static SmartAlbum mAlbum;
	private static SelectionManager mSelectionManager;
    private static RenamePeopleDialogFragment instance;
	private Activity mActivity;
	private View mRoot;
    private EditText mRenameEditText;
    private static OnRenamePersonDoneListener mListener;
    private TextView mErrorText;

	public interface OnRenamePersonDoneListener {
		public void onRenamePersonDone();
	}

	/**
	 * Once the single static fragment exists, it is returned on every call. A null name becomes
	 * the empty string, which initialView relies on when it calls setSelection.
	 */
	public static RenamePeopleDialogFragment newInstance(String name,
			int label, SmartAlbum album, OnRenamePersonDoneListener listener, SelectionManager selectionManager) {
		mName = name;
		if (mName == null) {
			mName = "";
		}
		mLabel = label;
		mAlbum = album;
		mSelectionManager = selectionManager;
		if (instance == null) {
			instance = new RenamePeopleDialogFragment();
		}
		mListener = listener;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mRoot = (LayoutInflater.from(mActivity)).inflate(
				R.layout.dialog_rename, null);
		initialView();

		int leftMargin = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_left);
		int topMargin = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_top);
		int rightMargin = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_right);
		int bottomMargin = (int) getResources().getDimension(R.dimen.dialog_layout_spacing_bottom);

		// A non-empty starting name picks the edit title; an empty or null one keeps the add-name
		// title.
		String title = getResources().getString(R.string.add_name_title);
		if (mName != null && mName.length() > 0) {
			title = getResources().getString(R.string.tag_edit_dialog_title);
		}

		AlertDialog dialog = (new AlertDialog.Builder(mActivity))
				.setTitle(title)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(R.string.cancel, this).create();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// keep the soft keyboard shown while the dialog is visible
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setView(mRoot, leftMargin, topMargin, rightMargin, bottomMargin);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * The setText here triggers afterTextChanged, so the error line already reflects the starting
	 * name. The dialog is still being built at this point, so the OK button's initial state is set
	 * later, in onStart.
	 */
	private void initialView() {
		mRenameEditText = (EditText) mRoot.findViewById(R.id.edit_name);

		mErrorText = (TextView) mRoot.findViewById(R.id.error_message);
		mErrorText.setVisibility(View.GONE);
		mRenameEditText.addTextChangedListener(this);
		mRenameEditText.setText(mName);
		// Puts the cursor after the last character; mName cannot be null here because newInstance
		// maps null to "".
		mRenameEditText.setSelection(mName.length());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
    public void afterTextChanged(Editable s) {
        // Clears any earlier error first, so a message shows only while the current text fails a
        // check. When both checks fail, the special-character message is shown.
        mErrorText.setVisibility(View.GONE);
        boolean hasSpecialChar = RenamePeopleDialogFragment.isSpecialChar(s.toString());
        boolean hasNameTooLong = RenamePeopleDialogFragment.isNameTooLong(s.toString());

        if (hasSpecialChar) {
            mErrorText.setText(R.string.name_has_special_char);
            if (s.toString().length() != 0) {
                mErrorText.setVisibility(View.VISIBLE);
            }
            mErrorText.setTextColor(Color.RED);

        } else if (hasNameTooLong) {
            mErrorText.setText(R.string.name_too_long);
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setTextColor(Color.RED);
        }
        // An empty name passes both checks, so OK stays enabled for it.
        onEnableProceedButtons(!hasSpecialChar && !hasNameTooLong);
    }

    /**
     * Returns true when the name starts with a space or a dot, or contains any of the listed
     * characters. Each listed character is first mapped to '*' so that a single indexOf finds them
     * all, which means a '*' already in the name also counts. Example: "Ann" gives false, while
     * ".Ann" and "A:B" give true.
     */
    public static boolean isSpecialChar(String edit_folder_name) {
        boolean fisrt_char_is_special = edit_folder_name.startsWith(" ")
                || edit_folder_name.startsWith(".");
        String check_folder_name = edit_folder_name.replace('/', '*');
        check_folder_name = check_folder_name.replace('\\', '*');
        check_folder_name = check_folder_name.replace('|', '*');
        check_folder_name = check_folder_name.replace('\n', '*');
        check_folder_name = check_folder_name.replace(':', '*');
        check_folder_name = check_folder_name.replace('?', '*');
        check_folder_name = check_folder_name.replace('"', '*');
        check_folder_name = check_folder_name.replace('<', '*');
        check_folder_name = check_folder_name.replace('>', '*');
        check_folder_name = check_folder_name.replace('^', '*');
        check_folder_name = check_folder_name.replace('&', '*');
        check_folder_name = check_folder_name.replace('$', '*');
        check_folder_name = check_folder_name.replace('@', '*');
        check_folder_name = check_folder_name.replace('#', '*');
        check_folder_name = check_folder_name.replace('%', '*');
        return check_folder_name.indexOf("*") != -1 || fisrt_char_is_special;
    }

    /**
     * Counts bytes in the platform default charset (UTF-8 on Android), not characters: 250 ASCII
     * letters pass, but 126 two-byte letters make 252 bytes and fail.
     */
    public static boolean isNameTooLong(String editName) {
        return editName.getBytes().length > 250;
    }

	private void onEnableProceedButtons(boolean enabled) {
	    if (getDialog() != null) {
	        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	    }
	}

	@Override
	public void onStart() {
	    super.onStart();
        // The dialog and its buttons exist by now, so OK is disabled here when the starting name
        // is over the byte limit; only the length is tested at this point.
        boolean hasSpecialCharOrNameTooLong = RenamePeopleDialogFragment.isNameTooLong(mRenameEditText.getText().toString());
        if (hasSpecialCharOrNameTooLong) {
            if (getDialog() != null) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the shared instance whenever the fragment pauses, so the dialog does not stay
        // open after the activity leaves the foreground.
        if (instance != null) {
            instance.dismiss();
        }
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
            // Sends value 1 for OK; the Cancel branch sends 0 for the same event.
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Rename", "PeopleSetAlbum", Long.valueOf(1L));
			// An unchanged name still sends the event, but it skips the write and leaves selection
			// mode as it is.
			if (mName.equals(mRenameEditText.getText().toString())) {
				return;
			}

			// The thread gets its own copies, so a dialog opened meanwhile cannot change them.
			mName = mRenameEditText.getText().toString();
			final Activity activity = mActivity;
			final String name = mName;
			final int label = mLabel;
			final SmartAlbum album = mAlbum;
			final OnRenamePersonDoneListener listener = mListener;
			(new Thread("RenameLabel") {
				@Override
				public void run() {
					try {
						doRenameLabel(activity, name, label, album, listener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			if (mSelectionManager != null) {
				mSelectionManager.leaveSelectionMode();
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Rename", "PeopleSetAlbum", Long.valueOf(0L));
		}
	}

	/**
	 * Runs on the rename thread. It writes the name for the label, notifies SmartLabelTable observers
	 * and reloads the album. Only then does it call the listener, on this same background thread.
	 */
	private void doRenameLabel(Activity activity, String name, int label, SmartAlbum album,
			OnRenamePersonDoneListener listener) {
		Cursor cursor = null;

		try {
		    // The write must come before notifyChange so that observers read the new name, and
		    // forceReload must finish before the listener runs. A null album or listener throws
		    // here and ends up in the thread's catch.
		    SmartLabelProviderHelper.updateNameWithLabel(activity
                    .getContentResolver(), name, label);
			activity.getContentResolver().notifyChange(
					SmartLabelTable.CONTENT_URI, null);

			album.forceReload();
			listener.onRenamePersonDone();
		} finally {
			Utils.closeSilently(cursor);
		}
	}
}
