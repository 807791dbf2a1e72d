/*
 * Supplies a list with one text cell per font id; the ids are fetched in the constructor from the
 * font manager of the hosting activity. The activity must be a PreviewContext, since both the id
 * list and each font are read through that cast. getView maps a position to a font id, looks up
 * that font and applies its typeface to the cell.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.PreviewContext;

import java.util.ArrayList;

public class FontAdapter extends BaseAdapter {

    private String TAG = "FontAdapter";

    /**
     * Font ids in display order, so the cell at position i shows the font whose id is
     * items.get(i).
     */
    private ArrayList<Long> items;

    private Activity mActivity;

    private int currentSelect = -1;

    public FontAdapter(Activity activity, int index) {

        mActivity = activity;

        // mActivity must be set first, because getFontIdList casts it to PreviewContext to reach
        // the font manager.
        items = getFontIdList();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself is the id, not the font id stored at that position.
        return position;
    }

    public void setCurrentSelect(int position) {
        currentSelect = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView mTextView;
        // Example: position 2 takes the third id in items and asks the font manager for that font;
        // a non-PreviewContext activity makes this cast throw ClassCastException.
        MfPaint mfPaint = ((PreviewContext) mActivity).mFontManager.getFont(items.get(position));
        // A cell is inflated only when there is no view to reuse. Every cell, new or reused, is
        // given the typeface of the font at its position.
        if(convertView == null){
            mTextView = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.xxx_text_menu_cell, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTextView = mTextView;
            viewHolder.mTextView.setTypeface(mfPaint.getTypeface());
            // The inflated TextView is the whole cell, so the holder is tagged on it and read back
            // when the cell is reused.
            convertView = viewHolder.mTextView;
            convertView.setTag(viewHolder);
        }
        ((ViewHolder) convertView.getTag()).mTextView.setTypeface(mfPaint.getTypeface());

        return convertView;
    }

    private class ViewHolder {
        TextView mTextView;
    }

    private ArrayList<Long> getFontIdList() {
        return ((PreviewContext) mActivity).mFontManager.getFontsIdList();
    }
}
