/*
 * A RecyclerView that always lays out its items in a grid, with the column count taken from an
 * integer resource. It records the screen width in dp, and when a configuration change alters that
 * width it builds a new GridLayoutManager, so the resource is read again for the new
 * configuration.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

public class GridLayoutRecyclerView extends RecyclerView {

    private int screenWidthDp;

    public GridLayoutRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayoutRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        updateLayoutManager();
    }

    private void updateLayoutManager() {
        final Context context = getContext();
        int spanCount = context.getResources().getInteger(R.integer.search_category_span_count);
        setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any other configuration change, such as one that keeps the same width, leaves the
        // current layout manager in place.
        if (screenWidthDp != newConfig.screenWidthDp) {
            screenWidthDp = newConfig.screenWidthDp;
            updateLayoutManager();
        }
    }
}
