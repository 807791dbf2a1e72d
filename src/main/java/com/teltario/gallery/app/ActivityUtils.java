package com.teltario.gallery.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.teltario.gallery.R;

/**
 * Layout helpers of the screens with a big title above their content.
 */
public class ActivityUtils {
    /**
     * Themes the activity (0 keeps its theme) and sets the big-title layout as its content; the
     * screen's title goes into the big title, its content into R.id.content_frame.
     */
    public static void setupContentLayout(Activity activity, int layoutResId, int themeResId) {
        if (themeResId != 0) {
            activity.setTheme(themeResId);
        }
        activity.setContentView(layoutResId);
        TextView title = (TextView) activity.findViewById(R.id.big_title);
        if (title != null) {
            title.setText(activity.getTitle());
        }
    }

    /**
     * Keeps the view's content clear of the bars above it: its top padding becomes the layout's
     * top padding.
     */
    public static void applyTopInsets(Activity activity, View view) {
        if (view == null) {
            return;
        }
        int top = activity.getResources().getDimensionPixelSize(R.dimen.asusres_activity_layout_padding_top);
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }
}
