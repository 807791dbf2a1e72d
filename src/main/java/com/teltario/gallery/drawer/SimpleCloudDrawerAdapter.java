/*
 * Styles the rows of a cloud-account drawer list by selection state, after SimpleAdapter has bound
 * each row's data. setItemSelected records one selected position in mChecked. On the next redraw,
 * getView reads that array to pick the light or medium Roboto face and the text colour, and an
 * open or closed icon for the row titled CloudUtils.STR_SKYDRIVE. The two typefaces are static, so
 * the first instance loads them and every later instance shares them.
 */
package com.teltario.gallery.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.microfilm.util.Typefaces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCloudDrawerAdapter extends SimpleAdapter {

    /**
     * Selection flag per row, all false at first. getView indexes it directly by position, which
     * gives room for 50 rows.
     */
    private Boolean[] mChecked = null;
    private List<HashMap<String, String>> mCloudList = null;
    static Typeface mNormalTypeface = null;
    static Typeface mPressTypeface = null;

    private class ViewHolder {
        private TextView mTitleTextView = null;
        private EllipsizingTextView mAccountTextView = null;
        private ImageView mIconImageView = null;
    }

    public SimpleCloudDrawerAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // This is the same list the superclass binds from, so the "title" lookup in getView reads
        // the row being drawn. The cast is unchecked, so each map must hold String values.
        mCloudList = (List<HashMap<String, String>>) data;
        mChecked = new Boolean[50];
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }
        if (mNormalTypeface == null) {
            mNormalTypeface = Typefaces.getFromAsset(context, "fonts/Roboto-Light.ttf");
        }
        if (mPressTypeface == null) {
            mPressTypeface = Typefaces.getFromAsset(context, "fonts/Roboto-Medium.ttf");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // The holder is cached on the row's tag, so a recycled convertView skips the findViewById
        // lookups.
        ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mTitleTextView = (TextView) row.findViewById(R.id.title_cloud);
            holder.mAccountTextView = (EllipsizingTextView) row.findViewById(R.id.account_cloud);
            holder.mAccountTextView.setMaxLines(1);
            holder.mIconImageView = (ImageView) row.findViewById(R.id.icon_cloud);
            row.setTag(holder);
        }

        String name = mCloudList.get(position).get("title");
        // Unselected rows get the light face and light text, and the selected row gets the medium
        // face and dark text. Both branches set every style, because a recycled row may still
        // carry the other state's look.
        if (!mChecked[position]) {
            if (name.equals(CloudUtils.STR_SKYDRIVE)) {
                holder.mIconImageView.setImageResource(R.drawable.drawer_skydrive_close);
            }
            holder.mTitleTextView.setTypeface(mNormalTypeface);
            holder.mAccountTextView.setTypeface(mNormalTypeface);
            holder.mAccountTextView.setTextColor(Color.parseColor("#eaeaea"));
            holder.mTitleTextView.setTextColor(Color.parseColor("#eaeaea"));
        } else {
            if (name.equals(CloudUtils.STR_SKYDRIVE)) {
                holder.mIconImageView.setImageResource(R.drawable.drawer_skydrive_open);
            }
            holder.mTitleTextView.setTypeface(mPressTypeface);
            holder.mAccountTextView.setTypeface(mPressTypeface);
            holder.mAccountTextView.setTextColor(Color.parseColor("#444444"));
            holder.mTitleTextView.setTextColor(Color.parseColor("#444444"));
        }

        return row;
    }
    /**
     * Clears every flag, then marks only the given position. -1, or a position of 50 or more,
     * leaves no row selected. Nothing is redrawn here; the change shows when the list next calls
     * getView.
     */
    public void setItemSelected(int position) {
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }
        if ((position != -1) && (position < mChecked.length)) {
            mChecked[position] = true;
        }
    }
}
