/*
 * Shows a one-time "help" hint about photo magnification and remembers, in a private preferences
 * file, once it has been handled. The constructor checks the stored flag. When the hint is due, it
 * shows the toast through PromoteUtils and registers a preference listener through NewFeatureHint.
 * A tap, a dismissal or a change to the magnification setting key marks the hint as handled.
 * cancel() removes the listener and the toast but leaves the flag alone, so a hint that was never
 * acted on can show again the next time this class is constructed.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.padsettings.SettingActivity;
import com.teltario.gallery.ui.ActivityToast;
import com.teltario.gallery.ui.PromoteUtils;

public class PhotoMagnificationToast {
    /**
     * The activity launches the settings screen and supplies the context for every preference read
     * and write.
     */
    private Activity mActivity = null;
    /**
     * mToast and mOnSharedPreferenceChangeListener are null whenever no hint is showing, which
     * lets cancel() and the listener skip teardown that has already happened.
     */
    private ActivityToast mToast = null;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = null;

    public PhotoMagnificationToast(Activity activity) {
        mActivity = activity;

        // The flag defaults to true, so the hint appears the first time and on every later
        // construction until neverShowToastAgain has run.
        if (needShowToast(mActivity)) {
            mToast = PromoteUtils.showPromoteToastWithoutUnderline(mActivity, activity
                    .getString(R.string.help), activity
                    .getString(R.string.photo_magnification_toast),
                    R.drawable.help_thumbnail, new PromoteUtils.OnPromoteClickListener() {

                        @Override
                        public void onClick() {
                            // Opening the settings screen also counts as handling the hint, so it
                            // is marked never to show again.
                            mActivity.startActivity(new Intent(mActivity, SettingActivity.class));

                            neverShowToastAgain(mActivity);
                        }

                        @Override
                        public void onCancel() {
                            // A dismissal is treated the same as a tap, so the hint is suppressed
                            // after either.
                            neverShowToastAgain(mActivity);
                        }
                    }, "Photo Magnification");

            mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // Only this setting key matters here; changes to any other preference are
                    // ignored.
                    if (key.equals("key_tap_settings_photo_magnification")) {
                        // The listener unregisters itself and nulls the field, so a later cancel()
                        // finds nothing left to unregister.
                        if (mOnSharedPreferenceChangeListener != null) {
                            NewFeatureHint.unregisterOnSharedPreferenceChangeListener(mActivity,
                                    mOnSharedPreferenceChangeListener);
                            mOnSharedPreferenceChangeListener = null;
                        }

                        if (mToast != null) {
                            mToast.cancel();
                            mToast = null;
                        }

                        // Changing the magnification setting by any route counts as having seen
                        // the hint.
                        neverShowToastAgain(mActivity);
                    }
                };
            };

            NewFeatureHint.registerOnSharedPreferenceChangeListener(mActivity,
                    mOnSharedPreferenceChangeListener);
        } else {
            // Both fields are left null, so cancel() is a no-op for an instance whose hint was not
            // due.
            mToast = null;
            mOnSharedPreferenceChangeListener = null;
        }
    }

    /**
     * Calling this more than once is harmless, because each step nulls its field after teardown.
     * It does not write the flag, so an unanswered hint stays eligible.
     */
    public void cancel() {
        if (mOnSharedPreferenceChangeListener != null) {
            NewFeatureHint.unregisterOnSharedPreferenceChangeListener(mActivity,
                    mOnSharedPreferenceChangeListener);
            mOnSharedPreferenceChangeListener = null;
        }

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * The file and key names here must match neverShowToastAgain, or the hint would never be
     * suppressed.
     */
    private static boolean needShowToast(Context context) {
        String PREF_SHOW_AT_FOLDER = "PhotoMagnificationToast";
        String KEY_SHOW_TOAST = "key_show_toast";

        SharedPreferences sp = context.getSharedPreferences(PREF_SHOW_AT_FOLDER,
                Activity.MODE_PRIVATE);

        return sp.getBoolean(KEY_SHOW_TOAST, true);
    }

    private static void neverShowToastAgain(Context context) {
        String PREF_SHOW_AT_FOLDER = "PhotoMagnificationToast";
        String KEY_SHOW_TOAST = "key_show_toast";

        SharedPreferences sp = context.getSharedPreferences(PREF_SHOW_AT_FOLDER,
                Activity.MODE_PRIVATE);

        // commit() writes synchronously, so the flag is already stored when the click or cancel
        // handler returns.
        sp.edit().putBoolean(KEY_SHOW_TOAST, false).commit();
    }
}
