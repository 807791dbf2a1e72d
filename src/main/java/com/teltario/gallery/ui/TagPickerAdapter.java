/*
 * Backs a tag picker list for tags of the DEFAULT type. queryTags loads the names of the tags
 * already attached to the given photo's file into mSelectedList. newView and bindView build and
 * fill each row from a tag cursor, storing the tag name and type as view tags. getView then marks
 * a row selected when its name is in that list. The static helpers build the cursors and lists
 * that callers feed in: one cursor for a file's attached tags, and a fixed four-row suggestion
 * cursor that borrows its column layout from the tag type provider.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;

import java.util.ArrayList;
import java.util.List;

public class TagPickerAdapter extends AbstractTagAdapter {

    static class ViewHolder {
        TextView textView;
        ImageView icon;
        View item;
    }

    /**
     * Names of DEFAULT tags attached to the current photo. queryTags replaces the list and getView
     * reads it, so every row shows as unselected until queryTags has run.
     */
    private List<String> mSelectedList = new ArrayList<>();

    public TagPickerAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery, TagTypeTable.Type.DEFAULT);
    }

    /**
     * Replaces the selection for a new photo. The cursor is closed in the finally block even when
     * reading it throws, and in that case the previous list stays in place.
     */
    public void queryTags(MediaItem currentPhoto) {
        mCurrentPhoto = currentPhoto;

        final String filePath = currentPhoto.getFilePath();
        Cursor selectedCursor = null;
        try {
            selectedCursor = createSelectedCursor(mContext, filePath);
            mSelectedList = createSelectedList(selectedCursor);
        } finally {
            Utils.closeSilently(selectedCursor);
        }
    }

    public static Cursor createSelectedCursor(Context context, String filePath) {
        return TaggedItemProviderHelper.query(context.getContentResolver(), TaggedItemProviderHelper.sqlOrderClause(), filePath, TagTypeTable.Type.DEFAULT);
    }

    public static List<String> createSelectedList(Cursor cursor) {
        final List<String> selectedList = new ArrayList<>();
        // moveToFirst returns false on an empty cursor, so a null or empty result gives an empty
        // list. A missing _tag_name column makes getColumnIndex return -1 and the read throw;
        // nothing here catches that, so it reaches the caller.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final String tagName = cursor.getString(cursor.getColumnIndex("_tag_name"));
                selectedList.add(tagName);
            } while (cursor.moveToNext());
        }
        return selectedList;
    }

    public static Cursor createSuggestionCursor(Context context) {
        Cursor suggestionCursor = null;
        MatrixCursor matrixCursor;
        try {
            // Only the column names of this result are used and its rows are never read. It is
            // closed in the finally block after the names are copied into the MatrixCursor.
            suggestionCursor = context.getContentResolver().query(TagTypeTable.CONTENT_URI, null, "0", null, null);
            if (suggestionCursor == null) {
                return null;
            }

            matrixCursor = new MatrixCursor(suggestionCursor.getColumnNames());
            // Values follow the provider's column order, and each row must supply exactly as many
            // values as there are columns, six here, or addRow throws. The tag name is second and
            // the DEFAULT type third; the other columns hold -1.
            matrixCursor.addRow(new Object[]{-1, "Travel", TagTypeTable.Type.DEFAULT.toString(), -1, -1, -1});
            matrixCursor.addRow(new Object[]{-1, "Pets", TagTypeTable.Type.DEFAULT.toString(), -1, -1, -1});
            matrixCursor.addRow(new Object[]{-1, "Information", TagTypeTable.Type.DEFAULT.toString(), -1, -1, -1});
            matrixCursor.addRow(new Object[]{-1, "Food", TagTypeTable.Type.DEFAULT.toString(), -1, -1, -1});
        } finally {
            Utils.closeSilently(suggestionCursor);
        }
        return matrixCursor;
    }

    public static List<TagTypeTable.UniqueKey> createSuggestionList(Context context, Cursor cursor) {
        final List<TagTypeTable.UniqueKey> suggestionList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // A row that fails to read is logged and skipped, so one bad row does not stop the
                // rest of the loop.
                try {
                    String tagName = cursor.getString(cursor.getColumnIndex("name"));
                    suggestionList.add(new TagTypeTable.UniqueKey(tagName, TagTypeTable.Type.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        return suggestionList;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = mInflater.inflate(R.layout.asus_tag_picker_view, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = convertView.findViewById(R.id.icon);
        holder.textView = convertView.findViewById(R.id.textView);
        holder.item = convertView.findViewById(R.id.item);
        holder.item.setOnClickListener(this);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // When the type string does not parse to a known type, nothing is set, so a recycled row
        // keeps the text and tags from its previous binding.
        try {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final TagTypeTable.Type type = TagTypeTable.Type.fromString(cursor.getString(cursor.getColumnIndex("type")));
            if (type != null) {
                holder.icon.setVisibility(View.GONE);
                // The name and type string are stored on all three views under the R.id.textView
                // and R.id.icon keys, so whichever view handles a click can recover the tag. The
                // label shows the LocaleHelper translation, while the tags keep the raw name.
                holder.textView.setTag(R.id.textView, name);
                holder.textView.setTag(R.id.icon, type.toString());
                holder.icon.setTag(R.id.textView, name);
                holder.icon.setTag(R.id.icon, type.toString());
                holder.item.setTag(R.id.textView, name);
                holder.item.setTag(R.id.icon, type.toString());

                final String translateName = TagTypeTable.LocaleHelper.translateToDefault(name, type);
                holder.textView.setText(translateName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);

        final TextView textView = view.findViewById(R.id.textView);
        final String name = (String) view.getTag(R.id.textView);
        // super.getView positions the cursor and calls newView or bindView first. The row is then
        // drawn as selected when the name stored under R.id.textView is in mSelectedList.
        selectItem(mContext, view, textView, mSelectedList.contains(name));
        return view;
    }
}
