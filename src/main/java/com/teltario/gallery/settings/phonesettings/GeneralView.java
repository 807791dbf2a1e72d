/*
 * Builds the general settings page, a scroll view with rows for photo magnification, print mode,
 * fast delete, a floating action button, auto brightness and dark theme. Each row shows its stored
 * value and changes it when tapped. The on/off rows flip their preference and switch together.
 * Magnification and print mode open a radio-button dialog that writes the choice only on OK.
 * Values are kept by PhotoPage, the brightness and theme helpers, or two private preference files
 * handled here, and every change also sends tracker events. The dialog field holds whichever
 * dialog was shown last, which dismissDialog() closes.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.NewFeatureHint;

public class GeneralView extends ScrollView {
    private Context mContext;
    /**
     * Shared by both dialog builders and overwritten on each show, so it only ever refers to the
     * most recently created dialog.
     */
    private AlertDialog mDialog;
    private EPhotoApp mApp;
    private LayoutInflater mInflater;
    /**
     * Summary line under the magnification row. Only the constructor and the dialog's OK handler
     * write it, so it matches the stored value only when the value is changed through this page.
     */
    private TextView ratioText;
    private TextView mPhotoPrintMessage;
    private TextView mPhotoMagnificationTitle;
    private TextView mDarkThemeTitle;

    public GeneralView(Activity activity, EPhotoApp app){
        super(activity);
        mContext = activity;
        mApp = app;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.xlarge_settings_general, null, false);
        addView(view);

        final LinearLayout photoMagnification = (LinearLayout) view.findViewById(R.id.PhotoMagnification);
        final LinearLayout photoPrint = (LinearLayout) view.findViewById(R.id.PhotoPrint);
        final LinearLayout fastDelete = (LinearLayout) view.findViewById(R.id.fastDelete);
        final LinearLayout floatingActionButton = (LinearLayout) view.findViewById(R.id.Floating_action_button);
        final LinearLayout autoBrightnessView = (LinearLayout) view.findViewById(R.id.auto_brightness);
        final LinearLayout darkTheme = (LinearLayout) view.findViewById(R.id.dark_theme);

        mPhotoMagnificationTitle = (TextView)view.findViewById(R.id.PhotoMagnificationTitle);
        // The new-feature marker stays on the title until the row is first tapped; the click
        // handler records that tap and removes the marker.
        if (!NewFeatureHint.isTapSettingsPhotoMagnification(mContext)) {
            EPhotoUtils.addNewIcon(mPhotoMagnificationTitle);
        }
        ratioText= (TextView) view.findViewById(R.id.PhotoMagnificationDetail);
        // Only 1.0 and 2.0 have their own labels, and the comparison is exact. Any other stored
        // value, for example 4.0 or 3.0, is shown as 400%.
        if(PhotoPage.getPhotoMagnification(mContext) == 1.0f){
            ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"100%"));
        }else if (PhotoPage.getPhotoMagnification(mContext) == 2.0f) {
            ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"200%"));
        }else{
            ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"400%"));
        }
        // The switch mirrors the fast-delete preference, which reads as on when it has never been
        // written.
        if(isFastDeleteEnable()){
            ((Switch) fastDelete.findViewById(R.id.fastDelete_switch)).setChecked(true);
        }else{
            ((Switch) fastDelete.findViewById(R.id.fastDelete_switch)).setChecked(false);
        }

        photoMagnification.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first-tap check runs before the dialog opens, so the marker is removed even
                // if the dialog is then cancelled.
                if (!NewFeatureHint.isTapSettingsPhotoMagnification(mContext)) {
                    NewFeatureHint.tapSettingsPhotoMagnification(mContext);
                    EPhotoUtils.removeNewIcon(mPhotoMagnificationTitle);
                }
                showPhotoMagnificationDialog();
            }
        });

        mPhotoPrintMessage = (TextView) view.findViewById(R.id.PhotoPrintDetail);
        // Mode 0 is shown as always-original and every other value as always-resize; the print
        // dialog only ever writes 0 or 1.
        if(PhotoPage.getPhotoPrintMode(mContext) == 0){
            mPhotoPrintMessage.setText(mContext.getString(R.string.photo_print_always_original_label));
        }else{
            mPhotoPrintMessage.setText(mContext.getString(R.string.photo_print_always_resize_label));
        }

        photoPrint.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhotoPrintDialog();
            }
        });



        // A tap anywhere on the row toggles the setting. The current state is read from the
        // preference rather than the switch, and both are flipped together.
        fastDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFastDeleteEnable()){
                    ((Switch) fastDelete.findViewById(R.id.fastDelete_switch)).setChecked(false);
                    SetFastDeleteEnable(false);
                }else{
                    ((Switch) fastDelete.findViewById(R.id.fastDelete_switch)).setChecked(true);
                    SetFastDeleteEnable(true);
                }

                // The tracker events report the value read back through PhotoPage, not the local
                // flag.
                AsusGalleryTracker.sendActionSwitchChange(mContext, "Fast Delete", PhotoPage.isFastDeleteEnable(mContext));
                AsusGalleryTracker.sendActionSwitchClick(mContext, "Fast Delete", PhotoPage.isFastDeleteEnable(mContext));
            }
        });

        // The floating action button, auto brightness and dark theme rows are wired up only when
        // both SKU checks are false. Otherwise only the floating action button row is hidden, and
        // the other two rows keep their layout state with no click handlers.
        if (!EPhotoUtils.isATTSku() && !EPhotoUtils.isVZWSku()) {

            final TextView fabText = (TextView) view.findViewById(R.id.Floating_action_button_text);

            // Like fast delete, the FAB preference reads as on when it has never been written.
            if(isFABEnable()){
                ((Switch) floatingActionButton.findViewById(R.id.Floating_action_button_switch)).setChecked(true);
            }else{
                ((Switch) floatingActionButton.findViewById(R.id.Floating_action_button_switch)).setChecked(false);
            }

            floatingActionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isFABEnable()) {
                        ((Switch) floatingActionButton.findViewById(R.id.Floating_action_button_switch)).setChecked(false);
                        SetFABEnable(false);
                    } else {
                        ((Switch) floatingActionButton.findViewById(R.id.Floating_action_button_switch)).setChecked(true);
                        SetFABEnable(true);
                    }
                    AsusGalleryTracker.sendActionSwitchChange(mContext, "FAB",
                            PhotoWallFABController.isFABEnable(mContext));
                    AsusGalleryTracker.sendActionSwitchClick(mContext, "FAB",
                            PhotoWallFABController.isFABEnable(mContext));
                }
            });

            if (AlbumPage.isMicroFilmAvailable(mContext) && EPhotoUtils.getPhotoCollageAppInfo().isSupport) {
                StringBuilder sb = new StringBuilder();
                sb.append(EPhotoUtils.getAppName(mContext, "com.teltario.microfilm"));
                sb.append(", ");
                sb.append(EPhotoUtils.getAppName(mContext, "com.teltario.collage"));
            }

            // The FAB message is always the plain string resource.
            fabText.setText(getResources().getString(R.string.floating_action_button_message));

            // Auto brightness is offered only when the host is a ViewPagerSettingActivity that
            // returns a control not opened from the camera; in every other case the row is hidden.
            AutoBrightnessControl autoBrightness = null;
            if (activity instanceof ViewPagerSettingActivity) {
                autoBrightness = ((ViewPagerSettingActivity)activity).getBrightnessControl();
            }
            if(autoBrightness != null && !autoBrightness.isFromCamera()) {
                // Final copies let the anonymous listener below capture the control and the
                // activity.
                final AutoBrightnessControl autoBrightnessRef = autoBrightness;
                final Activity activityRef = activity;
                ((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch))
                    .setChecked(AutoBrightnessControl.isAutoBrightnessEnable(mContext));

                autoBrightnessView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When turning off, the running control is stopped before the preference
                        // is cleared. When turning on, the preference is set before startNow,
                        // which receives the hosting activity.
                        if (AutoBrightnessControl.isAutoBrightnessEnable(mContext)) {
                            autoBrightnessRef.stopNow();
                            ((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch)).setChecked(false);
                            AutoBrightnessControl.setAutoBrightness(mContext, false);
                        } else {
                            ((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch)).setChecked(true);
                            AutoBrightnessControl.setAutoBrightness(mContext, true);
                            autoBrightnessRef.startNow(activityRef);
                        }
                        AsusGalleryTracker.sendActionSwitchChange(mContext, "Smart Brightness",
                                AutoBrightnessControl.isAutoBrightnessEnable(mContext));
                        AsusGalleryTracker.sendActionSwitchClick(mContext, "Smart Brightness",
                                AutoBrightnessControl.isAutoBrightnessEnable(mContext));
                    }
                });
            } else {
                autoBrightnessView.setVisibility(View.GONE);
            }

            mDarkThemeTitle = (TextView)darkTheme.findViewById(R.id.dark_theme_title);
            if (!NewFeatureHint.isTapSettingsDarkTheme(mContext)) {
                EPhotoUtils.addNewIcon(mDarkThemeTitle);
            }
            ((Switch) darkTheme.findViewById(R.id.dark_theme_switch))
                    .setChecked(AsusThemeUtility.isDarkThemeEnable(mContext));

            darkTheme.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NewFeatureHint.isTapSettingsDarkTheme(mContext)) {
                        NewFeatureHint.tapSettingsDarkTheme(mContext);
                        EPhotoUtils.removeNewIcon(mDarkThemeTitle);
                    }
                    // The new mode is the inverse of the stored one. After the switch, the
                    // preference and the theme instance are updated, the context is cast to
                    // Activity and finished, so every dark-theme toggle closes this page. The cast
                    // holds because the constructor receives an Activity.
                    Boolean mode = !AsusThemeUtility.isDarkThemeEnable(mContext);
                    ((Switch) darkTheme.findViewById(R.id.dark_theme_switch)).setChecked(mode);
                    AsusThemeUtility.setDarkTheme(mContext, mode);
                    AsusThemeUtility.getInstance(mContext).updateTheme();
                    AsusGalleryTracker.sendActionSwitchChange(mContext, "Dark Theme", mode);
                    AsusGalleryTracker.sendActionSwitchClick(mContext, "Dark Theme", mode);
                    ((Activity) mContext).finish();
                }
            });
        } else {
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog has fixed 100%, 200% and 400% labels. The default marker is appended to the
     * button matching PhotoPage's default, where any default other than 1 or 2 marks 400%. The
     * stored value is preselected with the same mapping as the summary line.
     */
    private void showPhotoMagnificationDialog(){
        View photoMagnificationView = mInflater.inflate(R.layout.photo_magnification_view, null);
        final RadioGroup myradiogroup = (RadioGroup) photoMagnificationView.findViewById(R.id.PhotoMagnification);
        final RadioButton ratio100 = (RadioButton) photoMagnificationView.findViewById (R.id.PhotoMagnification100);
        final RadioButton ratio200 = (RadioButton) photoMagnificationView.findViewById (R.id.PhotoMagnification200);
        final RadioButton ratio400 = (RadioButton) photoMagnificationView.findViewById (R.id.PhotoMagnification400);
        ratio100.setText("100%");
        ratio200.setText("200%");
        ratio400.setText("400%");

        String defaultText = " (" + getResources().getString(R.string.photo_magnification_default) + ")";
        if (PhotoPage.getPhotoManificationDefault() == 1f) {
            ratio100.append(defaultText);
        } else if (PhotoPage.getPhotoManificationDefault() == 2f) {
            ratio200.append(defaultText);
        } else {
            ratio400.append(defaultText);
        }

        if(PhotoPage.getPhotoMagnification(mContext) == 1.0f){
            myradiogroup.check(R.id.PhotoMagnification100);
        }else if (PhotoPage.getPhotoMagnification(mContext) == 2.0f) {
            myradiogroup.check(R.id.PhotoMagnification200);
        }else{
            myradiogroup.check(R.id.PhotoMagnification400);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(SettingUtils.getPhotoMagnificationSettingDialogTitle());
        builder.setView(photoMagnificationView);
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The label is read before the write so the change event carries both the old and
                // the new label. For example, 100% to 400% reports both labels, while OK without a
                // change reports the same label twice.
                String labelCancel = PhotoPage.getPhotoMagnificationLabel(mContext);
                // Each case writes the float and refreshes the summary line. The default branch,
                // reached when no button is checked, writes nothing and leaves the summary as it
                // was.
                switch (myradiogroup.getCheckedRadioButtonId()) {
                case R.id.PhotoMagnification100:
                    PhotoPage.putPhotoMagnification(mContext, 1.0f);
                    Log.i("GeneralView", " set to ratio 100%");
                    ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"100%"));
                    break;
                case R.id.PhotoMagnification200:
                    PhotoPage.putPhotoMagnification(mContext, 2.0f);
                    Log.i("GeneralView", " set to ratio 200%");
                    ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"200%"));
                    break;
                case R.id.PhotoMagnification400:
                    PhotoPage.putPhotoMagnification(mContext, 4.0f);
                    ratioText.setText(String.format(getResources().getString(R.string.general_photo_magnification_detail),"400%"));
                    break;
                default:
                    break;
                }
                String labelSelected = PhotoPage.getPhotoMagnificationLabel(mContext);
                AsusGalleryTracker.sendActionRadioChange(mContext, "Photo Magnification", labelCancel, labelSelected);
                AsusGalleryTracker.sendActionRadioClick(mContext, "Photo Magnification", labelSelected);
            }
        });

        // Cancel only logs; the stored magnification and the summary line are left unchanged.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.i("GeneralView", "CANCEL!");
            }
        });
        // Any earlier dialog is not dismissed here; after this assignment only the new one can be
        // closed through dismissDialog().
        mDialog= builder.create();
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.show();
    }

    /**
     * Follows the same pattern as the magnification dialog with two choices, mapped to print modes
     * 0 and 1. The stored mode is preselected, where anything other than 0 selects resize. OK
     * writes the mode and the summary line, and cancel does nothing.
     */
    private void showPhotoPrintDialog(){
        View photoPrintView = mInflater.inflate(R.layout.photo_print_view, null);
        final RadioGroup myradiogroup = (RadioGroup) photoPrintView.findViewById(R.id.PhotoPrint);
        if(PhotoPage.getPhotoPrintMode(mContext) == 0){
            myradiogroup.check(R.id.PhotoPrintAlwaysUseOriginal);
        }else{
            myradiogroup.check(R.id.PhotoPrintAlwaysUseResize);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.setting_dialog_photo_print_title));
        builder.setView(photoPrintView);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The old label is read first so the change event reports the old and new modes;
                // OK with an unchanged choice reports the same label twice.
                String labelCancel = PhotoPage.getPhotoPrintModeLabel(mContext);
                switch ((myradiogroup.getCheckedRadioButtonId())) {
                case R.id.PhotoPrintAlwaysUseOriginal:
                    PhotoPage.setPhotoPrintMode(mContext, 0);
                    mPhotoPrintMessage.setText(mContext.getString(R.string.photo_print_always_original_label));

                    break;
                case R.id.PhotoPrintAlwaysUseResize:
                    PhotoPage.setPhotoPrintMode(mContext, 1);
                    mPhotoPrintMessage.setText(mContext.getString(R.string.photo_print_always_resize_label));

                    break;
                default:
                    break;
                }
                String labelSelected = PhotoPage.getPhotoPrintModeLabel(mContext);
                AsusGalleryTracker.sendActionRadioChange(mContext, "Photo Print", labelCancel, labelSelected);
                AsusGalleryTracker.sendActionRadioClick(mContext, "Photo Print", labelSelected);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        mDialog = builder.create();
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.show();
    }

    /**
     * Closes the last shown dialog, and does nothing when no dialog was created or it is already
     * closed.
     */
    public void dismissDialog(){
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    /**
     * Reads the fast-delete flag from its own private preference file (mode 0 is MODE_PRIVATE),
     * defaulting to true so an unset preference shows the switch on.
     */
    public boolean isFastDeleteEnable(){
        SharedPreferences sp = mContext.getSharedPreferences("delete_sharepref",0);
        return sp.getBoolean("fastdelete_support_pref",true);
    }
    /**
     * Writes synchronously with commit, so isFastDeleteEnable() called right afterwards returns
     * the new value.
     */
    public void SetFastDeleteEnable(boolean isEnable){
        SharedPreferences sp = mContext.getSharedPreferences("delete_sharepref",0);
        sp.edit().putBoolean("fastdelete_support_pref", isEnable).commit();
    }
    /**
     * Reads from a separate private preference file from fast delete, also defaulting to true when
     * the key is absent.
     */
    public boolean isFABEnable() {
        SharedPreferences sp = mContext.getSharedPreferences("fab_sharepref",0);
        return sp.getBoolean("fab_support_pref",true);
    }

    /**
     * commit makes the write synchronous, so isFABEnable() read right afterwards returns the new
     * value.
     */
    public void SetFABEnable(boolean isEnable) {
        SharedPreferences sp = mContext.getSharedPreferences("fab_sharepref",0);
        sp.edit().putBoolean("fab_support_pref", isEnable).commit();
    }
}
