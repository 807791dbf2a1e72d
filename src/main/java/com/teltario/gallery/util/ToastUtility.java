package com.teltario.gallery.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The dialogs' toasts: one toast at a time, a new one replacing the one still showing.
 */
public class ToastUtility {
    private static Toast sToast;

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    /** The string resId with its %s filled by arg, shown short. */
    public static void show(Context context, int resId, String arg) {
        show(context, context.getString(resId, arg), Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        sToast.show();
    }
}
