/*
 * Brightness-aware fragment activity that reapplies the EPhotoUtils fullscreen setup on creation
 * and again on every multi-window mode change.
 */
package com.teltario.gallery.app;

import android.os.Bundle;

import com.teltario.gallery.util.EPhotoUtils;

public class FullScreenFragmentActivity extends AutoBrightnessFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Entering or leaving multi-window mode reapplies it so the window stays fullscreen.
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this);
    }
}
