/*
 * Reads the media store's images and, or, videos and merges their rows by bucket id into entries
 * that gather every parent folder and the newest date. loadBucketEntries runs collect once per
 * chosen media type into one shared map, so a bucket holding both images and videos is a single
 * entry, and then sorts the entries as the sort type asks.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Groups the media store's images and videos by bucket (the folder that holds them).
 */
public class BucketHelper {
    private static final String TAG = "BucketHelper";

    /**
     * collect reads these columns by index, 0 to 3, so their order must stay as it is.
     */
    private static final String[] PROJECTION = {
            "bucket_id", "bucket_display_name", "_data", "datetaken"};

    /**
     * One bucket: its id, its name, the folders that it stands for, and the date of its newest
     * item.
     */
    public static class BucketEntry {
        public String bucketName;
        public int bucketId;
        public Set<String> bucketFullPaths = new HashSet<String>();
        /**
         * dateTakenMs in whole seconds, truncated: 5999 ms gives 5.
         */
        public int dateTaken;
        public long dateTakenMs;
        public double latitude;
        public double longitude;
        public boolean isConCal;

        public BucketEntry() {
        }

        public BucketEntry(int id, String name) {
            this(id, name, null);
        }

        public BucketEntry(int id, String name, String fullPath) {
            bucketId = id;
            // A null name is stored as "", so the name comparators never meet null.
            bucketName = name == null ? "" : name;
            if (fullPath != null) bucketFullPaths.add(fullPath);
        }

        /**
         * Hash and equality use the id alone; name, folders and dates are ignored, so two entries
         * with one id match in sets and maps.
         */
        @Override
        public int hashCode() {
            return bucketId;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof BucketEntry)) return false;
            BucketEntry entry = (BucketEntry) object;
            return bucketId == entry.bucketId;
        }
    }

    /**
     * The buckets that hold media of the type (2 images, 4 videos, 6 both), newest first; by
     * name for the sort types 20 (Z-A) and 29 (A-Z), oldest first for 22. Empty when cancelled.
     */
    public static BucketEntry[] loadBucketEntries(
            JobContext jc, Context context, int type, int sortType) {
        ContentResolver resolver = context.getContentResolver();
        // Keyed by bucket id, so the video pass adds to the entries the image pass made; insertion
        // order is the first-seen order.
        LinkedHashMap<Integer, BucketEntry> buckets = new LinkedHashMap<Integer, BucketEntry>();
        // The type is a bit set: 6 has both bits, so both queries run.
        if ((type & 2) != 0) {
            collect(jc, resolver, Images.Media.EXTERNAL_CONTENT_URI, buckets);
        }
        if ((type & 4) != 0) {
            collect(jc, resolver, Video.Media.EXTERNAL_CONTENT_URI, buckets);
        }
        // collect returns early on cancellation and leaves the map partly filled, so that partial
        // result is thrown away here.
        if (jc.isCancelled()) return new BucketEntry[0];

        ArrayList<BucketEntry> list = new ArrayList<BucketEntry>(buckets.values());
        Comparator<BucketEntry> comparator;
        switch (sortType) {
            case 20:
            case 29:
                // The sign flips the order: 29 sorts A to Z and 20 sorts Z to A, ignoring case.
                final int sign = sortType == 29 ? 1 : -1;
                comparator = new Comparator<BucketEntry>() {
                    @Override
                    public int compare(BucketEntry a, BucketEntry b) {
                        return sign * a.bucketName.compareToIgnoreCase(b.bucketName);
                    }
                };
                break;
            case 22:
                comparator = new Comparator<BucketEntry>() {
                    @Override
                    public int compare(BucketEntry a, BucketEntry b) {
                        // Sort type 22 puts the bucket whose newest item is oldest first.
                        return Long.compare(a.dateTakenMs, b.dateTakenMs);
                    }
                };
                break;
            default:
                comparator = new Comparator<BucketEntry>() {
                    @Override
                    public int compare(BucketEntry a, BucketEntry b) {
                        // Long.compare yields only -1, 0 or 1, so negating it is exact; this is
                        // the newest-first order used for every other sort type.
                        return -Long.compare(a.dateTakenMs, b.dateTakenMs);
                    }
                };
                break;
        }
        Collections.sort(list, comparator);
        return list.toArray(new BucketEntry[list.size()]);
    }

    private static void collect(JobContext jc, ContentResolver resolver, Uri uri,
            LinkedHashMap<Integer, BucketEntry> buckets) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, PROJECTION, null, null, "datetaken DESC");
            if (cursor == null) {
                Log.w(TAG, "cannot open the media store: " + uri);
                return;
            }
            while (cursor.moveToNext()) {
                // Checked on each row, so cancellation stops a long cursor part way through.
                if (jc.isCancelled()) return;
                int id = cursor.getInt(0);
                BucketEntry entry = buckets.get(id);
                String data = cursor.getString(2);
                // The folder is the parent directory of the file path; a row with a null path adds
                // no folder.
                String folder = data == null ? null : new File(data).getParent();
                long date = cursor.getLong(3);
                if (entry == null) {
                    // The first row seen for a bucket gives its name; later rows only add folders
                    // and may raise the date.
                    entry = new BucketEntry(id, cursor.getString(1), folder);
                    buckets.put(id, entry);
                } else if (folder != null) {
                    entry.bucketFullPaths.add(folder);
                }
                // Keeps the newest date across rows and both queries: an image at 1000 ms and then
                // a video at 5000 ms leave 5000 ms and 5 s. A date of 0 or below never replaces
                // the starting 0.
                if (date > entry.dateTakenMs) {
                    entry.dateTakenMs = date;
                    entry.dateTaken = (int) (date / 1000);
                }
            }
        } catch (RuntimeException e) {
            // A failure while reading keeps whatever entries were already merged.
            Log.w(TAG, "cannot read the buckets of " + uri, e);
        } finally {
            // Runs on every path, the early returns included.
            Utils.closeSilently(cursor);
        }
    }

    /** Whether the user tied the bucket's album to the calendar (preference "connect_calendar"). */
    public static boolean isConnectCal(Context context, int bucketId) {
        // Keyed by the bucket id as a string; a bucket never set reads false.
        return context.getSharedPreferences("connect_calendar", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(bucketId), false);
    }
}
