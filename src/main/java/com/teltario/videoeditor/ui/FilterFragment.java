/*
 * Shows the supported filters in a list. Tapping one calls applyVideoFilter with true as its
 * second argument, and the first clip's current filter starts out highlighted.
 */
package com.teltario.videoeditor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;

import java.util.List;

public class FilterFragment extends BasicEditorFragment {
    private RecyclerView mFilterList;

    @Override
    protected void addChildControl(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_filter, container, true);

        mFilterList = v.findViewById(R.id.filter_list);

        BasicRecyclerViewAdapter adapter = new FilterAdapter(mVideoContext.getSupportFilters(),
                item -> mVideoContext.applyVideoFilter(item, true));
        mFilterList.setAdapter(adapter);
        // Reads clip 0 to choose the initial highlight, so the video list must not be empty here;
        // an empty list throws IndexOutOfBoundsException.
        VideoItem videoItem = mVideoContext.getVideos().get(0);
        adapter.setSelected(videoItem.getFilter());
    }

    private class FilterAdapter extends BasicRecyclerViewAdapter<VideoContext.Filter> {
        public FilterAdapter(List<VideoContext.Filter> items, OnItemSelectedListener<VideoContext.Filter> listener) {
            super(R.layout.basic_thumbnail_list_item_layout, items, listener);
        }
    }
}
