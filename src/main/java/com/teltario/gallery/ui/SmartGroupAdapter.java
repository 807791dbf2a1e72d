/*
 * Binds cursor rows of smart groups to list item views and forwards clicks and long clicks with
 * the row's position. Column 1 holds the group's label list, parsed by SmartGroupProviderHelper;
 * the first label names a people album whose cover SmartGroupAlbumAdapter.decodeFace cuts to a
 * face, with a default contact icon when there is no label, album or readable face. The select-all
 * and enabled flags are applied at bind time, so a change shows only once views are bound again.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.provider.SmartGroupProviderHelper;

import java.util.ArrayList;

/**
 * The smart groups (rows of SUCH_SMART_TABLE_GROUP: _id, label_list, group_name) in
 * SmartGroupScrollView's strip: the face of the group's first person over the group's name. A tap
 * or a long tap on a group goes to the SmartGroupAdapterInterface with the group's position.
 */
public class SmartGroupAdapter extends CursorAdapter {

    /**
     * Receives the cursor position of the tapped group; neither call comes while the adapter is
     * disabled.
     */
    public interface SmartGroupAdapterInterface {
        void onGroupClicked(int position);
        void onGroupLongClicked(int position);
    }

    private final AbstractEPhotoActivity mActivity;
    private final SmartGroupAdapterInterface mListener;
    /**
     * Parent used for inflation when getView gets none.
     */
    private ViewGroup mContainer;
    /**
     * Both flags are read in bindView, so a change needs a rebind, such as notifyDataSetChanged,
     * to show.
     */
    private boolean mIsSelectAll;
    private boolean mEnable = true;

    public SmartGroupAdapter(AbstractEPhotoActivity activity, Cursor cursor, boolean autoRequery,
            SmartGroupAdapterInterface listener) {
        super(activity, cursor, autoRequery);
        mActivity = activity;
        mListener = listener;
    }

    /** The layout the group views are made for. */
    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    /** While set, the groups are drawn selected (select all). */
    public void setmIsSelectAll(boolean isSelectAll) {
        mIsSelectAll = isSelectAll;
    }

    /** A disabled adapter's groups are dimmed and take no taps. */
    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null parent is replaced by mContainer so the item's layout parameters can be resolved
        // when it is inflated.
        return super.getView(position, convertView, parent != null ? parent : mContainer);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Not attached to the parent; the adapter's caller adds the view.
        return LayoutInflater.from(context).inflate(R.layout.smart_group_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Taken now, as a final, for the listeners below; it is the cursor's row at bind time.
        final int position = cursor.getPosition();
        TextView name = (TextView) view.findViewById(R.id.smart_group_name);
        ImageView face = (ImageView) view.findViewById(R.id.smart_group_face);
        // Column 2 is the group name, column 1 the label list.
        name.setText(cursor.getString(2));
        ArrayList<Integer> labels = SmartGroupProviderHelper.getGroupListArray(cursor.getString(1));
        Bitmap bitmap = null;
        if (!labels.isEmpty()) {
            // Only the first label's album supplies the face.
            MediaSet album = mActivity.getDataManager().getMediaSet("/smart/album/" + labels.get(0));
            if (album != null) bitmap = SmartGroupAlbumAdapter.decodeFace(album.getCoverMediaItem());
        }
        if (bitmap != null) {
            face.setImageBitmap(bitmap);
        } else {
            face.setImageResource(R.drawable.ic_default_contact_small);
        }
        view.setActivated(mIsSelectAll);
        view.setEnabled(mEnable);
        // Disabled items are drawn at 40% opacity.
        view.setAlpha(mEnable ? 1f : 0.4f);
        // New listeners on each bind replace those of a recycled view, so the position is the
        // current row's; each checks mEnable at tap time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnable) mListener.onGroupClicked(position);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mEnable) mListener.onGroupLongClicked(position);
                // Returning mEnable leaves a long press on a disabled view unconsumed.
                return mEnable;
            }
        });
    }
}
