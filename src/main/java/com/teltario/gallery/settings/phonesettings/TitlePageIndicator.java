/*
 * A horizontal row of page titles for a ViewPager. Once setViewPager binds a pager, the row builds
 * one equal-width TextView per adapter page and registers itself as the pager's page-change
 * listener. Taps go through setCurrentItem and pager selections through onPageSelected; both call
 * updateTitles, which bolds and selects the child at the current index. Every pager callback is
 * forwarded to the optional outside listener. The titles are built only at binding, and rebinding
 * the same pager does nothing, so adapter changes do not appear until another pager is bound.
 */
package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the pager's page titles. The title of the current page is bold; a tap on a title
 * selects its page. Page changes are handed on to the listener set with setOnPageChangeListener.
 */
public class TitlePageIndicator extends LinearLayout implements PageIndicator {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * -1 matches no page, so the first updateTitles always repaints.
     */
    private int mCurrentPage = -1;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager returns at once, without rebuilding the titles.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the previous pager so it stops calling this view.
            mViewPager.setOnPageChangeListener(null);
        }
        // The pager must already have an adapter, since the titles are read from it.
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the index for the click listener to capture.
            final int page = i;
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(page);
                }
            });
            // Zero width with weight 1 gives every title an equal share of the row.
            addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Resetting forces a repaint of the new children even when the pager's current page equals
        // the old index.
        mCurrentPage = -1;
        updateTitles(mViewPager.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // If the pager then reports the same page through onPageSelected, the equality check in
        // updateTitles skips the repeat.
        updateTitles(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one outside listener is kept; null stops forwarding.
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateTitles(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private void updateTitles(int current) {
        // Returns early when the page is unchanged, so repeated calls cost nothing.
        if (current == mCurrentPage) {
            return;
        }
        mCurrentPage = current;
        for (int i = 0; i < getChildCount(); i++) {
            // The cast relies on every child being a title TextView added by setViewPager.
            TextView title = (TextView) getChildAt(i);
            title.setTypeface(null, i == current ? Typeface.BOLD : Typeface.NORMAL);
            title.setSelected(i == current);
        }
    }
}
