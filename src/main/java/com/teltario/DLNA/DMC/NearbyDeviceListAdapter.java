/*
 * Array adapter for the nearby server list. setData rebuilds it from parallel name and UUID lists,
 * getView shows each name beside a fixed icon, and getData writes the lists back into a Bundle
 * with a chosen index.
 */
package com.teltario.DLNA.DMC;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;

import java.util.ArrayList;

class NearbyDeviceListAdapter extends ArrayAdapter<NearbyDeviceInfo> {

    private static class DeviceItemViewHolder {

        private static DeviceItemViewHolder getInstanceFromView(View convertView) {
            // Reuses the holder stored in the view's tag; a tag of another type is replaced with a
            // new holder.
            DeviceItemViewHolder holder = convertView.getTag() instanceof DeviceItemViewHolder
                    ? (DeviceItemViewHolder) convertView.getTag() : null;
            if (holder == null) {
                holder = new DeviceItemViewHolder(convertView);
                convertView.setTag(holder);
            }
            return holder;
        }

        private DeviceItemViewHolder(View convertView) {
            mDeviceName = (TextView) convertView.findViewById(R.id.text);
            ((ImageView) convertView.findViewById(R.id.img))
                    .setImageResource(R.drawable.asus_gallery_explore_ic_nearby);
        }

        private void bindData(NearbyDeviceInfo info) {
            mDeviceName.setText(info.getName());
        }

        final TextView mDeviceName;
    }

    NearbyDeviceListAdapter(Context context) {
        // ArrayAdapter first fills R.id.text with the item's toString, and bindData then
        // overwrites it with the name.
        super(context, R.layout.playfrom_category_listview, R.id.text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (position < getCount()) {
            DeviceItemViewHolder holder = DeviceItemViewHolder.getInstanceFromView(view);
            holder.bindData(getItem(position));
        }

        return view;
    }

    /**
     * Fills the given Bundle, or a new one when it is null; null items are skipped from both lists
     * at once, so they stay aligned, and order is stored unchecked.
     */
    Bundle getData(Bundle in, int order) {
        Bundle out = in == null ? new Bundle() : in;
        ArrayList<String> friendlyNameArrayList = new ArrayList<>(getCount());
        ArrayList<String> uuidArrayList = new ArrayList<>(getCount());
        for (int i = 0, n = getCount();i < n; i++) {
            NearbyDeviceInfo info = getItem(i);
            if (info != null) {
                friendlyNameArrayList.add(info.getName());
                uuidArrayList.add(info.getUuid());
            }
        }
        out.putStringArrayList("dms-friendly-name-list", friendlyNameArrayList);
        out.putStringArrayList("dms-uuid-list", uuidArrayList);
        out.putInt("dms-device-order",order);
        return out;
    }

    void setData(ArrayList<String> friendlyNameList, ArrayList<String> uuidList) {
        // Suppresses a notification for each clear and add; the single notifyDataSetChanged below
        // also turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        // Null or unequal lists leave the adapter empty; e.g. 3 names with 2 UUIDs add nothing.
        if (friendlyNameList != null && uuidList != null
                && friendlyNameList.size() == uuidList.size()) {
            for (int i = 0, n = friendlyNameList.size(); i < n; i++) {
                add(new NearbyDeviceInfo(friendlyNameList.get(i), uuidList.get(i)));
            }
        }
        notifyDataSetChanged();
    }
}
