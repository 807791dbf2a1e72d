package com.teltario.gallery.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.gallery.util.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Geotags the geotagged images that the location table doesn't hold yet: each image's address
 * comes from the reverse geocoder, and images of the same place (locality, else admin area, else
 * country) share one location group.
 */
public class LocationTagger {

    /**
     * Returns 0 when every image was handled, 1 when the job was cancelled or ran out of time
     * first.
     *
     * @param imageIds the images to tag, all geotagged images when null
     * @param useCache whether the geocoder may answer from its cache
     * @param timeLimitMs how long the run may take
     * @param listener told of each tagged image's id, may be null
     * @param notify whether to notify the location table's observers after each image
     */
    public static Integer tagLocations(EPhotoApp app, ThreadPool.JobContext jc, Set<Integer> imageIds,
            boolean useCache, long timeLimitMs, TagListener listener, boolean notify, String tag,
            String source) {
        long start = System.currentTimeMillis();
        ContentResolver resolver = app.getContentResolver();
        Set<Integer> tagged = new HashSet<Integer>();
        Map<String, Integer> groups = new HashMap<String, Integer>();
        int nextGroup = loadGroups(resolver, tagged, groups);

        ReverseGeocoder geocoder = new ReverseGeocoder(app.getAndroidContext());
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "latitude != 0 OR longitude != 0", null, "datetaken DESC");
        if (c == null) {
            return 0;
        }
        int count = 0;
        try {
            while (c.moveToNext()) {
                if (jc.isCancelled() || System.currentTimeMillis() - start > timeLimitMs) {
                    Log.d(tag, source + ": stopped after " + count + " images");
                    return 1;
                }
                int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                if (tagged.contains(id) || (imageIds != null && !imageIds.contains(id))) {
                    continue;
                }
                double lat = c.getDouble(c.getColumnIndex("latitude"));
                double lng = c.getDouble(c.getColumnIndex("longitude"));
                Address address = geocoder.lookupAddress(lat, lng, useCache);
                if (address == null) {
                    continue;
                }
                String name = placeName(address);
                Integer group = groups.get(name);
                if (group == null) {
                    group = nextGroup++;
                    groups.put(name, group);
                }
                ContentValues values = new ContentValues();
                for (String column : LocationTable.PROJECTION) {
                    int index = c.getColumnIndex(column);
                    if (index >= 0) {
                        values.put(column, c.getString(index));
                    }
                }
                values.put("_group_type", group);
                values.put("_group_name", name);
                values.put("_group_address", ReverseGeocoder.convertToString(address));
                resolver.insert(LocationTable.CONTENT_URI, values);
                if (notify) {
                    resolver.notifyChange(LocationTable.CONTENT_URI, null);
                }
                if (listener != null) {
                    listener.onTagged(id);
                }
                count++;
            }
        } finally {
            Utils.closeSilently(c);
        }
        Log.d(tag, source + ": tagged " + count + " images");
        return 0;
    }

    public interface TagListener {
        void onTagged(int imageId);
    }

    private static String placeName(Address address) {
        if (!TextUtils.isEmpty(address.getLocality())) return address.getLocality();
        if (!TextUtils.isEmpty(address.getAdminArea())) return address.getAdminArea();
        return TextUtils.isEmpty(address.getCountryName()) ? "" : address.getCountryName();
    }

    /**
     * Reads the images already tagged and the groups already named; returns the next free group.
     */
    private static int loadGroups(ContentResolver resolver, Set<Integer> tagged, Map<String, Integer> groups) {
        int next = 1;
        Cursor c = resolver.query(LocationTable.CONTENT_URI, new String[] {"_id", "_group_type", "_group_name"},
                null, null, null);
        try {
            while (c != null && c.moveToNext()) {
                tagged.add(c.getInt(0));
                groups.put(c.getString(2), c.getInt(1));
                next = Math.max(next, c.getInt(1) + 1);
            }
        } finally {
            Utils.closeSilently(c);
        }
        return next;
    }
}
