/*
 * Holds one MediaStore image or video as the clustering uses it, built from a cursor row over
 * IMAGE_DATA_PROJECTION or from its values. Its id and media type give the content Uri, and its
 * latitude and longitude give the geotag check and great-circle distances; the capture time is
 * what clustering sorts on.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.gallery.app.MediaStoreDateTakenUtils;

/**
 * One camera image or video as the clustering sees it: its MediaStore id, capture time, path and
 * location. A location of 0,0 counts as no geotag.
 */
public class Image {
    /**
     * Lists the columns fromCursor reads, so a query meant for it must use this projection.
     */
    public static final String[] IMAGE_DATA_PROJECTION = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    protected int index;
    /**
     * -1 stays as the time of an Image made with the empty constructor.
     */
    protected long createdWhen = -1;
    protected String path;
    protected double latitude;
    protected double longitude;
    protected int orientation;
    /**
     * Image is the default, so getUri picks the images collection unless a cursor row says video.
     */
    protected int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

    public Image() {
    }

    public Image(int index, long createdWhen, String path, double latitude, double longitude) {
        this.index = index;
        this.createdWhen = createdWhen;
        this.path = path;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the current row of a cursor over IMAGE_DATA_PROJECTION; null when the row has no path.
     */
    public static Image fromCursor(Context context, Cursor c) {
        String path = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        if (path == null) {
            return null;
        }
        // The time comes from the date-taken and date-modified columns together, through
        // MediaStoreDateTakenUtils.
        Image image = new Image(c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                MediaStoreDateTakenUtils.valueDatetakenOrDatemodified(
                        c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)),
                        c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))),
                path,
                c.getDouble(c.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)),
                c.getDouble(c.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)));
        image.orientation = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        image.mediaType = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
        return image;
    }

    public int getImageId() {
        return index;
    }

    public long getCreateWhen() {
        return createdWhen;
    }

    public long getCreateTime() {
        return createdWhen;
    }

    public String getPath() {
        return path;
    }

    public String getImagePath() {
        return path;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean hasGeoTag() {
        // 0,0 and NaN in either coordinate both count as no geotag.
        return !(latitude == 0 && longitude == 0) && !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    public Uri getUri() {
        Uri base = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // E.g. a video with id 42 maps to the video collection's Uri ending in /42.
        return ContentUris.withAppendedId(base, index);
    }

    /**
     * Distance in kilometres to the given location; 0 when either side has no location.
     */
    public double distanceBetween(Double lat, Double lng) {
        // Missing location on either side yields 0, the same as two images at one spot.
        if (!hasGeoTag() || lat == null || lng == null || lat.isNaN() || lng.isNaN()) {
            return 0;
        }
        // Haversine formula on a sphere of radius 6371 km: dLat and dLng are the differences in
        // radians.
        double dLat = Math.toRadians(lat - latitude);
        double dLng = Math.toRadians(lng - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // E.g. two points one degree of latitude apart on the same longitude give a =
        // sin²(0.00873) ≈ 0.0000762 and about 6371 × 0.01745 ≈ 111.2 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return "Image[" + index + ", " + createdWhen + ", " + path + "]";
    }
}
