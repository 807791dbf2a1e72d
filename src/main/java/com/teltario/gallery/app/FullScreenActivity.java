/*
 * Abstract base activity that calls EPhotoUtils.fullscreenActivityInMultiWindowMode on itself once
 * the base onCreate has run, and again after each multi-window mode change, so every subclass gets
 * that window treatment reapplied.
 */
package com.teltario.gallery.app;

import android.os.Bundle;

import com.teltario.gallery.util.EPhotoUtils;

public abstract class FullScreenActivity extends CommonNavBarColorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        EPhotoUtils.fullscreenActivityInMultiWindowMode(this);
    }
}
