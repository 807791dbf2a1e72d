/*
 * Base activity that, on creation, builds a lockscreen-mode helper from the launching intent and a
 * brightness helper, then forwards start, resume, pause and stop callbacks to the brightness
 * helper. Subclasses can read both helpers' state, or pass a result intent to the static
 * brightness setup; the lockscreen helper is released on destroy.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.LockscreenModeControl;

public class AutoBrightnessActivity extends Activity {

    private AutoBrightnessControl mAutoBrightnessControl = null;
    private LockscreenModeControl mLockscreenModeControl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from getIntent(), so the lockscreen state reflects how this activity was launched.
        mLockscreenModeControl = new LockscreenModeControl(this, getIntent());
        mAutoBrightnessControl = new AutoBrightnessControl(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Assumes onCreate has run, since the helper is only created there.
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

    public AutoBrightnessControl getBrightnessControl() {
        return mAutoBrightnessControl;
    }

    public boolean isLockscreenMode() {
        // Valid only after onCreate, which creates the lockscreen helper.
        return mLockscreenModeControl.isIsLockscreenMode();
    }

    public void initAutoBrightness(Intent data) {
        // Uses the static init with this activity and the given intent, not the instance built in
        // onCreate.
        AutoBrightnessControl.init(this, data);
    }


}
