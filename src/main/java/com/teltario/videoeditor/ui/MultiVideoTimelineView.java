/*
 * A horizontal timeline list that turns scrolling into seek times and playback times into scroll
 * offsets, using MultiVideoTimelineAdapter for both conversions. The current offset is not stored;
 * it is rebuilt each time from the first tagged child's position, width and left edge. User
 * scrolls report seek times, and touch start and end, to the listener. updateProgress scrolls to
 * match playback.
 */
package com.teltario.videoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnListScrollListener;

public class MultiVideoTimelineView extends DragDropSwipeRecyclerView {

    @Override
    public RecyclerView.Adapter getAdapter() {
        // Each cast to MultiVideoTimelineAdapter in this class depends on this returning the
        // adapter that FilmFragment sets.
        return super.getAdapter_2();
    }

    interface OnVideoSeekListener {
        void onVideoSeekTo(long time);
        void onTouchStateChange(boolean isTracking);
    }

    private int totalScroll = 0;

    private OnVideoSeekListener listener;

    public MultiVideoTimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setClipToPadding(false);

        setScrollListener(new OnListScrollListener() {
            private boolean mIsIdle = true;
            @Override
            public void onListScrolled(ScrollDirection scrollDirection, int distance) {
                // Seeks only during a touch or fling and never while a clip is being reordered.
                // scrollBy does not change the scroll state, so scrolls made by updateProgress
                // happen while idle and do not come back as seeks.
                if (!((MultiVideoTimelineAdapter) getAdapter()).isDragging() && getScrollState() != RecyclerView.SCROLL_STATE_IDLE && listener != null) {
                    listener.onVideoSeekTo(((MultiVideoTimelineAdapter) getAdapter()).findPositionByScrollX(findScrollX()));
                }
            }

            @Override
            public void onListScrollStateChanged(ScrollState scrollState) {
                boolean isIdle = getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
                // Only idle-to-moving (true) and moving-to-idle (false) are reported. Dragging and
                // settling both count as moving, so a switch between them is ignored.
                if (isIdle != mIsIdle) {
                    if (listener != null) {
                        listener.onTouchStateChange(!isIdle);
                    }
                }
                mIsIdle = isIdle;
            }
        });
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    public MultiVideoTimelineView(Context context) {
        this(context, null);
    }

    public MultiVideoTimelineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout preview has no adapter, so sizing stops here.
        if(isInEditMode()){
            return;
        }
        ((MultiVideoTimelineAdapter) getAdapter()).setPadding(w / 2);
    }

    @Override
    public void scrollTo(int x, int y) {
        // RecyclerView ignores scrollTo, so the absolute target becomes a relative scrollBy from
        // the computed offset; y is ignored.
        scrollBy(x - findScrollX(), 0);
    }

    private int findScrollX() {
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child != null && child.getTag() != null) {
                int position = (Integer) child.getTag();
                int w = child.getWidth();

                // Assumes every item has the same width and carries its adapter position as its
                // tag. Example: tag 3, width 200, padding 540, left 100 gives 600 + 540 - 100 =
                // 1040.
                return (w * position) + (((MultiVideoTimelineAdapter) getAdapter()).getPadding() - child.getLeft());
            }
        }
        // 0 when no child carries a tag, for example before the first layout.
        return 0;
    }

    public void updateProgress(long currentPosition) {
        scrollTo(((MultiVideoTimelineAdapter) getAdapter()).findScrollXByPosition(currentPosition), 0);
    }

    public void setVideoSeekListener(OnVideoSeekListener listener) {
        this.listener = listener;
    }
}
