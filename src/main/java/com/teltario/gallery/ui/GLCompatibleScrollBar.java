package com.teltario.gallery.ui;

import android.content.Context;

import com.teltario.gallery.R;
import com.teltario.gallery.glrenderer.GLCanvas;

/**
 * The photo wall's scroll bar, drawn on the GL canvas: a thumb along the right edge whose centre
 * moves from half a thumb below the top to half a thumb above the bottom as the content scrolls.
 */
public class GLCompatibleScrollBar {

    private final int mBarWidth;
    private final int mBarHeight;
    private final int mBarColor;
    private int mBarYCenter;

    public GLCompatibleScrollBar(Context context) {
        mBarWidth = context.getResources().getDimensionPixelSize(R.dimen.timeline_scroll_bar_width);
        mBarHeight = context.getResources().getDimensionPixelSize(R.dimen.timeline_scroll_bar_height);
        mBarColor = context.getColor(R.color.timeline_scroll_bar);
    }

    /** How far the thumb moves per pixel scrolled: the thumb's track over the scroll range. */
    public float calculateScrollableRatio(int viewHeight, int contentLength) {
        int scrollRange = contentLength - viewHeight;
        if (scrollRange <= 0) {
            return 0f;
        }
        return (float) Math.max(0, viewHeight - mBarHeight) / scrollRange;
    }

    /** The thumb centre (in view coordinates) when the content is scrolled to scrollPosition. */
    public int toBarCenterCoordinate(float scrollableRatio, int scrollPosition) {
        return mBarHeight / 2 + (int) (scrollPosition * scrollableRatio);
    }

    public int getBarYCenter() {
        return mBarYCenter;
    }

    /** Places the thumb for the scroll position. */
    public void update(int scrollPosition, int viewHeight, int contentLength) {
        mBarYCenter = toBarCenterCoordinate(
                calculateScrollableRatio(viewHeight, contentLength), scrollPosition);
    }

    public void render(GLCanvas canvas, int viewWidth) {
        canvas.fillRect(viewWidth - mBarWidth, mBarYCenter - mBarHeight / 2,
                mBarWidth, mBarHeight, mBarColor);
    }
}
