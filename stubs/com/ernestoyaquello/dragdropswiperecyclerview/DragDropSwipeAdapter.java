// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview), a library that no registry
// serves here: a small working replacement of the members the video editor calls (long-press dragging in one direction).
package com.ernestoyaquello.dragdropswiperecyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** An adapter over a data set that the list reorders while an item is dragged. */
public abstract class DragDropSwipeAdapter<T, U extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<U> {
    private List<T> mDataSet = new ArrayList<>();

    public List<T> getDataSet() {
        return mDataSet;
    }

    public void setDataSet(List<T> dataSet) {
        mDataSet = new ArrayList<>(dataSet);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    void moveItem(int from, int to) {
        mDataSet.add(to, mDataSet.remove(from));
        notifyItemMoved(from, to);
    }
}
