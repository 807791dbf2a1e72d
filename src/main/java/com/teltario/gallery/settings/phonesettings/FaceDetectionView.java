/*
 * Builds a settings page that turns face detection on or off and shows two example images with two
 * status labels, the active label drawn bold and underlined. The switch listener drives all
 * changes. Turning off applies at once. Turning on applies at once when the stored opt-out
 * preference is set; otherwise a confirmation dialog opens, and its buttons either apply the
 * choice or roll the switch back. The dialog field is shared with free(), which the owner calls on
 * teardown to close a showing dialog and release the example images' drawing caches.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.settings.SettingUtils;

public class FaceDetectionView extends ScrollView {
    private EPhotoApp mApp;
    private Context mContext;
    /**
     * Holds the confirmation dialog so free() can dismiss it; it stays null until the switch is
     * first turned on without the opt-out.
     */
    private AlertDialog mDialog;
    private ImageView mFaceExampleImageUncheck;
    private ImageView mFaceExampleImageCheck;
    private LayoutInflater mInflater;

    public FaceDetectionView(Context c, EPhotoApp app){
        super(c);
        mContext = c;
        mApp = app;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.xlarge_settings_face_detection, null, false);
        addView(view);

        boolean isOpenFaceDetection = mApp.isOpenFaceDetection();
        final Switch s = (Switch)findViewById(R.id.face_detectionSwitch);
        mFaceExampleImageUncheck = (ImageView)findViewById(R.id.face_detection_image_uncheck);
        mFaceExampleImageCheck = (ImageView)findViewById(R.id.face_detection_image_check);
        final TextView mFaceUncheckText = (TextView)findViewById(R.id.face_detection_status_uncheck);
        final TextView mFaceCheckText = (TextView)findViewById(R.id.face_detection_status_check);
        // The label texts must be set before the styling below, because setBoldUnderLineText and
        // resetText read the current text and rebuild it. The state index is 1 for the off label
        // and 0 for the on label; the images are chosen by a boolean instead.
        mFaceUncheckText.setText(SettingUtils.getFaceStateTextId(1));
        mFaceCheckText.setText(SettingUtils.getFaceStateTextId(0));
        mFaceExampleImageUncheck.setImageResource(SettingUtils.getFaceExampleId(false));
        mFaceExampleImageCheck.setImageResource(SettingUtils.getFaceExampleId(true));
        // The initial state is applied before the listener is attached, so this setChecked sends
        // no tracker event and opens no dialog.
        if(isOpenFaceDetection){
            s.setChecked(true);
            setBoldUnderLineText(mFaceCheckText);
            resetText( mFaceUncheckText);
        }else{
            s.setChecked(false);
            setBoldUnderLineText(mFaceUncheckText);
            resetText(mFaceCheckText);
        }

        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // This event is sent on every change of the switch, including changes made by the
                // dialog's cancel button and turn-ons still waiting for confirmation.
                AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Phone Settings",
                        "Open FaceDectection", String.valueOf(isChecked), null);
                if(isChecked){
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Skip the confirmation dialog if the user opted out of it
                    if(sp.getBoolean("key_no_confirm_warning", false)){
                        // With the opt-out stored, this does the same work as the dialog's
                        // positive button, without the dialog.
                        mApp.setOpenFaceDetection(true);
                        FaceUtils.StartFaceDetect(mApp);
                        setBoldUnderLineText(mFaceCheckText);
                        resetText( mFaceUncheckText);
                    }else{
                        // Face detection stays off here and the switch shows on until one of the
                        // dialog's buttons resolves it.
                        showConfirmDialog(s,mFaceCheckText,mFaceUncheckText);
                    }
                }else{
                    mApp.setOpenFaceDetection(false);
                    setBoldUnderLineText(mFaceUncheckText);
                    resetText(mFaceCheckText);
                }
                // These two switch events are sent only when FaceUtils.IsSoFileExist() returns
                // true.
                if(FaceUtils.IsSoFileExist()){
                    AsusGalleryTracker.sendActionSwitchChange(EPhotoAppImpl.getAppContext(),
                            "Face Detection", isChecked);
                    AsusGalleryTracker.sendActionSwitchClick(EPhotoAppImpl.getAppContext(),
                            "Face Detection", isChecked);
                }
            }
        });
    }

    /**
     * Covers every character of the label's current text with one underline span and one bold
     * span; on an empty label both spans have zero length and nothing visibly changes.
     */
    private void setBoldUnderLineText( TextView tv ) {
        SpannableString content = new SpannableString(tv.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
        tv.setText(content);
    }

    /**
     * Reverses setBoldUnderLineText by removing every StyleSpan and UnderlineSpan across the whole
     * text, so a label that was styled several times is fully cleared; spans of other types are
     * kept.
     */
    private void resetText(TextView tv){
        SpannableString content = new SpannableString(tv.getText());
        StyleSpan[] styleSpans = content.getSpans(0, content.length(), StyleSpan.class);
        UnderlineSpan[] underSpans = content.getSpans(0, content.length(), UnderlineSpan.class);
        for(StyleSpan ss : styleSpans){
            content.removeSpan(ss);
        }

        for(UnderlineSpan us : underSpans){
            content.removeSpan(us);
        }

        tv.setText(content);
    }

    private void showConfirmDialog(final Switch sw, final TextView check, final TextView uncheck){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        View noConfirmView = mInflater.inflate(R.layout.no_confirm_view, null);
        CheckBox checkBox = (CheckBox) noConfirmView.findViewById(R.id.no_confirm_checkBox);
        // The opt-out preference is written with commit on every toggle of the checkbox. Ticking
        // it therefore takes effect even if the dialog is then cancelled, and the next turn-on
        // skips the dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("key_no_confirm_warning", isChecked);
                editor.commit();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(SettingUtils.getFaceConfirmDialogTitle());
        builder.setView(noConfirmView);
        // Because the dialog is not cancelable, it closes only through one of its two buttons, so
        // the switch always ends up resolved to on or off.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.setting_dialog_face_detection_checked_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The switch is already on here, so this setChecked changes nothing and the switch
                // listener does not run again.
                sw.setChecked(true);
                mApp.setOpenFaceDetection(true);
                FaceUtils.StartFaceDetect(mApp);
                setBoldUnderLineText(check);
                resetText(uncheck);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turning the switch off fires the switch listener with false. The listener then
                // repeats the disable and styling steps and sends the tracker events a second
                // time.
                sw.setChecked(false);
                mApp.setOpenFaceDetection(false);
                setBoldUnderLineText(uncheck);
                resetText(check);
            }
        });

        mDialog = builder.create();
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.show();
    }

    /**
     * Dismisses a showing dialog, then turns on each example image's drawing cache and recycles
     * the bitmap it returns. An image field is cleared only when a bitmap was obtained. Garbage
     * collection is requested last.
     */
    public void free(){
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mFaceExampleImageUncheck.setDrawingCacheEnabled(true);
        Bitmap b = mFaceExampleImageUncheck.getDrawingCache();
        if(b!=null){
            b.recycle();
            mFaceExampleImageUncheck = null;
        }

        mFaceExampleImageCheck.setDrawingCacheEnabled(true);
        b = mFaceExampleImageCheck.getDrawingCache();
        if(b!=null){
            b.recycle();
            mFaceExampleImageCheck = null;
        }
        System.gc();
    }
}
