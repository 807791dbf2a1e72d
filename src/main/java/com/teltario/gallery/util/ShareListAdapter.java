/*
 * Renders ShareItems as rows showing an icon and an app label, reading from the list it was given
 * so that row positions match indices in that list. Rows are inflated once and then recycled, with
 * their view lookups cached in a ViewHolder stored as the row's tag.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;

import java.util.ArrayList;

public class ShareListAdapter extends ArrayAdapter<ShareItem> {
	Activity mContext;
	ArrayList<ShareItem> mShareItemList;

	public ShareListAdapter(Activity context, ArrayList<ShareItem> shareItemList) {
		super(context, android.R.layout.simple_expandable_list_item_1, shareItemList);
		this.mContext = context;
		mShareItemList = shareItemList;
	}

	static class ViewHolder {
		public ImageView iv;
		public TextView tv;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		View rowView = view;
		// On the recycled path this holder is replaced by the one from the tag, which was set when
		// that row was first inflated.
		ViewHolder holder = new ViewHolder();
		if (rowView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(
					2130968704, null, true);
				holder.iv = (ImageView) rowView.findViewById(R.id.rowImage);
				holder.tv = (TextView) rowView.findViewById(R.id.rowTextView);
				rowView.setTag(holder);
		}else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Both fields are rebound on every call, which overwrites whatever a recycled row last
		// showed.
		holder.iv.setImageDrawable(mShareItemList.get(position).icon);
		holder.tv.setText(mShareItemList.get(position).appName);
		return rowView;

	}
}
