/*
 * Shows each person label of a smart group as a name and a face from the people album
 * "/smart/album/LABEL", with an empty name and a default contact icon when the album is not found.
 * decodeFace is shared with SmartGroupAdapter: it reads the cover image's bounds alone, picks a
 * power-of-two sample size, decodes, then crops to the cover's face rectangle scaled by the same
 * sample, returning the whole image when there is no usable face rectangle.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.CoverItem;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;

/**
 * The people of a smart group (their labels) in SmartGroupAlbumScrollView's strip: each one's
 * face, cut from the cover of the person's album ("/smart/album/LABEL"), over the name.
 */
public class SmartGroupAlbumAdapter extends ArrayAdapter<Integer> {
    /**
     * Sampling stops while the decoded longest side is still at least 2 * FACE_SIZE = 512 px.
     */
    private static final int FACE_SIZE = 256;

    private final AbstractEPhotoActivity mActivity;
    private final int mResource;
    private ViewGroup mContainer;

    public SmartGroupAlbumAdapter(AbstractEPhotoActivity activity, int resource, Integer[] faceIds) {
        super(activity, resource, faceIds);
        mActivity = activity;
        mResource = resource;
    }

    /** The layout the item views are made for. */
    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view, else inflates into parent or mContainer without attaching.
        View view = convertView != null ? convertView : LayoutInflater.from(mActivity)
                .inflate(mResource, parent != null ? parent : mContainer, false);
        // The album is looked up and its face decoded again on every call, on the calling thread.
        MediaSet album = mActivity.getDataManager().getMediaSet("/smart/album/" + getItem(position));
        TextView name = (TextView) view.findViewById(R.id.smart_group_face_name);
        ImageView face = (ImageView) view.findViewById(R.id.smart_group_face);
        name.setText(album != null ? album.getName() : "");
        Bitmap bitmap = album != null ? decodeFace(album.getCoverMediaItem()) : null;
        if (bitmap != null) {
            face.setImageBitmap(bitmap);
        } else {
            face.setImageResource(R.drawable.ic_default_contact_small);
        }
        return view;
    }

    /** The face of a people album's cover (the whole image when the cover has no face); null when it can't be read. */
    static Bitmap decodeFace(MediaItem cover) {
        // Only a CoverItem with a file path gives an image file and a face rectangle.
        if (!(cover instanceof CoverItem) || ((CoverItem) cover).getFilePath() == null) return null;
        String path = ((CoverItem) cover).getFilePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels; non-positive
        // sizes mean the file could not be read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= FACE_SIZE * 2) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Rect rect = ((CoverItem) cover).getFaceRect();
        if (bitmap == null || rect == null) return bitmap;
        // The face rect is in full-size pixels, so each edge is divided by the sample: left 800
        // with sample 4 becomes 200.
        Rect crop = new Rect(rect.left / sample, rect.top / sample, rect.right / sample, rect.bottom / sample);
        // intersect clips the crop to the bitmap; a face wholly outside it, or an empty crop,
        // returns the whole image.
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || crop.isEmpty()) return bitmap;
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }
}
