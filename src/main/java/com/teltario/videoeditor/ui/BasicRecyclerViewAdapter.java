/*
 * Generic single-choice list adapter. Each row is inflated from one layout and shows the item's
 * title and drawable. It keeps one selected position, initially 0, and highlights that row. A tap
 * moves the selection, tells the listener and redraws every row. setSelected lets code outside the
 * adapter move the selection.
 */
package com.teltario.videoeditor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

import java.util.List;
import java.util.Locale;

/**
 * Extends the raw RecyclerView.Adapter, so each holder has to be cast back to BasicViewHolder when
 * it is bound.
 */
public abstract class BasicRecyclerViewAdapter<T extends BasicRecyclerViewAdapter.BasicUiItem>
        extends RecyclerView.Adapter {
    private final int mLayoutId;
    private final List<T> mItems;
    private final OnItemSelectedListener<T> mListener;
    /**
     * Starts at 0, so the first row is highlighted before any choice is made.
     */
    private int mSelected = 0;

    public BasicRecyclerViewAdapter(int layoutId, List<T> items, OnItemSelectedListener<T> listener) {
        mLayoutId = layoutId;
        mItems = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new BasicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BasicViewHolder basicViewHolder = (BasicViewHolder)holder;
        basicViewHolder.title.setText(mItems.get(position)
                .getTitle(basicViewHolder.icon.getContext()));
        basicViewHolder.icon.setImageDrawable(mItems.get(position)
                .getDrawable(basicViewHolder.icon.getContext()));
        basicViewHolder.itemView.setSelected(position == mSelected);
        // The tag holds the position this row was bound to. The click handler reads it back
        // instead of capturing the loop variable.
        basicViewHolder.itemView.setTag(position);
        basicViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelected = (int)v.getTag();
                mListener.onItemSelected(mItems.get(mSelected));
                // Redraws all rows so that the old row loses its highlight and the new one gets
                // it.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    void setSelected(T item) {
        for (int i = 0; i < mItems.size(); i++) {
            // Compares by identity (==), not equals. If no item matches, the previous selection
            // stays, but the rows are still redrawn.
            if (mItems.get(i) == item) {
                mSelected = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    class BasicViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView icon;

        BasicViewHolder(View itemView) {
            super(itemView);
            // Every layout given to this adapter must contain views with the ids title and icon.
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    public interface BasicUiItem {
        String getTitle(Context context);

        String getTitle(Context context, Locale locale);

        Drawable getDrawable(Context context);

        boolean isNone();
    }

    interface OnItemSelectedListener<T extends BasicUiItem> {
        void onItemSelected(T item);
    }
}
