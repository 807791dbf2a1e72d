/*
 * Shows a list of strings as radio-button rows in a single-choice sort popup, using an inflater
 * styled by the theme. The choice is kept in tempPosition. setSelectPosition sets its starting
 * value, and each click handler unchecks the previously chosen button and records the clicked
 * position. getView checks only the row whose position matches, and getTempPosition reads the
 * choice back.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

public class SortByDialogListAdapter  extends ArrayAdapter<String> {
    // sort_by popUp adapter

    private LayoutInflater mLayoutInflater;
    private int mResourceId = 0;
    private int mSelectedPosition = 0;
    private Context mContext;
    private ArrayList<String> list;
    /**
     * Current choice. A row is checked on bind only when its position equals this value, and -1
     * makes a click also uncheck row 0.
     */
    private int tempPosition = 0;

    private class ViewHolder {
        RadioButton radioBtn;
    }

    public SortByDialogListAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
        super(context, resource, textViewResourceId, objects);

        this.mContext = context;
        mResourceId = resource;

        int popUpMenuThemeResId = AsusThemeUtility.getInstance(context).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE);
        // Rows are inflated through a context wrapped in the alert-dialog message style resolved
        // from the theme attribute, so they take that style.
        mLayoutInflater = (LayoutInflater) new ContextThemeWrapper(context, popUpMenuThemeResId).getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        list = objects;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        int optionMenuIconWidth = mContext.getResources().getDimensionPixelSize(2131427597);
        int TextPaddingRadio = mContext.getResources().getDimensionPixelSize(2131427598);
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(mResourceId, parent, false);
            rowView.setPadding(optionMenuIconWidth, 0, 0, 0);

            holder = new ViewHolder();
            holder.radioBtn = (RadioButton) rowView.findViewById(android.R.id.text1);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // each radio button's id is its list position
        holder.radioBtn.setId(position);
        holder.radioBtn.setText(list.get(position));
        holder.radioBtn.setPadding(TextPaddingRadio, 0, 0, 0);
        holder.radioBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At -1 no row id matches tempPosition, so row 0 is unchecked here when another
                // row is clicked.
                if( tempPosition == -1 && v.getId() != 0 ) {
                    RadioButton temp = (RadioButton) parent.findViewById(0);
                    if ( temp != null ){
                        temp.setChecked(false);
                    }
                }
                if ( tempPosition != v.getId() ){
                    // This lookup works because each button's id equals its position. It finds the
                    // old button only while that row is attached under parent; otherwise getView
                    // clears it on rebind.
                    RadioButton temp = (RadioButton) parent.findViewById(tempPosition);
                    if ( temp != null ){
                        temp.setChecked(false);
                    }
                }
                tempPosition = v.getId();
            }
        });
        // Cleared first because a recycled row may still be checked from another position.
        holder.radioBtn.setChecked(false);
        if (tempPosition == position){
            holder.radioBtn.setChecked(true);
        }

        return rowView;
    }

    public int getTempPosition() {
        return tempPosition;
    }

    /**
     * For example, setSelectPosition(2) makes getView check row 2.
     */
    public void setSelectPosition(int pos) {
        this.mSelectedPosition = pos;
        tempPosition = mSelectedPosition;
    }
}
