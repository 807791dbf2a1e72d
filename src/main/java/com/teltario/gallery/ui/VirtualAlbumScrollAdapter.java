/*
 * ArrayAdapter that shows each media set as a cover icon plus a title, inflating rows only when
 * none is recycled. A ViewHolder stored in each row's tag keeps the two child views, and every
 * title is fixed to the line count passed to the constructor.
 */
package com.teltario.gallery.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.data.MediaSet;

import java.util.List;

public class VirtualAlbumScrollAdapter extends ArrayAdapter<MediaSet> {
    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView albumCover;
        public TextView albumTitle;
    }

    private LayoutInflater mInflater;
    /**
     * Default is overwritten by the constructor argument.
     */
    private int mLines = 2;

    public VirtualAlbumScrollAdapter(EPhotoActivity context, int textViewResourceId,
            List<MediaSet> objects, int lines) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mLines = lines;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaSet virtualAlbum = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // attachToRoot is false because the hosting adapter view adds the row itself.
            convertView = mInflater.inflate(R.layout.vitrual_album_scroll_item, parent, false);
            holder.albumCover = (ImageView) convertView.findViewById(R.id.album_cover);
            holder.albumTitle = (TextView) convertView.findViewById(R.id.album_title);
            convertView.setTag(holder);
        } else {
            // Recycled rows always carry a holder, set when they were first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.albumTitle.setText(virtualAlbum.getName());
        // Min and max set to the same count, e.g. 2 and 2, so every title takes exactly that many
        // lines and rows stay equal height.
        holder.albumTitle.setMinLines(mLines);
        holder.albumTitle.setMaxLines(mLines);
        holder.albumCover.setImageResource(virtualAlbum.getAlbumIconImageResource());
        return convertView;
    }

}
