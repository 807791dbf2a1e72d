/*
 * Shows toolbar icons, one per ToolbarItem, and reports taps by position to a ToolbarListener.
 * When built as selectable it also highlights the last tapped or set position. Otherwise the
 * position is still tracked but never shown.
 */
package com.teltario.videoeditor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

class ToolbarAdapter extends RecyclerView.Adapter<ToolbarAdapter.ToolbarViewHolder> {
    private int mSelected;
    private ToolbarItem[] mItemList;
    private final ToolbarListener mListener;

    private final boolean mSelectable;

    public ToolbarAdapter(ToolbarItem[] itemList, ToolbarListener listener, boolean selectable) {
        mItemList = itemList;
        mListener = listener;
        mSelectable = selectable;
    }

    @Override
    public ToolbarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ToolbarViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ToolbarViewHolder holder, int position) {
        holder.icon.setImageResource(mItemList[position].getDrawableId());
        holder.icon.setEnabled(mItemList[position].isEnable());
        // Disabling the item view as well as the icon keeps a disabled item from reporting taps,
        // because Android does not fire click listeners on disabled views.
        holder.itemView.setEnabled(mItemList[position].isEnable());
        if (mSelectable) {
            // mSelected starts at 0, so the first item is highlighted before any tap or
            // setSelected call.
            holder.itemView.setSelected(position == mSelected);
        }
        // The tag carries the bound position to the click handler, which stores it, notifies the
        // listener and rebinds all rows to move the highlight.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(view -> {
            mSelected = (int) view.getTag();
            mListener.onItemClick(mSelected);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.length;
    }

    public void setSelected(int selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    static class ToolbarItem {
        private final int mDrawableId;
        private boolean mIsEnable = true;

        ToolbarItem(int drawableId) {
            mDrawableId = drawableId;
        }

        /**
         * Returns the drawable resource id, the same value as getDrawableId.
         */
        public int getId() {
            return mDrawableId;
        }

        public int getDrawableId() {
            return mDrawableId;
        }

        public boolean isEnable() {
            return mIsEnable;
        }

        public void setEnable(boolean enable) {
            mIsEnable = enable;
        }

    }

    interface ToolbarListener {
        void onItemClick(int index);
    }

    class ToolbarViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;

        public ToolbarViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
        }
    }
}
