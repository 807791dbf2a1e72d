/*
 * Renders the main drawer's fixed list of local views. Each row's icon comes from one of four
 * static tables in AbstractEPhotoActivity, chosen by setEventVisible and by whether
 * FaceUtils.IsSoFileExist() is true. Each table has a matching "Select" table, and setItemSelected
 * decides which one a row draws from, along with its typeface and text colour. The last row of the
 * chosen table is the trash entry. getView keeps that row's holder in mTrash and shows a "new"
 * badge on it when EPhotoUtils.hasNewFeatureHint() and haveNewTrash() both hold, and checkNewTrash
 * re-applies that rule later without a rebind.
 */
package com.teltario.gallery.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.List;
import java.util.Map;

public class SimpleDrawerAdapter extends SimpleAdapter {

    /**
     * Selection flag per row, indexed directly by position; its six slots cover positions 0 to 5.
     */
    private Boolean[] mChecked = null;
    /**
     * Starts with the tables that include the event row; setEventVisible switches table sets from
     * the next getView on.
     */
    private boolean ifEventExist = true;
    static Typeface mNormalTypeface = null;
    static Typeface mPressTypeface = null;
    /**
     * Holder of the last drawn trash row. It is null until that row has been drawn once, and
     * checkNewTrash does nothing while it is null.
     */
    private ViewHolder mTrash;
    private class ViewHolder {
        private TextView mTextView = null;
        private ImageView mIconImageView = null;
        private ImageView mNewIcon = null;
    }

    private Context mContext;
    private Resources mResources;

    public SimpleDrawerAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mChecked = new Boolean[6];
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }
        if (mNormalTypeface == null) {
            // Uses plain sans-serif when isVZWSku() is true and the light variant otherwise.
            // Because the field is static, the first instance built decides this for all
            // instances.
            mNormalTypeface = Typeface.create(EPhotoUtils.isVZWSku() ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
        }
        if (mPressTypeface == null) {
            mPressTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        mResources = context.getResources();
        mContext = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

         ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mTextView = (TextView) row.findViewById(R.id.gridview_textview_recent);
            holder.mIconImageView = (ImageView) row.findViewById(R.id.grideview_imageview_recent);
            holder.mNewIcon = (ImageView) row.findViewById(R.id.drawer_new_icon);
            row.setTag(holder);
        }
        // Each branch below overwrites this with the length of its icon table, so the trash row is
        // the last entry of whichever table is in use.
        int trashposition = mChecked.length;
        if (ifEventExist) {
            if (FaceUtils.IsSoFileExist()){
                // with event view, with facial recognize support
                trashposition = AbstractEPhotoActivity.mDeviceListIcon.length;
                // The icon is read at the same index from the normal or "Select" table, so both
                // tables must have at least as many entries as the list has rows.
                if (!mChecked[position]) {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListIcon[position]));
                    holder.mTextView.setTypeface(mNormalTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#eaeaea"));
                } else {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListSelectIcon[position]));
                    holder.mTextView.setTypeface(mPressTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#444444"));
                }
            } else {
                // with event view, without facial recognize support
                trashposition = AbstractEPhotoActivity.mDeviceListIconNoFace.length;
                if (!mChecked[position]) {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListIconNoFace[position]));
                    holder.mTextView.setTypeface(mNormalTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#eaeaea"));
                } else {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListSelectIconNoFace[position]));
                    holder.mTextView.setTypeface(mPressTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#444444"));
                }
            }
        } else {
            if (FaceUtils.IsSoFileExist()){
                // without event view, with facial recognize support
                trashposition = AbstractEPhotoActivity.mDeviceListIconNoEvent.length;
                if (!mChecked[position]) {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListIconNoEvent[position]));
                    holder.mTextView.setTypeface(mNormalTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#eaeaea"));
                } else {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListSelectIconNoEvent[position]));
                    holder.mTextView.setTypeface(mPressTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#444444"));
                }
            } else {
                // without event view, without facial recognize support
                trashposition = AbstractEPhotoActivity.mDeviceListIconNoEventNoFace.length;
                if (!mChecked[position]) {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListIconNoEventNoFace[position]));
                    holder.mTextView.setTypeface(mNormalTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#eaeaea"));
                } else {
                    holder.mIconImageView.setImageDrawable(mResources
                            .getDrawable(AbstractEPhotoActivity.mDeviceListSelectIconNoEventNoFace[position]));
                    holder.mTextView.setTypeface(mPressTypeface);
                    holder.mTextView.setTextColor(Color.parseColor("#444444"));
                }
            }
        }

        // Trash-row test: with a five-entry table, trashposition is 5 and position 4 matches.
        // Visibility is changed only when it differs. The badge is hidden as INVISIBLE, so the row
        // layout keeps its space.
        if ((position + 1) == trashposition) {
            if (EPhotoUtils.hasNewFeatureHint() && haveNewTrash()) {
                if (holder.mNewIcon.getVisibility() != View.VISIBLE)
                    holder.mNewIcon.setVisibility(View.VISIBLE);
            } else {
                if (holder.mNewIcon.getVisibility() == View.VISIBLE)
                    holder.mNewIcon.setVisibility(View.INVISIBLE);
            }
            // Saved so that checkNewTrash can update this row's badge after a preference change.
            mTrash = holder;
        }
        return row;
    }

    /**
     * Clears all flags, then marks one. -1, or a position of 6 or more, leaves nothing selected,
     * and no redraw is requested.
     */
    public void setItemSelected(int position) {
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }
        if ((position != -1) && (position < mChecked.length)) {
            mChecked[position] = true;
        }
    }

    public void setEventVisible(boolean ifVisible) {
        ifEventExist = ifVisible;
    }

    /**
     * Returns the stored "have_new_trash" flag, or true if it was never written. When the flag is
     * false, the hint comes back once more than 30 whole days have passed since
     * "delete_trash_timestamp". A missing timestamp defaults to now, which gives 0 days. Example:
     * 31 days elapsed gives 31 > 30, so true; exactly 30 days gives false. The true result is not
     * written back.
     */
    public boolean haveNewTrash() {
        SharedPreferences sp = mContext.getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
        boolean need_hint = sp.getBoolean("have_new_trash", true);
        if (!need_hint) {
            // show the hint again once more than 30 days have passed since the last delete
            long delete_timestamp = sp.getLong("delete_trash_timestamp", System.currentTimeMillis());
            // Integer division counts whole days, and 86,400,000 ms per day fits in an int.
            if ((System.currentTimeMillis() - delete_timestamp) / (1000 * 60 * 60 * 24) > 30) {
                need_hint = true;
            }
        }
        return need_hint;
    }

    public void setHaveNewTrashPref(boolean need) {
        SharedPreferences sp = mContext.getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
        // commit writes synchronously, so a haveNewTrash call made right after sees the new value.
        sp.edit().putBoolean("have_new_trash", need).commit();
    }

    public void checkNewTrash() {
        if(mTrash != null) {
            if (EPhotoUtils.hasNewFeatureHint() && haveNewTrash()) {
                if (mTrash.mNewIcon.getVisibility() != View.VISIBLE)
                    mTrash.mNewIcon.setVisibility(View.VISIBLE);
            } else {
                if (mTrash.mNewIcon.getVisibility() == View.VISIBLE)
                    mTrash.mNewIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
