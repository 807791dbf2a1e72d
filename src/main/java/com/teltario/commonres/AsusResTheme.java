package com.teltario.commonres;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads theme attributes of a given style.
 */
class AsusResTheme {
    /**
     * The colour the attribute holds in the style, or 0 when the style doesn't set it.
     */
    static int getAttributeColorRes(Context context, int style, int attr) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
