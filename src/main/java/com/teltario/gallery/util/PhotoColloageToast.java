/*
 * Shows a promotional toast until the user clicks or cancels it once, and remembers that in
 * private SharedPreferences so later constructions skip it. The constructor checks the stored flag
 * and shows the toast only while it is still set. Both callbacks clear the flag first and then
 * forward to the caller's listener. cancel hides a toast that is still on screen.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.gallery.R;
import com.teltario.gallery.ui.ActivityToast;
import com.teltario.gallery.ui.PromoteUtils;

public class PhotoColloageToast {

    private static final String TAG = PhotoColloageToast.class.getSimpleName();

    private Activity mActivity = null;
    private ActivityToast mToast = null;
    private PromoteUtils.OnPromoteClickListener mOnPromoteClickListener = null;

    public PhotoColloageToast(Activity activity, PromoteUtils.OnPromoteClickListener listener) {
        mActivity = activity;
        mToast = null;
        mOnPromoteClickListener = listener;
        // The flag defaults to true when it was never written, so the first construction always
        // shows the toast.
        if (needShowToast(mActivity)) {
            mToast = PromoteUtils.showPromoteToastWithDrawable(mActivity, activity.getString(R.string.photo_collage_promote_toast),
                    R.drawable.promote_icon_photocollage, "+", R.drawable.ic_toast_stylus, new PromoteUtils.OnPromoteClickListener() {
                        @Override
                        public void onClick() {
                            // The flag is cleared before forwarding, so the toast stays suppressed
                            // even if the caller's listener throws.
                            neverShowToastAgain(mActivity);
                            if (null != mOnPromoteClickListener) {
                                mOnPromoteClickListener.onClick();
                            }
                        }

                        @Override
                        public void onCancel() {
                            neverShowToastAgain(mActivity);
                            if (null != mOnPromoteClickListener) {
                                mOnPromoteClickListener.onCancel();
                            }
                        }
                    },
                    "Photo Collage");
        }
    }

    /**
     * Does nothing when the constructor never showed a toast. Once the first call nulls mToast,
     * repeat calls do nothing either.
     */
    public void cancel() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * The preferences file name (TAG) and this key both come from the class's simple name.
     */
    private final static String kKeyShowToast = "key_show_toast_" + TAG;

    public static boolean needShowToast(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
        return sp.getBoolean(kKeyShowToast, true) ? true: false;
    }

    private static void neverShowToastAgain(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
        // commit writes synchronously, so the flag is saved before the caller's listener runs.
        sp.edit().putBoolean(kKeyShowToast, false).commit();
    }

}
