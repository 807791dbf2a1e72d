/*
 * Renders a drawer list of home-cloud entries on top of SimpleAdapter's binding, and adds a
 * selected-row style and a shared connecting state. While setProgressing(true) is in effect, every
 * row shows its progress bar in place of the status icon. setItemSelected marks the one row drawn
 * with the medium face and dark text. The typefaces are static and loaded by the first instance.
 */
package com.teltario.gallery.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.microfilm.util.Typefaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleHomeCloudDrawerAdapter extends SimpleAdapter {

    /**
     * Selection flag per row position, with 15 slots indexed directly in getView.
     */
    private Boolean[] mChecked = null;
    private List<HashMap<String, String>> mHomeCloudList = null;
    private List<HashMap<String, String>> mRows = null;
    /**
     * A single flag for the whole list, not per row. setProgressing only stores it, so the change
     * shows when the list next calls getView.
     */
    private boolean mIsProgressing = false;
    static Typeface mNormalTypeface = null;
    static Typeface mPressTypeface = null;

    @SuppressWarnings({ "unchecked" })
    public SimpleHomeCloudDrawerAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // Copied, so later changes to the caller's list do not reach getItem. The superclass still
        // binds rows from the list passed in, which swipeHomeCloudList refills.
        mHomeCloudList = new ArrayList<HashMap<String, String>>(
                               (List<HashMap<String, String>>) data);
        mRows = (List<HashMap<String, String>>) data;
        mChecked = new Boolean[15];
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

    /**
     * Replaces the list that getItem reads and refills the constructor's list, which getView and
     * the item count read, with the same rows. Synchronized with getItem so the swap and a read do
     * not interleave.
     */
    public synchronized void swipeHomeCloudList(List<? extends Map<String, ?>> data) {
        // The copy is taken before the clear, so the rows survive even when data is mRows itself;
        // otherwise clear would empty the source before addAll reads it. Nothing here notifies the
        // list, so the caller must trigger the redraw.
        mHomeCloudList = new ArrayList<HashMap<String, String>>(
                (List<HashMap<String, String>>) data);
        mRows.clear();
        mRows.addAll(mHomeCloudList);
    }

    @Override
    public synchronized Object getItem(int position) {
        return mHomeCloudList.get(position);
    }

    public void setProgressing(boolean isProgressing) {
        mIsProgressing = isProgressing;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position, convertView, parent);

        // Views are looked up on every call, because no holder is cached on these rows.
        TextView titleTextView = (TextView) row.findViewById(R.id.title_homecloud);
        EllipsizingTextView accountTextView =
                (EllipsizingTextView) row.findViewById(R.id.account_homecloud);
        accountTextView.setMaxLines(1);
        ImageView statusImageView = ((ImageView) row.findViewById(R.id.status_homecloud));
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress_connect);
        // While progressing, the status icon is hidden as INVISIBLE, so afterwards it is put back
        // to VISIBLE. A status icon that is GONE stays gone.
        if (mIsProgressing) {
            progressBar.setVisibility(View.VISIBLE);
            statusImageView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if(statusImageView.getVisibility()!= View.GONE){
                statusImageView.setVisibility(View.VISIBLE);
            }
        }

        // Both branches set every style, because a recycled row may still carry the other state's
        // look.
        if (!mChecked[position]) {
            titleTextView.setTypeface(mNormalTypeface);
            accountTextView.setTypeface(mNormalTypeface);
            accountTextView.setTextColor(Color.parseColor("#eaeaea"));
            titleTextView.setTextColor(Color.parseColor("#eaeaea"));
        } else {
            titleTextView.setTypeface(mPressTypeface);
            accountTextView.setTypeface(mPressTypeface);
            accountTextView.setTextColor(Color.parseColor("#444444"));
            titleTextView.setTextColor(Color.parseColor("#444444"));
        }

        return row;
    }

    /**
     * Clears every flag, then marks one. -1, or any position of 15 or more, leaves nothing
     * selected.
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
