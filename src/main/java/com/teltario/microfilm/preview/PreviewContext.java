/*
 * Provides an abstract activity base that owns the advanced-edit callback and saves or restores
 * its state across activity recreation. The constructor creates the AdvanceEditCallback with this
 * activity, so it exists before either Bundle method runs. saveAdvanceEditActionMode writes edit
 * mode, progress, flags, the subtitle being edited with its optional backup, and every backed-up
 * subtitle, each under fixed Bundle keys. restoreAdvanceEditActionMode reads the same keys back in
 * the same branches, so a key renamed or a branch changed on one side must be matched on the
 * other. Concrete subclasses supply touch, dialog, theme, preview-size and user-item hooks.
 */
package com.teltario.microfilm.preview;

import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;

import com.teltario.gallery.app.NonFullScreenActivity;
import com.teltario.microfilm.edit.AdvanceEditCallback;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.FontManager;

public abstract class PreviewContext extends NonFullScreenActivity {

    public abstract void enableTouchEvent(boolean enableTouchEvent);
    public abstract void showSaveExitDialog(final ActionMode mode);
    public abstract void switchTheme ();
    public abstract Point getPreviewPoint ();

    public abstract void setUserItemUpdate(Object obj, boolean flag, int editMode);
    public abstract void clearUserItem(Object obj);
    public abstract void clearEditState();

    /**
     * Nothing in this class assigns this field, so it stays null until something else sets it.
     */
    public FontManager mFontManager;
    public AdvanceEditCallback mAdvanceEditCallback;

    public PreviewContext(){
        // Built here, not in onCreate, so the save and restore methods can rely on a non-null
        // callback that holds this activity.
        mAdvanceEditCallback = new AdvanceEditCallback(this);
    }

    /**
     * Expects a non-null Bundle, since it is read without a check. Missing keys fall back to
     * Bundle defaults (0, false or null), so a Bundle not written by saveAdvanceEditActionMode
     * restores edit mode 0 and an empty backup set. The action-mode and DDS flags are set before
     * any values are read.
     */
    protected void restoreAdvanceEditActionMode(Bundle savedInstanceState){
        mAdvanceEditCallback.setIsInActionMode(true);
        mAdvanceEditCallback.setisDDS();
        mAdvanceEditCallback.setCurrentProgress(savedInstanceState.getInt("AdvCurrentProgress"));
        mAdvanceEditCallback.setIsEditing(savedInstanceState.getBoolean("AdvIsEditing"));
        mAdvanceEditCallback.setHasModify(savedInstanceState.getBoolean("AdvhasModify"));
        int editMode = savedInstanceState.getInt("AdvEditMode");
        mAdvanceEditCallback.setEditMode(editMode);
        // edit mode 2: text editing
        if(editMode == 2){
            // A value above -1 means a subtitle was being edited; the save side writes the
            // AdvEdit_ keys only under the same two conditions, so they are read only when
            // present.
            int textEditSelectMode = savedInstanceState.getInt("AdvTextEditSelectMode");
            mAdvanceEditCallback.setTextEditSelectMode(textEditSelectMode);
            if(textEditSelectMode > -1){
                UserSubtitle userSubTitle = new UserSubtitle();
                userSubTitle.mUserString = savedInstanceState.getStringArrayList("AdvEdit_TextString");
                userSubTitle.mTypeface   = savedInstanceState.getLong("AdvEdit_TextFont");
                userSubTitle.mFontColor  = savedInstanceState.getInt("AdvEdit_Color");
                userSubTitle.mFontSize   = savedInstanceState.getInt("AdvEdit_TextSize");
                userSubTitle.mPosX       = savedInstanceState.getFloat("AdvEdit_PosX");
                userSubTitle.mPosY       = savedInstanceState.getFloat("AdvEdit_PosY");
                userSubTitle.mStartTime  = savedInstanceState.getInt("AdvEdit_StartTime");
                userSubTitle.mDuration   = savedInstanceState.getInt("AdvEdit_DurationTime");
                userSubTitle.mAngle      = savedInstanceState.getFloat("AdvEdit_Angle");

                // Stays null unless the save side wrote the backup. If the flag key is absent,
                // getBoolean returns false and the backup block runs with default values.
                SubTitle backupSubTitle = null;
                if(!(savedInstanceState.getBoolean("AdvEditBackupNull"))){
                    UserSubtitle backupUserSubTitle = new UserSubtitle();
                    backupUserSubTitle.mUserString  = savedInstanceState.getStringArrayList("AdvEditBackup_TextString");
                    backupUserSubTitle.mTypeface    = savedInstanceState.getLong("AdvEditBackup_TextFont");
                    backupUserSubTitle.mFontColor   = savedInstanceState.getInt("AdvEditBackup_Color");
                    backupUserSubTitle.mFontSize    = savedInstanceState.getInt("AdvEditBackup_TextSize");
                    backupUserSubTitle.mPosX        = savedInstanceState.getFloat("AdvEditBackup_PosX");
                    backupUserSubTitle.mPosY        = savedInstanceState.getFloat("AdvEditBackup_PosY");
                    backupUserSubTitle.mStartTime   = savedInstanceState.getInt("AdvEditBackup_StartTime");
                    backupUserSubTitle.mDuration    = savedInstanceState.getInt("AdvEditBackup_DurationTime");
                    backupUserSubTitle.mAngle       = savedInstanceState.getFloat("AdvEditBackup_Angle");
                    // The backup is converted to a SubTitle, while the current subtitle is handed
                    // over as a raw UserSubtitle.
                    backupSubTitle = mAdvanceEditCallback.UserSubtitle2SubTitle(backupUserSubTitle);
                }
                mAdvanceEditCallback.setDDSData(userSubTitle, backupSubTitle);
            }
        }

        // An absent count reads as 0: the loop is skipped, but an empty array is still installed
        // as the backup set.
        int mUserSubTitleCount = savedInstanceState.getInt("BackupUserSubtitleCount");
        if(mUserSubTitleCount >= 0) {
            SparseArray<SubTitle> backupSparseArraySubTitle = new SparseArray<SubTitle>();
            for (int i = 0; i < mUserSubTitleCount; i++) {
                // Index i only names the Bundle keys; the stored value is the original SparseArray
                // key. For example, entries keyed 3 and 7 were saved as BackupUserSubtitleKey_0 =
                // 3 and BackupUserSubtitleKey_1 = 7, and are put back under 3 and 7.
                int key = savedInstanceState.getInt("BackupUserSubtitleKey_" + String.valueOf(i));
                UserSubtitle userSubTitle = new UserSubtitle();
                userSubTitle.mUserString = savedInstanceState.getStringArrayList("BackupUserSubtitleString_" + String.valueOf(i));
                userSubTitle.mTypeface = savedInstanceState.getLong("BackupUserSubtitleTypeFace_" + String.valueOf(i));
                userSubTitle.mFontSize = savedInstanceState.getInt("BackupUserSubtitleFontSize_" + String.valueOf(i));
                userSubTitle.mFontColor = savedInstanceState.getInt("BackupUserSubtitleFontColor_" + String.valueOf(i));
                userSubTitle.mStartTime = savedInstanceState.getInt("BackupUserSubtitleStartTime_" + String.valueOf(i));
                userSubTitle.mDuration = savedInstanceState.getInt("BackupUserSubtitleDuration_" + String.valueOf(i));
                userSubTitle.mPosX = savedInstanceState.getFloat("BackupUserSubtitlePosX_" + String.valueOf(i));
                userSubTitle.mPosY = savedInstanceState.getFloat("BackupUserSubtitlePosY_" + String.valueOf(i));
                userSubTitle.mAngle = savedInstanceState.getFloat("BackupUserSubtitleAngle_" + String.valueOf(i));
                SubTitle subtitle = mAdvanceEditCallback.UserSubtitle2SubTitle(userSubTitle);
                backupSparseArraySubTitle.put(key, subtitle);
            }
            mAdvanceEditCallback.setBackupSubtitle(backupSparseArraySubTitle);
        }
    }

    /**
     * The mode, select mode, flags and progress are always written, so restore can read them
     * unconditionally. The edited subtitle is written only in text-edit mode with a selection,
     * mirroring the restore branch.
     */
    protected void saveAdvanceEditActionMode(Bundle outState){
        int editMode = mAdvanceEditCallback.getEditMode();
        int textEditSelectMode = mAdvanceEditCallback.getTextEditSelectMode();
        outState.putInt("AdvEditMode", editMode);
        outState.putInt("AdvTextEditSelectMode", textEditSelectMode);
        outState.putBoolean("AdvIsEditing", mAdvanceEditCallback.getIsEditing());
        outState.putBoolean("AdvhasModify", mAdvanceEditCallback.getHasModify());
        outState.putInt("AdvCurrentProgress", mAdvanceEditCallback.getCurrentProgress());

        // edit mode 2: text editing
        if (editMode == 2) {
            if (textEditSelectMode > -1) {
                // Its fields are read directly, so the callback must hold a subtitle whenever a
                // text selection is active.
                UserSubtitle userSubTitle = mAdvanceEditCallback.getUserSubtitle();
                outState.putStringArrayList("AdvEdit_TextString", userSubTitle.mUserString);
                outState.putLong("AdvEdit_TextFont", userSubTitle.mTypeface);
                outState.putInt("AdvEdit_Color", userSubTitle.mFontColor);
                outState.putInt("AdvEdit_TextSize", userSubTitle.mFontSize);
                outState.putFloat("AdvEdit_PosX", userSubTitle.mPosX);
                outState.putFloat("AdvEdit_PosY", userSubTitle.mPosY);
                outState.putInt("AdvEdit_StartTime", userSubTitle.mStartTime);
                outState.putInt("AdvEdit_DurationTime", userSubTitle.mDuration);
                outState.putFloat("AdvEdit_Angle", userSubTitle.mAngle);
                // With no backup, only the flag is written as true, which tells restore to leave
                // the backup as null.
                UserSubtitle userSubTitleEditBackup = mAdvanceEditCallback.getBackupSubtitle();
                if (userSubTitleEditBackup != null) {
                    outState.putBoolean("AdvEditBackupNull", false);
                    outState.putStringArrayList("AdvEditBackup_TextString", userSubTitleEditBackup.mUserString);
                    outState.putLong("AdvEditBackup_TextFont", userSubTitleEditBackup.mTypeface);
                    outState.putInt("AdvEditBackup_Color", userSubTitleEditBackup.mFontColor);
                    outState.putInt("AdvEditBackup_TextSize", userSubTitleEditBackup.mFontSize);
                    outState.putFloat("AdvEditBackup_PosX", userSubTitleEditBackup.mPosX);
                    outState.putFloat("AdvEditBackup_PosY", userSubTitleEditBackup.mPosY);
                    outState.putInt("AdvEditBackup_StartTime", userSubTitleEditBackup.mStartTime);
                    outState.putInt("AdvEditBackup_DurationTime", userSubTitleEditBackup.mDuration);
                    outState.putFloat("AdvEditBackup_Angle", userSubTitleEditBackup.mAngle);
                } else {
                    outState.putBoolean("AdvEditBackupNull", true);
                }
            }
        }

        // The array and each entry's mUserSubtitle are dereferenced, so both must be non-null. The
        // count comes first, then one group of keys per index, which restore walks from 0 to count
        // - 1.
        SparseArray<SubTitle> backupSparseArraySubTitle = mAdvanceEditCallback.getBackupSparseArraySubTitle();
        if(backupSparseArraySubTitle.size() >= 0){
            outState.putInt("BackupUserSubtitleCount", backupSparseArraySubTitle.size());
            for(int i=0;i<backupSparseArraySubTitle.size();i++){
                outState.putInt("BackupUserSubtitleKey_"+String.valueOf(i),backupSparseArraySubTitle.keyAt(i));
                outState.putStringArrayList("BackupUserSubtitleString_"+String.valueOf(i),backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mUserString);
                outState.putLong("BackupUserSubtitleTypeFace_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mTypeface);
                outState.putInt("BackupUserSubtitleFontSize_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mFontSize);
                outState.putInt("BackupUserSubtitleFontColor_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mFontColor);
                outState.putInt("BackupUserSubtitleStartTime_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mStartTime);
                outState.putInt("BackupUserSubtitleDuration_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mDuration);
                outState.putFloat("BackupUserSubtitlePosX_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mPosX);
                outState.putFloat("BackupUserSubtitlePosY_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mPosY);
                outState.putFloat("BackupUserSubtitleAngle_"+String.valueOf(i), backupSparseArraySubTitle.valueAt(i).mUserSubtitle.mAngle);
            }
        }
    }
}
