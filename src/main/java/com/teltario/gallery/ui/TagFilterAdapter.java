/*
 * Drives the horizontal tag filter strip: rows come from the album set cursor, and tapping one
 * sets the merged album's display tag, reloads it and highlights the row. bindView stores each
 * row's raw name and type string as view tags keyed by R.id.textView and R.id.icon, and onClick
 * reads them back from the tapped item. getView records each row's position under
 * R.id.tag_filter_list, and setSelected uses it with mSelectedPosition and the container from
 * setContainer to move the highlight. The static helpers build the grouped tag cursor, a tagged
 * item cursor for one filter, and the key of the most used tag.
 */
package com.teltario.gallery.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.LocalMergeAlbum;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.DngUtil;

public class TagFilterAdapter extends CursorAdapter implements View.OnClickListener{
    private View mContainer;
    private Context mContext;
    private LayoutInflater mInflater;
    private LocalMergeAlbum mAlbum;
    private OnTagSwitchedListener mTagSwitchedListener;
    /**
     * Position of the highlighted row; setSelected resets the row at the old position unless this
     * is -1.
     */
    private int mSelectedPosition = 0;
    public TagFilterAdapter(Context context, Cursor cursor, boolean autoRequery, 
            LocalMergeAlbum album, OnTagSwitchedListener listener) {
        super(context, cursor, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mAlbum = album;
        mTagSwitchedListener = listener;
        // The locale helper is set up here because bindView translates non-custom names through
        // it.
        TagTypeTable.LocaleHelper.init(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.asus_tag_list_view, parent, false);
        ViewHolder holder = new ViewHolder();
        View item = view.findViewById(R.id.item);
        // Only the item view gets the click listener, so the tags onClick reads must be on item,
        // which bindView sets.
        item.setOnClickListener(this);
        holder.icon = (ImageView)view.findViewById(R.id.icon); 
        holder.textView = (TextView)view.findViewById(R.id.textView);
        holder.item = item;
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String typeString = null;
        try {
            int categoryIndex = cursor.getColumnIndex("name");
            String tag = cursor.getString(categoryIndex);
            int typeIndex = cursor.getColumnIndex("type");
            typeString = cursor.getString(typeIndex);
            TagTypeTable.Type type = TagTypeTable.Type.fromString(typeString);
            if (type != null) {
                // View ids double as tag keys: R.id.textView holds the raw tag name and R.id.icon
                // holds the type string.
                holder.textView.setTag(R.id.textView, tag);
                holder.textView.setTag(R.id.icon, type.toString());
                holder.icon.setTag(R.id.textView, tag);
                holder.icon.setTag(R.id.icon, type.toString());
                holder.item.setTag(R.id.textView, tag);
                holder.item.setTag(R.id.icon, type.toString());
                // The stored tags keep the untranslated name, so the album filter works on stored
                // values while the label shows the translated one.
                if (!type.equals(TagTypeTable.Type.CUSTOM)) {
                    tag = TagTypeTable.LocaleHelper.translateToDefault(tag, type);
                }
                holder.textView.setText(tag);;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static class ViewHolder {
        ImageView icon;
        TextView textView;
        View item;
    }
    
    public static interface OnTagSwitchedListener {
        void onTagSwitched();
    }
    
    @Override
    public void onClick(View v) {
        // The listener is told before the album changes, so it runs before the reload.
        if (mTagSwitchedListener != null){
            mTagSwitchedListener.onTagSwitched();
        }
        mAlbum.setCategoryAlbumDisplayTag((String)v.getTag(R.id.textView),
                (String)v.getTag(R.id.icon));
        mAlbum.tagChangeReload();
        setSelected(v);
    }
    
    public void tagChangedOnSdcardMount() {
        if (mAlbum != null) {
            // Puts the album back on a fixed display tag and reloads it; without an album, nothing
            // happens.
            mAlbum.setCategoryAlbumDisplayTag("most", "cmd");
            mAlbum.tagChangeReload();
        }
    }
    
    public static Cursor createAlbumSetCursor(ContentResolver contentResolver) {
        String[] PROJECTION = {
            "_id", "name", "type", "created_at", 
            "last_used_date", "used_count", "sum(used_count) as sumof_usedcount"};
        // Custom tags are grouped by _id so each stays its own entry, while other types are
        // grouped by name, so two non-custom rows both named X merge into one with their
        // used_count summed.
        String uniqueStringExpression = "case when type='" 
                + TagTypeTable.Type.CUSTOM.toString() + "' then _id else name end";
        // The selection is placed after WHERE, so the always-true 1 lets GROUP BY and HAVING be
        // appended; groups with a summed count of 0 are dropped, and the rest are ordered most
        // used first.
        String groupWhere = "1 group by " + uniqueStringExpression + " having sumof_usedcount > 0";
        String orderby = "sumof_usedcount desc";
        return contentResolver.query(TagTypeTable.CONTENT_URI, PROJECTION, groupWhere, null, orderby);
    }
    
    public static Cursor createAlbumCursor(Context context, TagTypeTable.UniqueKey filter, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        String filterString = null;
        String[] filterValue = null;
        if (filter != null) {
            // A custom key matches rows whose type equals CUSTOM, and any other key matches rows
            // of every non-custom type with that name, since the compared value is always CUSTOM.
            boolean equal = filter.second.equals(TagTypeTable.Type.CUSTOM);
            filterString = "_tag_name=? and _tag_type"
                    + (equal ? "=" : "!=") + "?";
            filterValue = new String[] {filter.first, TagTypeTable.Type.CUSTOM.toString()};
        }
        // The where clause goes through DngUtil.getWhereClause even when no filter was given and
        // filterString is still null.
        filterString = DngUtil.getWhereClause(context, filterString);
        Cursor result = TaggedItemProviderHelper.queryWithRestrictedPath(
                contentResolver, TaggedItemTable.PROJECTION, filterString, filterValue, null, orderBy);
        return result;
    }
    
    /**
     * Takes the first row of the album set cursor, which is the tag with the highest summed count;
     * returns null when there are no rows or the type is unknown, and the finally closes the
     * cursor on every path.
     */
    public static TagTypeTable.UniqueKey createMostUsedCountTagKey(ContentResolver contentResolver) {
        Cursor tmpCursor = null;
        try {
            tmpCursor = createAlbumSetCursor(contentResolver);
            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                int index = tmpCursor.getColumnIndex("name");
                String displayTagString = tmpCursor.getString(index);
                index = tmpCursor.getColumnIndex("type");
                TagTypeTable.Type type = TagTypeTable.Type.fromString(tmpCursor.getString(index));
                if (type != null) {
                    return new TagTypeTable.UniqueKey(displayTagString, type);
                }
            }
        } finally {
            Utils.closeSilently(tmpCursor);
        }
        return null;
    }
    
    public void setSelected(View view) {
        int oldPosition = mSelectedPosition;
        // The view must have passed through getView so its position tag is set; unboxing a missing
        // tag would throw.
        mSelectedPosition = (Integer) view.getTag(R.id.tag_filter_list);
        // The old row is reset before the new one is styled, so selecting the same row again
        // resets it and then restyles it.
        if (oldPosition != -1) {
            resetView(oldPosition);
        }
        view.setBackgroundResource(R.drawable.shape_tag_item_selected_background);
        TextView view2 = (TextView) view.findViewById(R.id.textView);
        view2.setTextColor(mContext.getResources().getColor(
                R.color.tag_filter_text_seletcted_color));
    }
    
    private void resetView(int position) {
        View oldView = null;
        // The old highlight is cleared only when the container is a TagListLinearLayout; this
        // relies on its child index matching the adapter position.
        if (mContainer instanceof TagListLinearLayout) {
            oldView = ((TagListLinearLayout) mContainer)
                    .getChildAt(position);
        }
        if (oldView != null) {
            TextView textView = ((TextView) oldView.findViewById(R.id.textView));
            textView.setTextColor(AsusThemeUtility.getColorAttrInStyleHierarchy(
                    mContext, android.R.attr.colorAccent));
            oldView.setBackgroundResource(R.drawable.shape_tag_item_background);
        }
    }
    
    public void setContainer(View view) {
        mContainer = view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each built row records its position, and row 0 is highlighted every time it is built,
        // which moves the selection back to the first tag.
        View view = super.getView(position, convertView, parent);
        view.setTag(R.id.tag_filter_list, position);
        if (position == 0) {
            setSelected(view);
        }
        return view;
    }
}
