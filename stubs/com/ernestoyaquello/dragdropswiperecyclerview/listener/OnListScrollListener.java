// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview), a library that no registry
// serves here: a small working replacement of the members the video editor calls (long-press dragging in one direction).
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

public interface OnListScrollListener {
    enum ScrollDirection { UP, DOWN, LEFT, RIGHT }

    enum ScrollState { IDLE, SCROLLING, FLINGING }

    void onListScrolled(ScrollDirection scrollDirection, int distance);

    void onListScrollStateChanged(ScrollState scrollState);
}
