// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview), a library that no registry
// serves here: a small working replacement of the members the video editor calls (long-press dragging in one direction).
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnListScrollListener;

/**
 * An ItemTouchHelper attached in the constructor moves items within a DragDropSwipeAdapter's data
 * set, reports each step and the final drop to the drag listener, and maps RecyclerView scroll
 * states and deltas onto the scroll listener.
 */
public class DragDropSwipeRecyclerView extends RecyclerView {
    public enum ListOrientation {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(ItemTouchHelper.UP | ItemTouchHelper.DOWN),
        HORIZONTAL_LIST_WITH_HORIZONTAL_DRAGGING(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT),
        GRID_LIST_WITH_HORIZONTAL_SWIPING(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
                | ItemTouchHelper.RIGHT);

        final int dragFlags;

        ListOrientation(int dragFlags) {
            this.dragFlags = dragFlags;
        }
    }

    private OnListScrollListener mScrollListener;
    private OnItemDragListener mDragListener;
    private ListOrientation mOrientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING;
    private boolean mLongPressToStartDragging;
    private int mDragStart = NO_POSITION;

    public DragDropSwipeRecyclerView(Context context) {
        this(context, null);
    }

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
                // Swipe flags are always 0, so no item can be swiped away and onSwiped is never
                // reached, unlike the library, which also supports swiping items off the list.
                return makeMovementFlags(mOrientation.dragFlags, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return mLongPressToStartDragging;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
                if (!(getAdapter() instanceof DragDropSwipeAdapter)) {
                    return false;
                }
                DragDropSwipeAdapter adapter = (DragDropSwipeAdapter) getAdapter();
                int from = source.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (mDragStart == NO_POSITION) {
                    mDragStart = from;
                }
                adapter.moveItem(from, to);
                if (mDragListener != null) {
                    mDragListener.onItemDragged(from, to, adapter.getDataSet().get(to));
                }
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                int end = viewHolder.getAdapterPosition();
                if (mDragStart != NO_POSITION && end != NO_POSITION && mDragListener != null
                        && getAdapter() instanceof DragDropSwipeAdapter) {
                    mDragListener.onItemDropped(mDragStart, end,
                            ((DragDropSwipeAdapter) getAdapter()).getDataSet().get(end));
                }
                mDragStart = NO_POSITION;
            }

            @Override
            public void onSwiped(ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mScrollListener != null) {
                    mScrollListener.onListScrollStateChanged(newState == SCROLL_STATE_IDLE
                            ? OnListScrollListener.ScrollState.IDLE
                            : newState == SCROLL_STATE_DRAGGING ? OnListScrollListener.ScrollState.SCROLLING
                            : OnListScrollListener.ScrollState.FLINGING);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollListener == null || (dx == 0 && dy == 0)) {
                    return;
                }
                if (dx != 0) {
                    mScrollListener.onListScrolled(dx > 0 ? OnListScrollListener.ScrollDirection.RIGHT
                            : OnListScrollListener.ScrollDirection.LEFT, Math.abs(dx));
                } else {
                    mScrollListener.onListScrolled(dy > 0 ? OnListScrollListener.ScrollDirection.DOWN
                            : OnListScrollListener.ScrollDirection.UP, Math.abs(dy));
                }
            }
        });
    }

    /** The adapter as set (the library's typed accessor). */
    public Adapter getAdapter_2() {
        return super.getAdapter();
    }

    public void setScrollListener(OnListScrollListener listener) {
        mScrollListener = listener;
    }

    public void setDragListener(OnItemDragListener listener) {
        mDragListener = listener;
    }

    public void setOrientation(ListOrientation orientation) {
        mOrientation = orientation;
    }

    public void setLongPressToStartDragging(boolean enabled) {
        mLongPressToStartDragging = enabled;
    }
}
