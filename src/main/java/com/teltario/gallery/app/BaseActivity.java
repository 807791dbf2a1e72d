/*
 * Base for the gallery's activities. It builds the window theme in onCreate and ties
 * AutoBrightnessControl, LockscreenModeControl and FPSManager to matching lifecycle pairs
 * (onStart/onStop, onResume/onPause, onCreate/onDestroy). It also keeps the status bar's
 * fullscreen flag in step with the window. Subclasses choose the theme through themeSupport,
 * getThemeFlags and the theme-painter hooks. They may return a dialog from requestCtaPermission,
 * which onDestroy dismisses. A runnable set with setRequestPermissionResultRunnable runs once when
 * a permission result grants everything.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.cta.CtaChecker;
import com.teltario.gallery.ui.AsusThemePainter;
import com.teltario.gallery.util.AsusSplendidCommandAgentUtils;
import com.teltario.gallery.util.AsusSystemProperties;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.FPSManager;
import com.teltario.gallery.util.LockscreenModeControl;

abstract public class BaseActivity extends Activity
        implements CtaChecker.CtaDialogListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Bit flags combined into the mask returned by getThemeFlags. For example, NO_TITLE_BAR |
     * WINDOW_BACKGROUND_BLACK is 2 | 8 = 10 and applies both styles.
     */
    protected static final int FLAG_STYLE_NONE = 0;
    protected static final int FLAG_STYLE_WINDOW_NO_ANIMATION = 1;
    protected static final int FLAG_STYLE_NO_TITLE_BAR = 1 << 1;
    protected static final int FLAG_THEME_TRANSLUCENT_NO_TITLE_BAR = 1 << 2;
    protected static final int FLAG_STYLE_WINDOW_BACKGROUND_BLACK = 1 << 3;

    private AutoBrightnessControl mAutoBrightnessControl = null;
    private LockscreenModeControl mLockscreenModeControl = null;
    private Runnable mRequestPermissionRunnable = null;
    private Dialog mCtaDialog = null;
    protected FPSManager mFPSManager = null;

    /**
     * Values themeSupport may return. isApplyDarkTheme maps them to light or dark, and
     * SUPPORT_ONLY_DEFAULT_THEME skips theme setup entirely.
     */
    protected static final int SUPPORT_APP_THEMED = 0;
    protected static final int SUPPORT_ONLY_LIGHT_THEME = 1;
    protected static final int SUPPORT_ONLY_DEFAULT_THEME = -1;
    protected static final int SUPPORT_ONLY_DARK_THEME = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.parseExtrasSafely(getIntent());
        mLockscreenModeControl = new LockscreenModeControl(this, getIntent());
        mAutoBrightnessControl = new AutoBrightnessControl(this);
        // Runs before any view a subclass inflates after super.onCreate returns, so those views
        // pick up the chosen styles.
        setThemeInternal();
        LocalizedFolder.initialize(this);
        mCtaDialog = requestCtaPermission();
    }

    protected abstract int themeSupport();

    protected void setThemeInternal() {
        if (themeSupport() == SUPPORT_ONLY_DEFAULT_THEME) {
            return;
        }
        boolean isDark = isApplyDarkTheme();
        Log.d(TAG, "setThemeInternal, applyDark=" + isDark + ", Activity="
                + this.getClass().getSimpleName());

        // Each setTheme layers its style over the current theme, so later calls win for the
        // attributes they share. The order is the base from applyThemeFlags, then the light or
        // dark gallery theme, then the CN SKU variant when that check holds, then any flag styles.
        applyThemeFlags(isDark);
        setTheme(isDark ? R.style.Theme_Dark : R.style.Theme_Default);
        if (AsusSystemProperties.isCNSku()) {
            setTheme(isDark ? R.style.ThemeDarkCN : R.style.ThemeCN);
        }
        applyStyleFlags();
        // The bar colors are set last because the default status-bar color is read from the
        // window-background attribute of the theme just built.
        setStatusBarBackground();
        setNavigationBarBackground();
    }

    /**
     * Empty here; CommonNavBarColorActivity overrides it to color the navigation bar.
     */
    protected void setNavigationBarBackground() {
        return;
    }

    private void applyThemeFlags(boolean isDark) {
        // The translucent flag replaces the whole base theme. Otherwise the library theme for
        // light or dark is applied first, and the gallery theme goes over it.
        if ((getThemeFlags() & FLAG_THEME_TRANSLUCENT_NO_TITLE_BAR) > 0) {
            setTheme(R.style.Theme_TranslucentNoTitleBar);
        } else {
            setTheme(AsusResUtils.getAsusResThemeStyle(this, !isDark));
            setTheme(isDark ? R.style.Theme_Gallery_Dark : R.style.Theme_Gallery);
        }
    }

    private void applyStyleFlags() {
        if ((getThemeFlags() & FLAG_STYLE_WINDOW_NO_ANIMATION) > 0) {
            getTheme().applyStyle(R.style.Gallery_WindowNoAnimation, true);
        }

        if ((getThemeFlags() & FLAG_STYLE_NO_TITLE_BAR) > 0) {
            getTheme().applyStyle(R.style.Gallery_NoTitleBar, true);
        }

        if ((getThemeFlags() & FLAG_STYLE_WINDOW_BACKGROUND_BLACK) > 0) {
            getTheme().applyStyle(R.style.Gallery_WindowBackgroundBlack, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLockscreenModeControl.release();
        if (mCtaDialog != null && mCtaDialog.isShowing()) {
            mCtaDialog.dismiss();
            mCtaDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // if the request was cancelled or any permission is denied, the pending runnable is not run
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result: grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        // The runnable runs at most once and is then cleared. On a denial or an empty result it
        // stays stored, so a later fully granted result, for any request code, still runs it.
        if (mRequestPermissionRunnable != null) {
            mRequestPermissionRunnable.run();
            mRequestPermissionRunnable = null;
        }
    }

    public void setRequestPermissionResultRunnable(Runnable runnable) {
        mRequestPermissionRunnable = runnable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched from the application on every start and dropped in onStop, so mFPSManager is
        // null while the activity is stopped.
        mFPSManager = ((EPhotoApp) getApplication()).getFPSManager();
        if (mFPSManager != null) {
            mFPSManager.start(this, fpsSupport());
        }

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onStart(this);
        }
        AsusSplendidCommandAgentUtils.startT2lHitInfo(BaseActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onResume(this);
        }

        // A theme change seen on resume rebuilds the activity so that onCreate reapplies the
        // theme. Activities that report a theme painter are not rebuilt.
        if (AsusThemeUtility.isChangeTheme(this) && !hasAsusThemePainter()) {
            recreate();
        }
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
        AsusSplendidCommandAgentUtils.stopT2lHitInfo(BaseActivity.this);

        if(mAutoBrightnessControl != null) {
            mAutoBrightnessControl.onStop(this);
        }

        if (mFPSManager != null) {
            mFPSManager.stop(this);
            mFPSManager = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition(0, 0) right after finish drops the exit animation when
        // the launching intent asks for it.
        if (getIntent().getBooleanExtra("NoActivityFinishAnimation", false)) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Passed to FPSManager.start on each onStart; subclasses override it to request a different
     * value.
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

    @Override
    public void onCtaDialogConfirmed() {
        // do nothing
    }

    @Override
    public void onCtaDialogDismissed() {
        // Closes the activity whenever the dialog reports a dismissal.
        finish();
    }

    public AutoBrightnessControl getBrightnessControl() {
        return mAutoBrightnessControl;
    }

    public boolean isLockscreenMode() {
        return mLockscreenModeControl.isIsLockscreenMode();
    }

    public void initAutoBrightness(Intent data) {
        Utils.parseExtrasSafely(data);
        AutoBrightnessControl.init(this, data);
    }

    public void setStatusBarBackground() {
        // With a theme painter, its background color and darkness decide the bar. Otherwise the
        // window-background attribute and isApplyDarkTheme decide it. Light status-bar styling is
        // used whenever the theme is not dark.
        if (hasAsusThemePainter()) {
            getWindow().setStatusBarColor(getAsusThemePainter().getBackgroundColor());
            AsusResUtils.setLightStatusBar(this, !getAsusThemePainter().isDarkAsusTheme());
        } else {
            getWindow().setStatusBarColor(AsusThemeUtility.getWindowBackgroundColorFromAttr(this));
            AsusResUtils.setLightStatusBar(this, !isApplyDarkTheme());
        }
    }

    private void updateStatusBarVisibility() {
        if (!EPhotoUtils.isSupportHideStatusBar()) {
            return;
        }
        // Only the fullscreen bit is touched, and only when it differs from what
        // shouldHideStatusBar wants. Repeated calls from resume, configuration and multi-window
        // changes therefore do nothing once it matches.
        final int statusBarVisibility = getWindow().getAttributes().flags;
        final boolean hideStatusBar = EPhotoUtils.shouldHideStatusBar(this);
        if (hideStatusBar && (statusBarVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (!hideStatusBar && (statusBarVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A subclass returning true must also return a non-null painter from the getter below, since
     * callers dereference it directly.
     */
    public boolean hasAsusThemePainter() {
        return false;
    }

    public AsusThemePainter getAsusThemePainter() {
        return null;
    }

    protected int getThemeFlags() {
        return FLAG_STYLE_NONE;
    }

    public boolean isApplyDarkTheme() {
        // The painter's own darkness takes precedence. Otherwise themeSupport decides, with
        // default-only and any unknown value counting as light.
        if (hasAsusThemePainter()) {
            return getAsusThemePainter().isDarkAsusTheme();
        }
        if (themeSupport() == SUPPORT_APP_THEMED) {
            return AsusThemeUtility.isDarkThemeEnable(this);
        } else if (themeSupport() == SUPPORT_ONLY_DARK_THEME) {
            return true;
        } else if (themeSupport() == SUPPORT_ONLY_LIGHT_THEME) {
            return false;
        }
        return false;
    }

    /**
     * Subclasses may build and return a dialog here so onDestroy can dismiss it if it is still
     * showing.
     */
    protected Dialog requestCtaPermission() {
        return null;
    }
}
