package com.teltario.gallery.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The drawer's list of shared albums (the Omlet chats): rows bound from their maps as
 * SimpleAdapter binds them, with a list that is replaced whenever the chats are read again.
 */
public class SimpleShareDrawerAdapter extends SimpleAdapter {
    private final List<Map<String, ?>> mItems;
    private int mSelected = -1;

    public SimpleShareDrawerAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        this(context, new ArrayList<Map<String, ?>>(data), resource, from, to);
    }

    private SimpleShareDrawerAdapter(Context context, ArrayList<Map<String, ?>> items,
            int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setActivated(position == mSelected);
        return row;
    }

    /** Marks the row of the chat that is shown; -1 marks none. */
    public void setItemSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    /** Shows the rows of data from now on. */
    public void dataHasUpdated(List<? extends Map<String, ?>> data) {
        mItems.clear();
        mItems.addAll(data);
        notifyDataSetChanged();
    }
}
