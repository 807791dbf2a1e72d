package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.Activity;

import com.teltario.gallery.R;

/**
 * The gallery's action bar. When another app asks the gallery for a picture or a video
 * (GET_CONTENT), the bar says what to pick.
 */
public class EPhotoActionBar {
    private final Activity mActivity;
    private final ActionBar mActionBar;

    public EPhotoActionBar(Activity activity) {
        mActivity = activity;
        mActionBar = activity.getActionBar();
    }

    public void showPickerItem() {
        if (mActionBar != null) mActionBar.setSubtitle(R.string.select_image);
    }

    public void showVideoPickerItem() {
        if (mActionBar != null) mActionBar.setSubtitle(R.string.select_video);
    }

    public void hidePickerItem() {
        if (mActionBar != null) mActionBar.setSubtitle(null);
    }
}
