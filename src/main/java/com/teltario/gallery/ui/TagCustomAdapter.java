/*
 * Binds custom tag rows, each with a name and a delete icon, and routes taps back to an owner
 * through AdapterInterface. bindView stores the tag's key and data path on the delete icon, and
 * onClick reads that holder back to ask for confirmation before calling deleteItem. A tap on any
 * other view only asks the owner to clear focus.
 */
package com.teltario.gallery.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.TagTypeTable;

public class TagCustomAdapter extends AbstractTagAdapter {
  
    /**
     * Callback the owner implements; this adapter ignores the int that deleteItem returns.
     */
    public interface AdapterInterface {
        public void clearFocus();
        
        public int deleteItem(TagTypeTable.UniqueKey key, String data);
    }
    
    private AdapterInterface mListener;
    
    public TagCustomAdapter(Context context, Cursor c, boolean autoRequery, AdapterInterface listener) {
        super(context, c, autoRequery, TagTypeTable.Type.CUSTOM);
        mListener = listener;
    }

    public void queryTags(MediaItem item) {
        
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.tag_custom_items, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.deleteButton = (ImageView) view.findViewById(R.id.delete_image);
        holder.tagName = (TextView) view.findViewById(R.id.tag_name);
        holder.tagItem = view.findViewById(R.id.tag_custom_item);
        // The adapter's own onClick serves every row's delete icon and tells rows apart by the
        // holder on the tapped view.
        holder.deleteButton.setOnClickListener(this);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        try {
            // Columns are looked up by name; if one is absent or unreadable, the catch below
            // prints the trace and the row keeps whatever a recycled view last showed.
            int groupkeyIndex = cursor.getColumnIndex("_data");
            String imagePath = cursor.getString(groupkeyIndex);
            int nameIndex = cursor.getColumnIndex("_tag_name");
            String name = cursor.getString(nameIndex);
            int typeIndex = cursor.getColumnIndex("_tag_type");
            String typeString = cursor.getString(typeIndex);
            TagTypeTable.Type type = TagTypeTable.Type.fromString(typeString);
            // An unrecognised type string gives null, and the row is then left unbound, with no
            // delete holder and no new text.
            if (type != null) {
                TagInfoHolder tagkeyHolder = new TagInfoHolder();
                tagkeyHolder.data = imagePath;
                tagkeyHolder.tagKey = new TagTypeTable.UniqueKey(name, type);
                holder.deleteButton.setTag(tagkeyHolder);
                // Only the display text is translated; the key stored on the button keeps the raw
                // name, so deletion matches the stored row.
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
        ImageView deleteButton;
        TextView tagName; 
        View tagItem;
    }
    
    /**
     * Pairs the tag key with its data path so one view tag carries everything deleteItem needs.
     */
    static class TagInfoHolder {
        String data;
        TagTypeTable.UniqueKey tagKey;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.delete_image) {
            mListener.clearFocus();
        } else if (mListener != null){
            // Declared final so the dialog's positive listener can capture it.
            final TagInfoHolder clickedInfo = (TagInfoHolder) v.getTag();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(mContext.getString(R.string.tag_delete_title));
            // The message string is formatted with the category name and then parsed as HTML so
            // its markup renders in the dialog.
            dialogBuilder.setMessage(Html.fromHtml(mContext.getString(
                    R.string.tag_delete_content_v2, mContext.getString(R.string.albums_name_category))));
            dialogBuilder.setPositiveButton(
                    mContext.getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The key and path come from the tag bindView put on this button,
                            // read when the button was clicked.
                            TagInfoHolder tagInfo = clickedInfo;
                            // The dialog closes after the delete request whatever deleteItem
                            // returns.
                            mListener.deleteItem(tagInfo.tagKey, tagInfo.data);
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.setNegativeButton(
                    mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                               dialog.dismiss();
                        }
                    });
            dialogBuilder.show();
        }
    }
}
