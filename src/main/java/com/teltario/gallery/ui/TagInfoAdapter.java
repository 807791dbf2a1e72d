/*
 * Shows one text row per tag in a cursor of tagged items, reading the _tag_name and _tag_type
 * columns. Names of non-custom types are translated for display through TagTypeTable.LocaleHelper,
 * and custom names are shown as stored.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.TagTypeTable;

public class TagInfoAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    
    public TagInfoAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        mInflater = LayoutInflater.from(context);
        // The locale helper is set up here because bindView translates through it.
        TagTypeTable.LocaleHelper.init(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.tag_info_view, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.tagName = (TextView) view.findViewById(R.id.tag_name);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String typeString = null;
        try {
            // Columns are looked up by name; a missing or unreadable column ends up in the catch
            // below, and the row keeps its previous text.
            int nameIndex = cursor.getColumnIndex("_tag_name");
            String name = cursor.getString(nameIndex);
            int typeIndex = cursor.getColumnIndex("_tag_type");
            typeString = cursor.getString(typeIndex);
            TagTypeTable.Type type = TagTypeTable.Type.fromString(typeString);
            // An unrecognised type gives null, and the text is left untouched, so a recycled view
            // can still show an earlier tag.
            if (type != null) {
                if (!type.equals(TagTypeTable.Type.CUSTOM)) {
                    name = TagTypeTable.LocaleHelper.translateToDefault(name, type);
                }
                holder.tagName.setText(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static class ViewHolder {
        TextView tagName;
    }
    
    public void queryTaggedTags(MediaItem item){

    }
    
    public void setContainer(View view) {
        
    }
}
