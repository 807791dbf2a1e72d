/*
 * Fragment-capable counterpart of BaseActivity. It keeps the same onCreate order and lifecycle
 * pairing for AutoBrightnessControl, LockscreenModeControl and FPSManager. It has no
 * requestCtaPermission dialog, permission runnable or theme painter, and it does not recreate
 * itself on a theme change. Theme choice reuses BaseActivity's themeSupport constants. The status
 * bar always takes the window-background color, and the navigation bar is colored here.
 */
package com.teltario.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.FPSManager;
import com.teltario.gallery.util.LockscreenModeControl;

abstract public class BaseFragmentActivity extends FragmentActivity {
    private static final String TAG = BaseFragmentActivity.class.getSimpleName();
    private AutoBrightnessControl mAutoBrightnessControl = null;
    private LockscreenModeControl mLockscreenModeControl = null;
    protected FPSManager mFPSManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.parseExtrasSafely(getIntent());
        mLockscreenModeControl = new LockscreenModeControl(this, getIntent());
        mAutoBrightnessControl = new AutoBrightnessControl(this);
        setThemeInternal();
        LocalizedFolder.initialize(this);
    }

    private void setThemeInternal() {
        // No theme setup is done.
        if (themeSupport() == BaseActivity.SUPPORT_ONLY_DEFAULT_THEME) {
            return;
        }
        boolean isDark = isApplyDarkTheme();
        Log.d(TAG, "setThemeInternal, applyDark=" + isDark + ", Activity=" + this.getClass().getSimpleName());
        // The order differs from BaseActivity. The library and gallery themes and the flag style
        // go first, then Theme_Dark or Theme_Default is layered on top, so it wins for any
        // attribute both define.
        applyThemeFlags(isDark);
        applyStyleFlags();

        setTheme(isDark ? R.style.Theme_Dark : R.style.Theme_Default);

        setStatusBarBackground();
        setNavigationBarBackground();
    }

    private void applyThemeFlags(boolean isDark) {
        // There is no translucent option here; the light or dark library theme is always the base.
        setTheme(AsusResUtils.getAsusResThemeStyle(this, !isDark));
        setTheme(isDark ? R.style.Theme_Gallery_Dark : R.style.Theme_Gallery);
    }

    private void applyStyleFlags() {
        // Only bit value 1 of getThemeFlags is read here, and it selects the black window
        // background style.
        if ((getThemeFlags() & 1) > 0) {
            getTheme().applyStyle(R.style.Gallery_WindowBackgroundBlack, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having created the control.
        mLockscreenModeControl.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-fetched on each start and set to null in onStop.
        mFPSManager = ((EPhotoApp) getApplication()).getFPSManager();
        if (mFPSManager != null) {
            mFPSManager.start(this, fpsSupport());
        }

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onResume(this);
        }

        // Resume, configuration and multi-window changes all resync the fullscreen flag.
        updateStatusBarVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onStop(this);
        }

        if (mFPSManager != null) {
            mFPSManager.stop(this);
            mFPSManager = null;
        }
    }

    /**
     * Passed to FPSManager.start on each onStart; override it to ask for a different value.
     */
    protected float fpsSupport() {
        return -1.0F;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateStatusBarVisibility();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateStatusBarVisibility();
    }

    /**
     * Valid only after onCreate, which creates the control.
     */
    public boolean isLockscreenMode() {
        return mLockscreenModeControl.isIsLockscreenMode();
    }

    public void initAutoBrightness(Intent data) {
        Utils.parseExtrasSafely(data);
        AutoBrightnessControl.init(this, data);
    }

    private void setStatusBarBackground() {
        // Runs after the themes are set, so the attribute reflects the final theme.
        getWindow().setStatusBarColor(AsusThemeUtility.getWindowBackgroundColorFromAttr(this));
    }

    private void updateStatusBarVisibility() {
        if (!EPhotoUtils.isSupportHideStatusBar()) {
            return;
        }
        final int statusBarVisibility = getWindow().getAttributes().flags;
        final boolean hideStatusBar = EPhotoUtils.shouldHideStatusBar(this);
        // Adds or clears fullscreen only when the current flag differs from shouldHideStatusBar.
        if (hideStatusBar && (statusBarVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (!hideStatusBar && (statusBarVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setNavigationBarBackground() {
        // App-themed screens follow the system dark setting. Otherwise only
        // SUPPORT_ONLY_LIGHT_THEME gets a light navigation bar, so dark-only gets a dark one.
        if (themeSupport() == BaseActivity.SUPPORT_APP_THEMED) {
            AsusResUtils.setNavigationBar(this, !AsusThemeUtility.isDarkThemeEnable(this));
        } else {
            AsusResUtils.setNavigationBar(this, themeSupport() == BaseActivity.SUPPORT_ONLY_LIGHT_THEME);
        }
    }

    public boolean isApplyDarkTheme() {
        // SUPPORT_ONLY_DEFAULT_THEME and any unknown value count as light.
        if (themeSupport() == BaseActivity.SUPPORT_APP_THEMED) {
            return AsusThemeUtility.isDarkThemeEnable(this);
        } else if (themeSupport() == BaseActivity.SUPPORT_ONLY_DARK_THEME) {
            return true;
        } else if (themeSupport() == BaseActivity.SUPPORT_ONLY_LIGHT_THEME) {
            return false;
        }
        return false;
    }

    protected abstract int themeSupport();

    /**
     * Defaults to BaseActivity.FLAG_STYLE_NONE (0), so no flag style is applied.
     */
    protected int getThemeFlags() {
        return BaseActivity.FLAG_STYLE_NONE;
    }
}
