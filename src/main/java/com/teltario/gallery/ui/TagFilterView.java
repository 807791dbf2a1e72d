/*
 * Inflates the tag filter strip into a given RelativeLayout and manages the TagFilterAdapter
 * behind it. showTagFilterView builds a new adapter over a fresh album set cursor for the given
 * album, updateTagFilterView requeries on the IO pool and swaps the cursor on the UI thread, and
 * hideTagFilterView collapses the strip and closes the adapter's cursor. updateTagFilterView does
 * nothing until showTagFilterView has created an adapter.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.data.LocalMergeAlbum;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ThreadPool;

public class TagFilterView {
    /**
     * Height floor in pixels for 53dp, returned while the strip reports a smaller or unmeasured
     * height.
     */
    private static final int HEIGHT = EPhotoUtils.dpToPixel(53);
    private final LayoutInflater mInflater;
    private LinearLayout mFilterLinearLayout;
    private RelativeLayout mGLLayout = null;
    private EPhotoActivity mActivity;
    private TagListLinearLayout mCustomListView;
    private HorizontalScrollView mHorizontalScrollView;
    private TagFilterAdapter mAdapter;
    public TagFilterView(EPhotoActivity activity, RelativeLayout relativeLayout) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.asus_tag_filter_layout, relativeLayout);
        mActivity = activity;
        mGLLayout = relativeLayout;
        mFilterLinearLayout = (LinearLayout) mGLLayout.findViewById(R.id.tag_filter_list);
        mFilterLinearLayout.setVisibility(View.VISIBLE);
        mCustomListView = (TagListLinearLayout) mFilterLinearLayout.findViewById(R.id.listItems);
        mHorizontalScrollView = (HorizontalScrollView) mFilterLinearLayout.findViewById(R.id.horizontalScrollView);
        mCustomListView.setVisibility(View.VISIBLE);
        mHorizontalScrollView.setVisibility(View.VISIBLE);
    }
    
    public void updateTagFilterView() {
        if (mAdapter != null) {
            // The query runs on the IO pool, and the cursor is handed to the adapter on the UI
            // thread, because changeCursor updates the bound views.
            mActivity.getEPhotoApplication().getIOThreadPool().submit(new ThreadPool.Job<Void>() {

                @Override
                public Void run(ThreadPool.JobContext jc) {
                    final Cursor cursor = TagFilterAdapter.createAlbumSetCursor(mActivity.getContentResolver());
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.changeCursor(cursor);
                            // After the new cursor is in, the album's display tag is reset and the
                            // album is reloaded.
                            mAdapter.tagChangedOnSdcardMount();
                        }
                    });
                    return null;
                }
                
            });
        }
    }

    public void showTagFilterView(LocalMergeAlbum album, TagFilterAdapter.OnTagSwitchedListener listener) {
        if (mFilterLinearLayout != null) {
            if (mAdapter != null) {
                // changeCursor(null) closes the previous adapter's cursor before that adapter is
                // replaced.
                mAdapter.changeCursor(null);
            }
            // Unlike updateTagFilterView, this query runs on the calling thread.
            Cursor cursor = TagFilterAdapter.createAlbumSetCursor(mActivity.getContentResolver());
            mAdapter = new TagFilterAdapter(mActivity, cursor, true, album, listener);
            mAdapter.setContainer(mCustomListView);
            mCustomListView.setAdapter(mAdapter);
            mFilterLinearLayout.setVisibility(View.VISIBLE);
            if (mCustomListView != null) {
                mCustomListView.setVisibility(View.VISIBLE);
            }
            mHorizontalScrollView.setVisibility(View.VISIBLE);
        }
    }

    public void hideTagFilterView() {
        if (mFilterLinearLayout != null) {
            mFilterLinearLayout.setVisibility(View.GONE);
            if (mCustomListView != null) {
                mCustomListView.setVisibility(View.GONE);
            }
            mHorizontalScrollView.setVisibility(View.GONE);
        }
        if (mAdapter != null) {
            // swapCursor hands back the old cursor without closing it, so it is closed here; the
            // adapter itself is kept, so a later update can still refill it.
            Cursor cursor = mAdapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getTagFilterViewHeight() {
        // Returns the measured strip height, or the 53dp floor when that is smaller.
        return Math.max(mFilterLinearLayout.getHeight(), HEIGHT);
    
    }
}
