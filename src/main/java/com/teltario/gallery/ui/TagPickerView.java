/*
 * Inflates a tag filter bar into the given layout, hidden until shown. updateTagPickerView queries
 * tag types ordered by use count, creating the adapter on its first call and binding it to the
 * list and edit button, or handing the new cursor to the existing adapter later.
 * setTagPickerViewContent then asks the adapter for the current photo's tags and refills the list,
 * so it needs updateTagPickerView to have run first, as mAdapter starts null. hideTagPickerView
 * hides the bar and closes the adapter's cursor.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.TagTypeTable;

public class TagPickerView {

    private final LayoutInflater mInflater;

    // Layouts
    private RelativeLayout mGLLayout = null;
    private LinearLayout mFilterLinearLayout = null;
    private TagListLinearLayout mCustomListView = null;
    private HorizontalScrollView mHorizontalScrollView = null;
    private TextView mEditButton = null;

    // Parent activity.
    private EPhotoActivity mActivity;

    private TagPickerAdapter mAdapter;

    public TagPickerView(final EPhotoActivity activity,
                         RelativeLayout glLayout) {
        mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root this attaches the inflated bar to glLayout, which is why the
        // lookups below search mGLLayout.
        mInflater.inflate(R.layout.tag_picker_view, glLayout);
        mActivity = activity;
        mGLLayout = glLayout;

        mFilterLinearLayout = (LinearLayout) mGLLayout.findViewById(R.id.filter_bar);
        // List and scroll view start hidden too; showTagPickerView reveals all three together.
        mFilterLinearLayout.setVisibility(View.GONE);

        mCustomListView = (TagListLinearLayout) mFilterLinearLayout.findViewById(R.id.filter_mtp_select_items);
        mHorizontalScrollView = (HorizontalScrollView) mFilterLinearLayout.findViewById(R.id.filter_scroll_view);
        mCustomListView.setVisibility(View.GONE);
        mHorizontalScrollView.setVisibility(View.GONE);

        mEditButton = (TextView) mFilterLinearLayout.findViewById(R.id.filter_mtp_edit);

        // Registering any listener makes the bar clickable, so taps on it do not reach views
        // beneath.
        mFilterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes clicks on the bar itself.
            }
        });

    }

    public void setTagPickerViewContent(MediaItem currentPhotoItem){
        // Get all the tags connect to photo.
        mAdapter.queryTags(currentPhotoItem);
        // Requires the adapter created in updateTagPickerView.
        mCustomListView.populate(mAdapter);
    }

    public void updateTagPickerView() {
        if (mFilterLinearLayout != null) {
            // Most used tags come first.
            final String order = "used_count DESC";
            Cursor cursor = mActivity.getContentResolver().query(
                    TagTypeTable.CONTENT_URI,
                    TagTypeTable.PROJECTION, null, null, order);
            if (mAdapter != null) {
                // Later calls keep the same adapter and only replace its data.
                mAdapter.changeCursor(cursor);
            } else {
                // First call only: wires the adapter to the list container, the list and the edit
                // button's clicks.
                mAdapter = new TagPickerAdapter(mActivity, cursor, true);
                mAdapter.setContainer(mCustomListView);
                mCustomListView.setAdapter(mAdapter);
                mEditButton.setOnClickListener(mAdapter);
            }
        }
    }

    public void showTagPickerView() {
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mFilterLinearLayout.getLayoutParams();
        // Lifts the bar above the photo page buttons by their height.
        llp.bottomMargin = PhotoPage.getPhotoPageButtonHeight();
        mFilterLinearLayout.setLayoutParams(llp);
        mFilterLinearLayout.setVisibility(View.VISIBLE);
        if(mCustomListView != null) {
            mCustomListView.setVisibility(View.VISIBLE);
        }
        mHorizontalScrollView.setVisibility(View.VISIBLE);
    }

    public void hideTagPickerView() {
        if (mFilterLinearLayout != null) {
            mFilterLinearLayout.setVisibility(View.GONE);
            if(mCustomListView != null) {
                mCustomListView.setVisibility(View.GONE);
            }
            mHorizontalScrollView.setVisibility(View.GONE);
        }
        if (mAdapter != null) {
            // Detaches the cursor and closes it here; the next updateTagPickerView call queries a
            // fresh one.
            Cursor old = mAdapter.swapCursor(null);
            if (old != null) {
                old.close();
            }
        }
    }
}
