/*
 * Backs a list of scene tags suggested for one photo. createSuggestionCursor reads the scene rows
 * recorded for a file, and bindView shows a row only when SceneTag.isShow accepts its scene type.
 * Each shown row is labelled with the localized scene name and stores the English name for
 * matching. queryTags gathers the photo's tagged items that count as selected: SCENE tags, plus
 * non-custom tags named like one of the merged suggestions. getView highlights rows whose English
 * name is among them.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagSceneAdapter extends AbstractTagAdapter {

    static class ViewHolder {
        TextView textView;
        ImageView icon;
        View item;
    }

    /**
     * English tag names selected for the current photo. queryTags replaces the list, getView reads
     * it, and it is empty until the first query.
     */
    private List<String> mSelectedList = new ArrayList<>();

    public TagSceneAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery, TagTypeTable.Type.SCENE);
    }

    /**
     * Loads the selection for a new photo. The cursor is closed in the finally block, and the old
     * list is kept if building the new one throws.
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
        // Builds one OR clause per merged suggestion id after the SCENE clause. With two ids there
        // are 2 + 3 + 3 = 8 placeholders, matching the array length 2 * 3 + 2. With no ids, only
        // the first clause and its two arguments remain.
        final int[] mergedSuggestionList = TagTypeTable.getsMergedSuggestionTagNameIdList();
        final int size = mergedSuggestionList.length;
        final String[] selectionArgs = new String[(size * 3) + 2];
        int i = 0;
        int argi = 0;
        selectionArgs[argi++] = filePath;
        selectionArgs[argi++] = TagTypeTable.Type.SCENE.toString();
        String selection = "(_data=? AND _tag_type=?)";
        while (i < size) {
            final int id = mergedSuggestionList[i];
            selection += " OR ";
            selection += "(_data=? AND _tag_name=? AND _tag_type!=?)";
            selectionArgs[argi++] = filePath;
            // Each id is resolved in the English locale, so the match does not depend on the
            // device language. The third argument excludes CUSTOM tags that share the name.
            selectionArgs[argi++] = EPhotoUtils.getLocaleString(context, Locale.ENGLISH, id);
            selectionArgs[argi++] = TagTypeTable.Type.CUSTOM.toString();
            i++;
        }

        return context.getContentResolver().query(
                TaggedItemTable.CONTENT_URI,
                TaggedItemTable.PROJECTION,
                selection,
                selectionArgs,
                TaggedItemProviderHelper.sqlOrderClause());
    }

    public static List<String> createSelectedList(Cursor cursor) {
        final List<String> selectedList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // A null or empty cursor gives an empty list. A row whose name cannot be read is
                // logged and skipped.
                try {
                    final String tagName = cursor.getString(cursor.getColumnIndex("_tag_name"));
                    selectedList.add(tagName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        return selectedList;
    }

    public static Cursor createSuggestionCursor(Context context, String filePath) {
        final String[] selectionArgs = new String[]{
                filePath
        };
        // Returns the scene rows recorded for this file, with the highest _scene_type first.
        return context.getContentResolver().query(
                SceneTable.CONTENT_URI,
                SceneTable.PROJECTION,
                "_data=?",
                selectionArgs,
                "_scene_type DESC");
    }

    public static List<TagTypeTable.UniqueKey> createSuggestionList(Context context, Cursor cursor) {
        final List<TagTypeTable.UniqueKey> suggestionList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    // Converts the stored scene type to its localized name and then back to
                    // English, keyed as SCENE. This is the same English form that bindView stores
                    // for matching.
                    String name = SceneTag.getSceneName(context, cursor.getInt(cursor.getColumnIndex("_scene_type")));
                    name = TagTypeTable.LocaleHelper.translateToEnglish(name, TagTypeTable.Type.SCENE);
                    suggestionList.add(new TagTypeTable.UniqueKey(name, TagTypeTable.Type.SCENE));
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
        // Rows start hidden. bindView shows only scene types that SceneTag.isShow accepts, so
        // recycled rows for other scenes stay collapsed.
        holder.item.setVisibility(View.GONE);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        try {
            final int scene = cursor.getInt(cursor.getColumnIndex("_scene_type"));
            if (SceneTag.isShow(scene)) {
                String name = SceneTag.getSceneName(context, scene);
                holder.item.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                // The label shows the localized name. Below, the tags hold its English translation
                // and the scene type as an Integer, whereas TagPickerAdapter stores a type string
                // under R.id.icon.
                holder.textView.setText(name);

                name = TagTypeTable.LocaleHelper.translateToEnglish(name, TagTypeTable.Type.SCENE);
                holder.textView.setTag(R.id.textView, name);
                holder.textView.setTag(R.id.icon, scene);
                holder.icon.setTag(R.id.textView, name);
                holder.icon.setTag(R.id.icon, scene);
                holder.item.setTag(R.id.textView, name);
                holder.item.setTag(R.id.icon, scene);
            } else {
                holder.item.setVisibility(View.GONE);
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
        // Compares the English name stored by bindView with the tag names gathered by queryTags.
        selectItem(mContext, view, textView, mSelectedList.contains(name));
        return view;
    }
}
