/*
 * Shows a fullscreen dialog for renaming a people group and validates the typed name on each edit.
 * The arguments of newInstance are kept in static fields that every instance shares, and a single
 * static instance is reused until onDestroy clears it. On OK, the new name either goes straight to
 * the listener when in group action mode, or is written to the smart-group provider on a
 * background thread, followed by a change notification and a listener refresh.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.teltario.gallery.provider.SmartGroupProviderHelper;
import com.teltario.gallery.provider.SmartGroupTable;
import com.teltario.gallery.ui.SelectionManager;

public class RenameGroupDialogFragment extends DialogFragment implements TextWatcher,
        DialogInterface.OnClickListener{

    private Activity mActivity;
    private EditText mRenameEditText;
    private TextView mErrorText;
    /**
     * The static fields below are set by newInstance and read by whichever instance is showing, so
     * a later newInstance call replaces them for the current dialog too.
     */
    private static String mGroupName;
    private static int mGroupId;
    private static boolean mIsGroupActionMode;
    private View mRoot;
    private static RenameGroupDialogFragment instance;
    private SharedPreferences mPrefs;
    private static final String TAG = RenameGroupDialogFragment.class.getSimpleName();
    private static OnRenameGroupDoneListener mListener;
    private static SelectionManager mSelectionManager;
    private OnRenameGroupDoneListener mRenameListener;

    public interface OnRenameGroupDoneListener{
        public void setGroupName(String newName);
        public void refreshGroup();
    }
    /**
     * Stores all arguments statically and returns the existing instance if one is alive; a null
     * group name becomes "" because initialView and onClick call methods on it.
     */
    public static RenameGroupDialogFragment newInstance(String groupName, int groupId, boolean isGroupActionMode, OnRenameGroupDoneListener listener, SelectionManager selectionManager){

        mGroupName = groupName;
        if(mGroupName == null){
            mGroupName = "";
        }
        mGroupId = groupId;
        mIsGroupActionMode = isGroupActionMode;
        mListener = listener;
        mSelectionManager = selectionManager;
        if (instance == null){
            instance = new RenameGroupDialogFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Fullscreen, no-title theme; onCreateDialog also sets the fullscreen window flag.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        mRoot = inflater.inflate(R.layout.dialog_rename, null);
        initialView();
        mPrefs = mActivity.getSharedPreferences("FaceClusteringPreferenceFile", Context.MODE_PRIVATE);

        int leftMargin = (int)getResources().getDimension(R.dimen.dialog_layout_spacing_left);
        int topMargin = (int)getResources().getDimension(R.dimen.dialog_layout_spacing_top);
        int rightMargin = (int)getResources().getDimension(R.dimen.dialog_layout_spacing_right);
        int bottomMargin = (int)getResources().getDimension(R.dimen.dialog_layout_spacing_bottom);
        AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.add_name_title)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the soft keyboard shown while the dialog is open.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setView(mRoot,leftMargin,topMargin,rightMargin,bottomMargin);
        // Touching outside does not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initialView(){
        mRenameEditText = (EditText)mRoot.findViewById(R.id.edit_name);
        mErrorText = (TextView)mRoot.findViewById(R.id.error_message);
        mErrorText.setVisibility(View.GONE);
        // The watcher is attached before setText, so the initial name is validated as well.
        mRenameEditText.addTextChangedListener(this);
        mRenameEditText.setText(mGroupName);
        // Places the cursor at the end of the prefilled name.
        mRenameEditText.setSelection(mGroupName.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Re-validates the whole text after each edit: the special-character check wins over the
     * length check, and the OK button is disabled whenever either fails.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mErrorText.setVisibility(View.GONE);
        boolean disableProceedButtons = false;
        if(isSpecialChar(s.toString())){
            mErrorText.setText(R.string.name_has_special_char);
            if(s.toString().length() != 0){
                mErrorText.setVisibility(View.VISIBLE);
            }
            mErrorText.setTextColor(Color.RED);
            disableProceedButtons = true;
        }else if(isNameTooLong(s.toString())){
            mErrorText.setText(R.string.name_too_long);
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setTextColor(Color.RED);
            disableProceedButtons = true;
        }

        // Typing exactly one of these two strings sets or clears the "smart_picker_debug" flag in
        // the preferences file.
        if(s.toString().equals("SmartPickerDebugOn")){
            Log.w(TAG, "Smart Picker Debug On");
            mPrefs.edit().putBoolean("smart_picker_debug", true).apply();
        }
        if(s.toString().equals("SmartPickerDebugOff")){
            Log.w(TAG, "Smart Picker Debug Off");
            mPrefs.edit().putBoolean("smart_picker_debug", false).apply();
        }

        onEnableProceedButtons(!disableProceedButtons);
    }

    private void onEnableProceedButtons(boolean isEnable){
        // Before the dialog exists there is no button to update, which is why onStart repeats the
        // length check.
        if(getDialog() != null){
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isEnable);
        }
    }

    /**
     * Rejects names that start with a space or a dot or contain any listed character. Each such
     * character is replaced with '*' and the result is then searched for '*', so a '*' typed by
     * the user also counts; for example, "Trip/2020" and "a*b" both return true.
     */
    public static boolean isSpecialChar(String content){
        if(content.startsWith(" ")
                || content.startsWith(".")){
            return true;
        }

        String result = content.replace('/','*').replace('\\','*')
                .replace('|','*').replace('\n','*')
                .replace(':','*').replace('?','*')
                .replace('"','*').replace('<','*')
                .replace('>','*').replace('^','*')
                .replace('&','*').replace('$','*')
                .replace('@','*').replace('#','*')
                .replace('%','*');

        return result.indexOf("*") == -1 ? false : true;
    }

    public static boolean isNameTooLong(String content){
        // Counts encoded bytes, not characters, so 100 characters that each take three bytes (300
        // bytes) are too long while 250 ASCII characters pass.
        return content.getBytes().length > 250;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by now, so an over-long initial name can disable OK here.
        if(isNameTooLong(mRenameEditText.getText().toString())){
            if(getDialog() != null){
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (instance != null){
            // Leaving the screen dismisses the dialog rather than keeping it across the pause.
            instance.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current singleton clears the shared statics, so an older instance being
        // destroyed does not wipe the state of a newer one.
        if (instance == this){
            instance = null;
            mListener = null;
            mSelectionManager = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE){
            // Event value 1 marks OK and 0 marks Cancel.
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Menu Press", "Rename", "PeopleGroupAlbum", 1L);
            // An unchanged name ends the click without any update.
            if(mGroupName.equals(mRenameEditText.getText().toString())){
                return;
            }
            mGroupName = mRenameEditText.getText().toString();
            if(mIsGroupActionMode){
                mListener.setGroupName(mGroupName);
            }else{
                // The listener is copied to an instance field so the background thread keeps it
                // even if onDestroy clears the static field first.
                mRenameListener = mListener;
                new Thread() {
                    @Override
                    public void run() {
                        try{
                            Log.i(TAG, "doRenameGroup");
                            // Any exception from the update is printed and ends the thread.
                            doRenameGroup();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                // Selection mode is left right away, without waiting for the rename thread to
                // finish.
                if(mSelectionManager != null){
                    mSelectionManager.leaveSelectionMode();
                }
            }
        }else if (which == DialogInterface.BUTTON_NEGATIVE){
            Log.i(TAG, "Cancel group rename");
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Menu Press", "Rename", "PeopleGroupAlbum", 0L);
        }
    }

    private void doRenameGroup(){
        Cursor cursor = null;
        try{
            // The name is written first, then observers of the group table URI are notified, then
            // the listener refreshes, so the refresh sees the new name; this runs on the
            // background thread started in onClick.
            SmartGroupProviderHelper.updateGroupName(mActivity.getContentResolver(), mGroupId, mGroupName);
            mActivity.getContentResolver().notifyChange(SmartGroupTable.CONTENT_URI, null);
            mRenameListener.refreshGroup();
        }finally{
            Utils.closeSilently(cursor);
        }
    }
}
