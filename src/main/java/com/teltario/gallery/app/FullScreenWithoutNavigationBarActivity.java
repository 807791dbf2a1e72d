/*
 * Brightness-aware activity that applies the EPhotoUtils fullscreen setup on creation and on every
 * multi-window change, also hiding the navigation bar where the device supports that.
 */
package com.teltario.gallery.app;

import android.os.Bundle;

import com.teltario.gallery.util.EPhotoUtils;

public class FullScreenWithoutNavigationBarActivity extends AutoBrightnessActivity {

    /**
     * Computed once in onCreate and reused on each multi-window change, so both calls use the same
     * choice.
     */
    private boolean kHideNavigationbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kHideNavigationbar = EPhotoUtils.isSupportHideNavigationBar(this);
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this, kHideNavigationbar);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this, kHideNavigationbar);
    }
}
