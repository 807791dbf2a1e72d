/*
 * On API levels 18 and 19 only, wraps every content view in a base layout that places a colored
 * strip above a LinearLayout, and sizes the strip to cover the status bar plus the action bar. On
 * all other levels each setContentView override passes straight to Activity. Each wrapping path
 * first puts the base layout on the window, then finds R.id.content_view, adds the caller's view
 * and updates the strip. The strip height is recomputed on every configuration change from values
 * read again from resources.
 */
package com.teltario.socialnetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.util.LogUtils;

public class AsusColorfulActivity extends Activity {
    private static final String TAG = AsusColorfulActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Levels below 18 and above 19 use the normal content view; only 18 and 19 reach the
        // wrapping branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.setContentView(layoutResID);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            super.setContentView(layoutResID);
        } else {
            // Must run before findViewById below, because content_view exists only once the base
            // layout is on the window.
            setBaseContentView();
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent, so layout_ attributes on the root of the caller's layout
            // are not applied, and the view gets LinearLayout defaults when added.
            View view = inflater.inflate(layoutResID, null);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.content_view);
            linearLayout.addView(view);
            updateColorfulTextView();
        }
    }

    @Override
    public void setContentView(View view) {
        // Like the resource-id overload, this wraps only on API 18 and 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            super.setContentView(view);
        } else {
            setBaseContentView();
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.content_view);
            linearLayout.addView(view);
            updateColorfulTextView();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            super.setContentView(view, params);
        } else {
            // Here the caller's params size the base layout, not the caller's view, which is added
            // below with LinearLayout defaults.
            setBaseContentView(params);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.content_view);
            linearLayout.addView(view);
            updateColorfulTextView();
        }
    }

    private void setBaseContentView() {
        getWindow().setContentView(R.layout.asus_colorful_main);
        getActionBar();
    }

    private void setBaseContentView(ViewGroup.LayoutParams params) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.asus_colorful_main, null);
        getWindow().setContentView(view, params);
        getActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColorfulTextView();
    }

    private void updateColorfulTextView() {
        TextView colorfulTextView = (TextView) findViewById(R.id.textViewColorful);
        // Null whenever the base layout was not installed, for example when onConfigurationChanged
        // runs on other API levels, so the method only logs.
        if (colorfulTextView == null) {
            LogUtils.d(TAG, "textViewColorful is null");
            return;
        }
        // For example, a 72 px status bar and a 168 px action bar give a 240 px strip.
        colorfulTextView.setHeight(getStatusBarHeight() + getActionBarHeight());
        colorfulTextView.setBackgroundResource(R.color.sync_actionbar_color);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, leaving the height at
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.resourceId is the dimension resource behind actionBarSize,
        // which is then converted to pixels.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

}
