/*
 * Shows a promotional toast about the dark theme on the given activity, with a link to the
 * settings screen, until the user acts on it once. A boolean in the private "DarkThemeToast"
 * preferences gates it. The boolean starts true and is set false for good on a click, on a
 * dismissal, or when NewFeatureHint reports a change to key_tap_settings_dark_theme. The
 * preference listener registered with the toast stays in place until one of those events or
 * cancel() removes it.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.padsettings.SettingActivity;
import com.teltario.gallery.ui.ActivityToast;
import com.teltario.gallery.ui.PromoteUtils;
import com.teltario.gallery.ui.PromoteUtils.OnPromoteClickListener;

public class DarkThemeToast {
    private Activity mActivity = null;
    private ActivityToast mToast = null;
    private OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = null;

    /**
     * Both fields start null and are set only when the gate allows, so cancel() does nothing when
     * no toast was shown.
     */
    public DarkThemeToast(Activity activity) {
        mActivity = activity;
        mToast = null;
        mOnSharedPreferenceChangeListener = null;
        if (needShowToast(mActivity)) {
            mToast = PromoteUtils.showPromoteToastWithTargetTextUnderline(mActivity, activity.getString(R.string.title_settings), activity.getString(
                    R.string.asus_new_feature_dark_theme_conent
                    , activity.getString(R.string.menu_settings)),
                    activity.getString(R.string.menu_settings),
                    R.drawable.asus_promote_toast_ic_01,
                    new OnPromoteClickListener() {
                        @Override
                        public void onClick() {
                            // Settings opens first; then the listener is removed and the gate
                            // cleared, so later constructions show nothing.
                            mActivity.startActivity(new Intent(mActivity, SettingActivity.class));
                            unregisterSettingTappedListener();
                            neverShowToastAgain(mActivity);
                        }
                        @Override
                        public void onCancel() {
                            unregisterSettingTappedListener();
                            neverShowToastAgain(mActivity);
                        }
                    }, "Dark Theme");
            mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only this key matters. cancel() also unregisters this listener, so it fires
                    // at most once.
                    if ("key_tap_settings_dark_theme".equals(key)) {
                        cancel();
                        neverShowToastAgain(mActivity);
                    }
                }
            };
            NewFeatureHint.registerOnSharedPreferenceChangeListener(mActivity, mOnSharedPreferenceChangeListener);
        }
    }

    /**
     * Removes the listener before hiding the toast and drops both references, so a second call
     * does nothing.
     */
    public void cancel() {
        unregisterSettingTappedListener();
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    private void unregisterSettingTappedListener() {
        if (mOnSharedPreferenceChangeListener != null) {
            NewFeatureHint.unregisterOnSharedPreferenceChangeListener(mActivity, mOnSharedPreferenceChangeListener);
            mOnSharedPreferenceChangeListener = null;
        }
    }

    private static boolean needShowToast(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DarkThemeToast", Context.MODE_PRIVATE);
        return sp.getBoolean("key_show_toast", true);
    }

    private static void neverShowToastAgain(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DarkThemeToast", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared gate is on disk before the handler
        // returns.
        sp.edit().putBoolean("key_show_toast", false).commit();
    }
}
