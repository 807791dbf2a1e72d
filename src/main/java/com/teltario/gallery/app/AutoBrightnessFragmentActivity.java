/*
 * Fragment-based counterpart of AutoBrightnessActivity: onCreate builds a lockscreen helper from
 * the launching intent and a brightness helper, and the brightness helper receives the start,
 * resume, pause and stop callbacks. Unlike the plain activity it exposes no getter for the
 * brightness helper, only lockscreen state and the static brightness setup.
 */
package com.teltario.gallery.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.LockscreenModeControl;

public class AutoBrightnessFragmentActivity extends FragmentActivity {

    private AutoBrightnessControl mAutoBrightnessControl = null;
    private LockscreenModeControl mLockscreenModeControl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent decides the lockscreen state for the whole activity lifetime.
        mLockscreenModeControl = new LockscreenModeControl(this, getIntent());
        mAutoBrightnessControl = new AutoBrightnessControl(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; a helper is always present because onCreate created it.
        mLockscreenModeControl.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mAutoBrightnessControl != null)
            mAutoBrightnessControl.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAutoBrightnessControl != null)
            mAutoBrightnessControl.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAutoBrightnessControl != null)
            mAutoBrightnessControl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAutoBrightnessControl != null)
            mAutoBrightnessControl.onStop(this);
    }

    public boolean isLockscreenMode() {
        return mLockscreenModeControl.isIsLockscreenMode();
    }

    public void initAutoBrightness(Intent data) {
        // Static setup, independent of the helper field, fed with the caller's intent.
        AutoBrightnessControl.init(this, data);
    }


}
