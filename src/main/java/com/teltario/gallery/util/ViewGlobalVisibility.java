/*
 * Classifies how much of a view is on screen by comparing its clipped global visible rectangle
 * with its full size.
 */
package com.teltario.gallery.util;

import android.graphics.Rect;
import android.view.View;

public enum ViewGlobalVisibility {
    FULLY_VISIBLE,
    PARTIAL_VISIBLE,
    FULLY_INVISIBLE;

    /**
     * rect is an output buffer filled with the visible area. A view that is not VISIBLE, or has no
     * visible area, is FULLY_INVISIBLE; a clipped view is PARTIAL_VISIBLE.
     */
    public static ViewGlobalVisibility checkView(View view, Rect rect) {
        if (view.getVisibility() != View.VISIBLE ||
                !view.getGlobalVisibleRect(rect)) {
            return FULLY_INVISIBLE;
        }
        if (rect.width() != view.getWidth() || rect.height() != view.getHeight()) {
            return PARTIAL_VISIBLE;
        }
        return FULLY_VISIBLE;
    }

}
