/*
 * Inflates a face-group strip into a given RelativeLayout and fills it with the faces of a
 * SmartGroupAlbum that still exist in the smart label provider. The constructor finds the views
 * and wires the edit button, showSmartGroupAlbumScrollView builds a fresh adapter for each album
 * shown, and hideSmartGroupAlbumScrollView collapses the strip. The edit handler reads mAlbum, so
 * showSmartGroupAlbumScrollView has to run before the button can usefully be clicked.
 * getSmartGroupAlbumLayoutHeight lets callers reserve space for the strip even before it has been
 * measured.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.data.SmartGroupAlbum;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;
import java.util.Map;

public class SmartGroupAlbumScrollView {
    private static final String TAG = SmartGroupAlbumScrollView.class.getSimpleName();
    /**
     * Height floor in pixels for 55dp, so callers get a usable height while the layout still
     * reports 0 before its first measure.
     */
    private static final int SMART_HEIGHT = EPhotoUtils.dpToPixel(55);
    private final LayoutInflater mInflater;
    private LinearLayout mSmartGroupAlbumLinearLayout;
    private RelativeLayout mGLLayout = null;
    private EPhotoActivity mActivity;
    private SmartGroupAlbumListLinearLayout mSmartGroupAlbumListItems;
    private HorizontalScrollView mHorizontalScrollView;
    private ImageButton mEditButton;
    private SmartGroupAlbum mAlbum;
    private SmartGroupAlbumAdapter mAdapter;
    public SmartGroupAlbumScrollView(EPhotoActivity activity, RelativeLayout relativeLayout) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing relativeLayout as root attaches the inflated views to it, which is why the
        // lookups below can search mGLLayout for the strip's ids.
        mInflater.inflate(R.layout.smart_group_album_scroll_view, relativeLayout);
        mGLLayout = relativeLayout;
        mActivity = activity;
        mSmartGroupAlbumLinearLayout = (LinearLayout) mGLLayout.findViewById(R.id.smart_group_album_list);
        mSmartGroupAlbumLinearLayout.setVisibility(View.VISIBLE);
        mHorizontalScrollView = (HorizontalScrollView) mSmartGroupAlbumLinearLayout.findViewById(R.id.smart_group_album_horizontal_scrollview);
        mHorizontalScrollView.setVisibility(View.VISIBLE);
        mSmartGroupAlbumListItems = (SmartGroupAlbumListLinearLayout) mSmartGroupAlbumLinearLayout.findViewById(R.id.smart_group_album_listItems);
        mSmartGroupAlbumListItems.setVisibility(View.VISIBLE);
        mEditButton = (ImageButton) mSmartGroupAlbumLinearLayout.findViewById(R.id.edit_group_btn);
        mEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.edit_group_btn) {
                    // The GL root's render lock is held while the bundle is built and the new
                    // state started, and the finally releases it even if any step throws.
                    mActivity.getGLRoot().lockRenderThread();
                    try {
                        Bundle data = new Bundle();
                        data.putString("media-path", "/smart/album/");
                        data.putInt("edit_group", mAlbum.getGroupId());
                        data.putInt("selected-cluster", 8192);
                        data.putString("set-title", mAlbum.getName());
                        data.putIntegerArrayList("edit_group_member", mAlbum.getPresnetFaceIdsArray());
                        mActivity.getStateManager().startState(AlbumSetPage.class, data);
                    } finally {
                        mActivity.getGLRoot().unlockRenderThread();
                    }
                }
            }
        });
    }

    public void showSmartGroupAlbumScrollView(SmartGroupAlbum album) {
        mAlbum = album;
        if (mSmartGroupAlbumLinearLayout != null) {
            // A null id array ends the call before any adapter is built, so whatever strip was
            // shown before stays on screen.
            Integer[] faceids = mAlbum.getFaceIds();
            if (faceids == null) {
                Log.d(TAG,"this Group may be just deleted");
                return;
            }
            // check whether faceid has been delete from smartlabel table, and only show presented faceids
            Map<Integer, Integer> dataMap = SmartLabelProviderHelper.query(mActivity.getContentResolver());
            ArrayList<Integer> availableFaceids = new ArrayList<Integer>();
            for (int faceid : faceids) {
                Integer value = dataMap.get(faceid);
                if (value != null && value == faceid) {
                    availableFaceids.add(faceid);
                }
            }
            // Each call builds a new adapter over the filtered ids; if nothing survived, it gets a
            // zero-length array and the strip shows no faces.
            mAdapter = new SmartGroupAlbumAdapter(mActivity, R.layout.smart_group_album_list_items, availableFaceids.toArray(new Integer[availableFaceids.size()]));
            mAdapter.setContainer(mSmartGroupAlbumListItems);
            mSmartGroupAlbumListItems.setAdapter(mAdapter);
            mSmartGroupAlbumLinearLayout.setVisibility(View.VISIBLE);
            mHorizontalScrollView.setVisibility(View.VISIBLE);
            mSmartGroupAlbumListItems.setVisibility(View.VISIBLE);
        }
    }

    public void hideSmartGroupAlbumScrollView() {
        if (mSmartGroupAlbumLinearLayout != null) {
            mSmartGroupAlbumLinearLayout.setVisibility(View.GONE);
            if (mSmartGroupAlbumListItems != null) {
                mSmartGroupAlbumListItems.setVisibility(View.GONE);
            }
            mHorizontalScrollView.setVisibility(View.GONE);
        }
    }

    public int getSmartGroupAlbumLayoutHeight() {
        // Returns the measured height, or the 55dp floor when the measured height is smaller, e.g.
        // 0 before layout gives SMART_HEIGHT.
        return Math.max(mSmartGroupAlbumLinearLayout.getHeight(), SMART_HEIGHT);
    }
}
