/*
 * Shows the sticker images of one category, taken from the app's assets folder "stickers/" plus
 * the category number, with one image cell per file. The constructor lists the file names once,
 * and these names are the adapter's items. getView decodes the named asset into a new bitmap every
 * time a cell is bound, so scrolling a cell back into view decodes its image again.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.gallery.R;

import java.io.IOException;
import java.io.InputStream;

public class StickerAdapter extends BaseAdapter {

    private String TAG = "StickerAdapter";

    private Activity mActivity;
    private String[] items;
    /**
     * Used both to list the category folder and to build each image path.
     */
    private int categoryNumber;

    private class ViewHolder {
        ImageView mStickerView;
    }

    public StickerAdapter(Activity activity, int index) {

        mActivity = activity;
        categoryNumber = index;
        // Example: index 3 lists the file names in "stickers/3"; the list holds bare names, not
        // full paths.
        items = getImageList(Integer.toString(index));
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Bitmap sticker_Bitmap;

        // A cell is inflated and given a holder only when there is none to reuse; otherwise its
        // holder comes from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.zxc_sticker_cell, null);
            viewHolder.mStickerView = (ImageView) convertView.findViewById(R.id.adv_image);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // Rebuilds the full path, e.g. category 3 and position 0 give "stickers/3/" followed by
        // the first listed name.
        sticker_Bitmap = getBitmapFromAsset("stickers/" + categoryNumber + "/" + items[position]);
        viewHolder.mStickerView.setImageBitmap(sticker_Bitmap);


        // Every cell gets 5 px of padding on all sides, set on each bind.
        convertView.setPadding(5,5,5,5);

        return convertView;
    }

    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = mActivity.getAssets();

        InputStream istr = null;
        try {
            // If opening fails, the error is printed and istr stays null, so decodeStream returns
            // null and the cell shows no image.
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        // The stream is closed after decoding, whether or not a bitmap was produced.
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private String[] getImageList(String number) {
        // An empty number returns null instead of listing the root "stickers/" folder.
        if (number.isEmpty()) {
            return null;
        }
        String[] paths = null;
        try {
            // On an IOException the error is printed and null is returned.
            paths = mActivity.getAssets().list("stickers/" + number);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return paths;
    }


}
