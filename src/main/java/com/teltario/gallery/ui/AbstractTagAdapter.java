/*
 * Cursor adapter for tag chips of one suggestion type, all tied to the photo in mCurrentPhoto.
 * Each chip view stores its tag value under R.id.textView and its checked state under R.id.item;
 * selectItem writes the style and the state together. onClick toggles a chip by adding or removing
 * that tag in the provider for the photo's file and, when raw files are not displayed, for its DNG
 * file too, then restyles the chip. clickItem checks a chip by key and requires setContainer
 * first.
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
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.DngUtil;

import java.io.File;

public abstract class AbstractTagAdapter extends CursorAdapter implements View.OnClickListener {

    protected final Context mContext;

    protected final LayoutInflater mInflater;
    /**
     * Must be set before any chip is clicked; onClick uses it without a null check.
     */
    protected MediaItem mCurrentPhoto = null;
    /**
     * Scanned by clickItem; its children are expected to be chip views carrying both tags.
     */
    protected ViewGroup mContainer = null;

    protected final TagTypeTable.Type mSuggestionType;

    public AbstractTagAdapter(Context context, Cursor cursor, boolean autoRequery, TagTypeTable.Type type) {
        super(context, cursor, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSuggestionType = type;
        TagTypeTable.LocaleHelper.init(context);
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    /**
     * @param target will be clicked if existed.
     * @return true if target click.
     */
    public boolean clickItem(TagTypeTable.UniqueKey target) {
        if(mContainer == null) {
            // A missing container is reported by printing a stack trace, not by throwing.
            new NullPointerException("[Usage error] No container set! Always return false. this:" + this).printStackTrace();
            return false;
        }

        // target.second holds the type, so a key of another type cannot match any chip here.
        if(!mSuggestionType.equals(target.second)) {
            return false;
        }

        // Stops at the first chip with the same value; an already-checked chip is left as is but
        // still returns true, so clickItem only ever checks a chip and never unchecks it.
        for(int i = 0 ; i < mContainer.getChildCount(); i++) {
            final View child = mContainer.getChildAt(i);
            if(!target.first.equals(child.getTag(R.id.textView))) {
                continue;
            }

            if(!isTagItemChecked(child)) {
                onClick(child);
            }
            return true;
        }

        return false;
    }

    static protected void selectItem(Context context, View view, TextView textView, boolean checked) {
        if(checked){
            textView.setBackgroundResource(R.drawable.shape_tag_custom_background);
            textView.setTextColor(context
                    .getResources().getColor(R.color.tag_picker_text_selected_color));
        }else{
            textView.setBackgroundResource(R.drawable.shape_tag_picker_background);
            textView.setTextColor(context.getResources().getColor(R.color.tag_picker_text_color));
        }

        // Stores the state as a Boolean under R.id.item, which isTagItemChecked and onClick read
        // back.
        view.setTag(R.id.item, checked);
    }

    static protected boolean isTagItemChecked(View view) {
        Object check = view.getTag(R.id.item);
        // A missing or non-Boolean tag counts as unchecked.
        return check instanceof Boolean && (boolean) check;
    }

    @Override
    public void onClick(View v) {
        final TextView textView = (TextView) v.findViewById(R.id.textView);
        final String value = (String) v.getTag(R.id.textView);

        final TagTypeTable.UniqueKey key = new TagTypeTable.UniqueKey(value, mSuggestionType);

        // Precondition: the chip must have gone through selectItem, because this cast unboxes the
        // tag with no null check.
        final boolean check = (boolean)v.getTag(R.id.item);

        if(check){
            TaggedItemProviderHelper.remove(mContext, key, mCurrentPhoto.getFilePath());
            // With raw files hidden, the DNG found for the photo gets the same tag change as the
            // photo itself.
            if(!SettingUtils.isRawFileDisplay(mContext)) {
                final File dng = DngUtil.findDngFile(mCurrentPhoto);
                if(dng != null) {
                    TaggedItemProviderHelper.remove(mContext, key, dng.getAbsolutePath());
                }
            }
        }else{
            TaggedItemProviderHelper.add(mContext, key, mCurrentPhoto.getFilePath());
            if(!SettingUtils.isRawFileDisplay(mContext)) {
                final File dng = DngUtil.findDngFile(mCurrentPhoto);
                if(dng != null) {
                    TaggedItemProviderHelper.add(mContext, key, dng.getAbsolutePath());
                }
            }
        }

        // The chip is restyled with the inverted state only after the provider update, then the
        // photo is told its tagged state changed.
        selectItem(mContext, v, textView, !check);
        mCurrentPhoto.invalidateInTagged();
    }
}
