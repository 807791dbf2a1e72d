/*
 * Renders a drawer list of nearby sources whose row count and items come from a selection array
 * sized once from the data list. SimpleAdapter still binds each row's text and views.
 * setItemSelected marks one row. getView then gives that row the medium face, dark text and the
 * drawer_nearby_status_off icon, and gives every other row the light face, light text and the
 * status_on icon.
 */
package com.teltario.gallery.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.microfilm.util.Typefaces;

import java.util.List;
import java.util.Map;

public class SimpleNearbySourceDrawerAdapter extends SimpleAdapter {
    private Boolean[] mChecked = null;
    static Typeface mNormalTypeface = null;
    static Typeface mPressTypeface = null;

    public SimpleNearbySourceDrawerAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        if (data != null) {
            Log.d("SimpleNearbySourceDrawerAdapter", "SimpleNearbySourceDrawerAdapter ctor in !!!   data size = " + data.size());
            // Sized to the list at construction. getCount returns this length, so rows added to
            // the data later are not counted.
            mChecked = new Boolean[data.size()];
            for (int i = 0; i < mChecked.length; i++) {
                mChecked[i] = false;
            }
            Log.d("SimpleNearbySourceDrawerAdapter", "SimpleNearbySourceDrawerAdapter ctor in !!!   mChecked size = " + mChecked.length);
            // The typefaces are static and are loaded only on this branch, by the first instance
            // that takes it.
            if (mNormalTypeface == null) {
                mNormalTypeface = Typefaces.getFromAsset(context, "fonts/Roboto-Light.ttf");
            }
            if (mPressTypeface == null) {
                mPressTypeface = Typefaces.getFromAsset(context, "fonts/Roboto-Medium.ttf");
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Log.d("SimpleNearbySourceDrawerAdapter", "SimpleNearbySourceDrawerAdapter getView in !!!   mChecked size = " + mChecked.length + ", position = " + position);

        TextView textView = (TextView) row.findViewById(R.id.nearby_source_drawer_textview);
        ImageView iconImageView = (ImageView) row.findViewById(R.id.nearby_source_drawer_iconview);

        // Both branches set the face, the colour and the icon, so a recycled row never keeps the
        // other state's look.
        if (!mChecked[position]) {
            textView.setTypeface(mNormalTypeface);
            textView.setTextColor(Color.parseColor("#eaeaea"));
            iconImageView.setImageResource(R.drawable.drawer_nearby_status_on);
        } else {
            textView.setTypeface(mPressTypeface);
            textView.setTextColor(Color.parseColor("#444444"));
            iconImageView.setImageResource(R.drawable.drawer_nearby_status_off);
        }

        return row;
    }

    /**
     * Clears every flag, then marks one. -1, or a position past the end, leaves nothing selected,
     * and no redraw is requested.
     */
    public void setItemSelected(int position) {
        Log.d("SimpleNearbySourceDrawerAdapter", "SimpleNearbySourceDrawerAdapter setItemSelected in !!!   mChecked size = " + mChecked.length + ", position = " + position);
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }

        if ((position != -1) && (position < mChecked.length)) {
            mChecked[position] = true;
        }
    }

    @Override
    public int getCount() {
        return mChecked.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's selection flag as a Boolean, not its data map, so callers get true or
        // false.
        return mChecked[position];
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position.
        return position;
    }
}
