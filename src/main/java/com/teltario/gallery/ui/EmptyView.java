/*
 * Shows the empty state of a media list: an optional image, a title, a search-result message, and
 * a progress line with a spinner, all inflated from a layout into this LinearLayout. setResources
 * and setEmptyContent fill in the texts, and visibility is then worked out from them. A non-empty
 * progress text turns on the spinner and the larger title size, and it hides the search-result
 * text. Padding is the window insets, plus the navigation height when a bottom navigation view in
 * the same root is visible. An orientation change runs refreshLayout again.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;
import com.github.ybq.android.spinkit.SpinKitView;

public class EmptyView extends LinearLayout {
    /**
     * Holds the last system window insets, so setBottomNavigationPadding can rebuild the padding
     * without being given new insets.
     */
    private final Rect windowInsetsPadding = new Rect();

    /**
     * The requested image visibility; refreshLayout still hides the image on tablets and in
     * landscape.
     */
    private boolean imageVisible = true;

    private final ImageView imageView;
    private final TextView titleText;
    private final TextView searchResultText;
    private final TextView progressText;
    private final SpinKitView progressView;
    private final Button actionButton;

    private final int emptyTextSize;
    private final int largeTextSize;
    /**
     * The orientation last seen, so that onConfigurationChanged only redoes the layout when the
     * orientation really changes.
     */
    private int orientation;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.empty_page_view_layout, this);

        imageView = findViewById(R.id.no_photos_image);
        titleText = findViewById(R.id.no_photos_text);
        searchResultText = findViewById(R.id.no_search_result);
        searchResultText.setTextColor(ColorUtils.setAlphaComponent(AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.textColorPrimary),
                context.getResources().getInteger(R.integer.search_result_none_text_alpha)));
        progressText = findViewById(R.id.progress_text);
        actionButton = findViewById(R.id.no_photos_button);
        progressView = findViewById(R.id.spin_kit);

        emptyTextSize = context.getResources().getDimensionPixelSize(R.dimen.empty_text_size);
        largeTextSize = context.getResources().getDimensionPixelSize(R.dimen.empty_large_text_size);

        orientation = context.getResources().getConfiguration().orientation;
    }

    private void updateBottomPadding() {
        boolean isVisible = false;
        // Searches the whole view tree from the root, not just this view's children; if no such
        // view exists, the padding falls back to the insets alone.
        View bottomNavigation = getRootView().findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            isVisible = bottomNavigation.getVisibility() == View.VISIBLE;
        }
        setBottomNavigationPadding(isVisible);
    }

    private void postBottomPadding() {
        // Deferred to the message queue, so the update runs after the current inset dispatch has
        // finished rather than inside it.
        post(() -> updateBottomPadding());
    }

    public void setImageVisible(boolean visible) {
        imageVisible = visible;
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void refreshLayout() {
        boolean isTablet = EPhotoUtils.isTablet();

        // On tablets and in landscape the image is hidden whatever imageVisible says; in the other
        // branch imageVisible decides. The rest of the two branches is the same.
        if (isTablet || EPhotoUtils.isLandscape()) {
            imageView.setVisibility(View.GONE);
            boolean upload = !TextUtils.isEmpty(progressText.getText());
            // INVISIBLE rather than GONE keeps the progress line's space in the layout while it is
            // empty.
            progressText.setVisibility(upload ? View.VISIBLE : View.INVISIBLE);
            progressView.setVisibility(upload ? View.VISIBLE : View.GONE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upload ? largeTextSize : emptyTextSize);
            boolean noSearchResult = TextUtils.isEmpty(searchResultText.getText());
            // The search-result text shows only when there is no progress text and it has text of
            // its own; for example, an empty progress line with a non-empty search text gives
            // VISIBLE.
            searchResultText.setVisibility(!upload && !noSearchResult ? View.VISIBLE : View.GONE);
        } else {
            imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
            boolean upload = !TextUtils.isEmpty(progressText.getText());
            progressText.setVisibility(upload ? View.VISIBLE : View.INVISIBLE);
            progressView.setVisibility(upload ? View.VISIBLE : View.GONE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upload ? largeTextSize : emptyTextSize);
            boolean noSearchResult = TextUtils.isEmpty(searchResultText.getText());
            searchResultText.setVisibility(!upload && !noSearchResult ? View.VISIBLE : View.GONE);
        }

    }

    public void setEmptyContent(int resId, String title, String msg) {
        // A resId of 0 keeps the current image instead of clearing it.
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
        titleText.setText(title);
        progressText.setText(msg);

        boolean onImporting = !TextUtils.isEmpty(progressText.getText());
        progressText.setVisibility(onImporting ? View.VISIBLE : View.INVISIBLE);
        progressView.setVisibility(onImporting ? View.VISIBLE : View.GONE);
        // Unlike refreshLayout, this only hides the search text while progress is showing;
        // otherwise it leaves that text's visibility as it was.
        searchResultText.setVisibility(onImporting ? View.GONE : searchResultText.getVisibility());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, onImporting ? largeTextSize : emptyTextSize);
    }

    public void setBottomNavigationPadding(boolean isVisible) {
        final Resources resource = getContext().getResources();
        final int bottomNavHeight = resource
                .getDimensionPixelSize(R.dimen.common_ui_bottom_navigation_height);
        // Example: an inset bottom of 48 px and a navigation height of 56 px give 104 px of bottom
        // padding when the navigation is visible, and 48 px when it is not.
        setPadding(
                windowInsetsPadding.left,
                windowInsetsPadding.top,
                windowInsetsPadding.right,
                windowInsetsPadding.bottom + (isVisible ? bottomNavHeight : 0));
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int windowInsetsLeft = insets.getSystemWindowInsetLeft();
        int windowInsetsTop = insets.getSystemWindowInsetTop();
        int windowInsetsRight = insets.getSystemWindowInsetRight();
        int windowInsetsBottom = insets.getSystemWindowInsetBottom();
        // The insets are stored before the update is posted, so the posted update reads the new
        // values.
        windowInsetsPadding.set(windowInsetsLeft, windowInsetsTop, windowInsetsRight, windowInsetsBottom);
        postBottomPadding();
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("EmptyView", "onConfigurationChanged: orientation=" + orientation + "-" + newConfig.orientation);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            refreshLayout();
        }
    }

    public void setResources(MediaSet mediaSet) {
        // When the set reports its empty state, the image and title are cleared and the empty text
        // goes to the search-result line. Otherwise the empty text becomes the title and the
        // search and progress lines are emptied, so refreshLayout hides them.
        if (mediaSet.isEmptyState(640)) {
            setImageVisible(false);
            titleText.setText("");
            searchResultText.setText(mediaSet.getEmptyText(getContext()));
        } else {
            setImageVisible(true);
            if (mediaSet.getEmptyImageResource() != 0) {
                imageView.setImageResource(mediaSet.getEmptyImageResource());
            }
            titleText.setText(mediaSet.getEmptyText(getContext()));

            searchResultText.setText("");
            progressText.setText("");
            progressText.setText("");
        }

        refreshLayout();
    }
}
