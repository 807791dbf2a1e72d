/*
 * Sorts media items into location groups. Each item's coordinates are reverse-geocoded to a place
 * name, each name is tied to an integer group key, and the item's row is inserted into or updated
 * in the location provider. Key 0 is held by the unknown-location name, and new keys come from
 * LastKeyHashMap.genNextKey over the key-to-name map. groupByLocation names a whole array and
 * either hands finished ranges to an UpdateCallback or writes them itself through the range form
 * of writeToLocationProvider. loadExistGroupName seeds the name map from stored groups through
 * loadBucketEntries, so a name seen before keeps its key. Other helpers fill in missing group
 * addresses and open the place page behind network and permission checks.
 */
package com.teltario.gallery.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.common.LastKeyHashMap;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.cta.CtaChecker;
import com.teltario.gallery.place.CNfragment.NetworkSettingFragment;
import com.teltario.gallery.provider.LocationProviderHelper;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.ui.PermissionDialog;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class LocationUtils {
    private static final String TAG = "LocationUtils";

    /**
     * Gives one media row the key of a name: a known name reuses its stored key, a new name takes
     * the next free key, and a null name falls back to the unknown string. It returns false only
     * when the job is cancelled before the provider is touched.
     */
    public static boolean writeToLocationProvider(ThreadPool.JobContext jc, Context context, long id, String name) {
        int k;
        Map<String, Integer> name_map = loadExistGroupName(context);
        // Pins the unknown name to key 0, the same key the overflow fallback below uses, so both
        // cases end in one group.
        name_map.put(LocationAlbum.getUnknownName(context), 0);
        // The inverse map is what genNextKey scans for the next key; if two names share a key, the
        // one met last in keySet order wins.
        LastKeyHashMap<Integer, String> key_map = extractGroupName(name_map);
        if (name == null) {
            name = context.getResources().getString(R.string.item_location_unknown);
        }
        if (name_map.get(name) != null) {
            k = name_map.get(name).intValue();
        } else {
            k = LastKeyHashMap.genNextKey(key_map, Integer.MAX_VALUE);
            // A -1 result is logged as overflow, and the item goes to the unknown group, key 0.
            if (-1 == k) {
                Log.e(TAG, "LastKeyHashMap.genNextKey is overflow");
                name = context.getResources().getString(R.string.item_location_unknown);
                k = 0;
            }
        }
        // The check comes after the key is chosen but before any provider read or write, so a
        // cancelled job leaves the database as it was.
        if (jc.isCancelled()) {
            Log.v(TAG, "writeToLocationProvider jc cancel before update db");
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        boolean notify = false;
        // The MediaStore row gives the column values copied into the location row.
        ContentValues row = MediaStoreHelper.find(cr, id);
        ContentValues info = LocationProviderHelper.find(cr, id);
        if (info == null) {
            LocationProviderHelper.insert(cr, row, k, name, null);
        } else if (!Integer.valueOf(k).equals(info.getAsInteger("_group_type"))) {
            notify = true;
            LocationProviderHelper.update(cr, id, row, k, name, null);
        }
        if (notify) {
            LocationProviderHelper.notifyChange(cr);
        }
        return true;
    }

    /**
     * Writes items[start, end) using keys from type[] and names from key_map. Cancellation is
     * checked after each item, so earlier items stay written, and notifyChange is skipped even if
     * some rows were updated. Example: start 0, end 3, cancelled after item 1: items 0 and 1 are
     * written, and observers are not told.
     */
    public static boolean writeToLocationProvider(ThreadPool.JobContext jc, Context context, SmallItem[] items, int[] type, int start, int end, Map<Integer, String> key_map) {
        ContentResolver cr = context.getContentResolver();
        boolean notify = false;
        int k = start;
        while (k < end) {
            SmallItem item = items[k];
            int group_type = type[k];
            String group_name = key_map.get(Integer.valueOf(type[k]));
            ContentValues info = LocationProviderHelper.find(cr, item.id);
            if (info == null) {
                LocationProviderHelper.insert(cr, item.values, group_type, group_name, null);
            } else if (group_type != info.getAsInteger("_group_type").intValue()) {
                notify = true;
                LocationProviderHelper.update(cr, item.id, item.values, group_type, group_name, null);
            }
            if (jc.isCancelled()) {
                Log.w(TAG, "jc cancel at writeToLocationProvider");
                return false;
            }
            k++;
        }
        if (notify) {
            LocationProviderHelper.notifyChange(cr);
        }
        return true;
    }

    /**
     * Stored groups come sorted by count, largest first (sort code 30). If a name appears in two
     * groups, the later entry overwrites the earlier one, so the smaller group's key wins.
     */
    public static Map<String, Integer> loadExistGroupName(Context context) {
        Map<String, Integer> name_map = new HashMap();
        for (BucketHelper.BucketEntry entry : loadBucketEntries(context, 30)) {
            name_map.put(entry.bucketName, Integer.valueOf(entry.bucketId));
        }
        return name_map;
    }

    /**
     * Geocodes items in array order and writes each item's key into type[k]. is_done[0] is reset
     * to false and becomes true once any address comes back null. It returns false if the job is
     * cancelled or the listener returns false.
     */
    public static boolean groupByLocation(ThreadPool.JobContext jc, Context context, SmallItem[] items, int[] type, UpdateCallback listener, Map<String, Integer> name_map, boolean[] is_done) {
        if (name_map == null) {
            // A null map is replaced by a local one, so new names are then not visible to the
            // caller; a map that is passed in is changed in place.
            name_map = new HashMap();
        }
        ReverseGeocoder geocoder = new ReverseGeocoder(context);
        long intervalBase = System.currentTimeMillis();
        long prevTime = System.currentTimeMillis();
        // Partial results are reported to the listener at growing intervals
        long[] intervalTable = new long[]{500, 1000, 2000};
        // leadPos is the first index not yet reported to the listener.
        int leadPos = 0;
        // Reports fire after more than 500 ms, then 1000 ms more, then every 2000 ms, because
        // tableIdx stops at the last entry.
        int tableIdx = 0;
        is_done[0] = false;
        name_map.put(LocationAlbum.getUnknownName(context), 0);
        LastKeyHashMap<Integer, String> key_map = extractGroupName(name_map);
        int k = 0;
        while (k < items.length) {
            long t1 = System.currentTimeMillis();
            String name = geocoder.computeAddress(items[k].lat, items[k].lng);
            long t2 = System.currentTimeMillis();
            if (name == null) {
                name = context.getResources().getString(R.string.item_location_unknown);
                is_done[0] = true;
            }
            // Looks the name up after any unknown fallback, so every unresolved address shares key
            // 0.
            Integer key = name_map.get(name);
            if (key == null) {
                int n_key = LastKeyHashMap.genNextKey(key_map, Integer.MAX_VALUE);
                if (-1 == n_key) {
                    Log.e(TAG, "LastKeyHashMap.genNextKey is overflow");
                    // Renaming to unknown keeps the name and key maps consistent with key 0.
                    name = context.getResources().getString(R.string.item_location_unknown);
                    n_key = 0;
                }
                type[k] = n_key;
            } else {
                type[k] = key.intValue();
            }
            // Both maps are updated at once, so the next item with the same name reuses this key,
            // and genNextKey sees that the key is taken.
            name_map.put(name, Integer.valueOf(type[k]));
            key_map.put(Integer.valueOf(type[k]), name);
            if (listener != null) {
                long curTime = System.currentTimeMillis();
                // The last item always flushes the rest, [leadPos, length), whatever the timer
                // says.
                if (k == items.length - 1) {
                    if (!listener.onUpdate(jc, items, type, leadPos, items.length, key_map)) {
                        return false;
                    }
                } else if (curTime - intervalBase > intervalTable[tableIdx]) {
                    // Reports the range [lastPos, k + 1). Example: if items 0 to 6 are done at 600
                    // ms, the listener gets [0, 7), and leadPos becomes 7.
                    int lastPos = leadPos;
                    leadPos = k + 1;
                    if (!listener.onUpdate(jc, items, type, lastPos, leadPos, key_map)) {
                        return false;
                    }
                    tableIdx = Math.min(tableIdx + 1, intervalTable.length - 1);
                    intervalBase = curTime;
                }
            }
            // Cancellation is checked after reporting, so the listener may already have received
            // the current item.
            if (jc.isCancelled()) {
                Log.w(TAG, "requestSync jc cancel at geocoder computeAddress");
                return false;
            }
            k++;
        }
        // Without a listener nothing was written during the loop, so all items are written here in
        // one pass.
        if (listener == null) {
            return writeToLocationProvider(jc, context, items, type, 0, items.length, key_map);
        }
        return true;
    }

    /**
     * Builds one entry per stored group with a key above 0, so the unknown group (key 0) is left
     * out. Coordinates, date and path come from whichever of the group's rows SQLite returns for
     * that group.
     */
    public static BucketHelper.BucketEntry[] loadBucketEntries(Context context, int sortType) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<BucketHelper.BucketEntry> entries = new ArrayList();
        String sortOrder = getSortOrder(sortType);
        Cursor cursor = null;
        try {
            // The selection puts GROUP BY and HAVING after an always-true 1. This gives one row
            // per group key only if the helper places the selection verbatim after WHERE.
            cursor = LocationProviderHelper.query_with_count(cr, "1 group by _group_type having _group_type > 0", null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int group_type = cursor.getInt(cursor.getColumnIndex("_group_type"));
                    String group_name = cursor.getString(cursor.getColumnIndex("_group_name"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    // The bucket path is the file's directory, for example /sdcard/DCIM/a.jpg
                    // becomes /sdcard/DCIM/.
                    BucketHelper.BucketEntry entry = new BucketHelper.BucketEntry(group_type, group_name, FilenameUtils.getFullPath(path));
                    // Seconds by integer division, for example 1500 ms becomes 1.
                    entry.dateTaken = (int) (dateTaken / 1000);
                    entry.dateTakenMs = dateTaken;
                    entry.latitude = lat;
                    entry.longitude = lng;
                    entry.isConCal = false;
                    entries.add(entry);
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return entries.toArray(new BucketHelper.BucketEntry[entries.size()]);
    }

    /**
     * Gives the groups stored without an address (the rows written by name only) the address of
     * their first item's place, so that a later locale check can read its language.
     */
    public static void updateGroupAddress(Context context) {
        ContentResolver cr = context.getContentResolver();
        ReverseGeocoder geocoder = new ReverseGeocoder(context);
        Cursor cursor = null;
        try {
            cursor = LocationProviderHelper.query(cr,
                    "_group_type>0 AND _group_address IS NULL group by _group_type", null, "_id");
            while (cursor != null && cursor.moveToNext()) {
                int groupType = cursor.getInt(cursor.getColumnIndex("_group_type"));
                Address address = geocoder.lookupAddress(cursor.getDouble(cursor.getColumnIndex("latitude")),
                        cursor.getDouble(cursor.getColumnIndex("longitude")), true);
                // A failed lookup leaves the address NULL, so the next call selects and retries
                // that group.
                if (address == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("_group_address", ReverseGeocoder.convertToString(address));
                // Writes the address to every row of the group, not only to the row that was
                // sampled.
                cr.update(LocationTable.CONTENT_URI, values, "_group_type=?",
                        new String[] {String.valueOf(groupType)});
            }
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Inverts name to key into key to name. When names share a key, the one met last in keySet
     * order wins.
     */
    private static LastKeyHashMap<Integer, String> extractGroupName(Map<String, Integer> name_map) {
        LastKeyHashMap<Integer, String> key_map = new LastKeyHashMap();
        for (String name : name_map.keySet()) {
            key_map.put(name_map.get(name), name);
        }
        return key_map;
    }

    /**
     * Codes 21 and 22 sort by date, with _id breaking ties in the same direction; 29 and 20 sort
     * by name; 30 and 31 sort by item count. Any other code is logged and sorts like 30.
     */
    private static String getSortOrder(int type) {
        if (type == 21) {
            return "datetaken DESC, _id DESC";
        }
        if (type == 22) {
            return "datetaken ASC, _id ASC";
        }
        if (type == 29) {
            return "_group_name ASC";
        }
        if (type == 20) {
            return "_group_name DESC";
        }
        if (type == 30) {
            return "_group_count DESC";
        }
        if (type == 31) {
            return "_group_count ASC";
        }
        Log.w(TAG, "getSortOrder failed, redirect to sort by number desc");
        return "_group_count DESC";
    }

    public static void showLocationMapView(final Activity activity, final AlertDialog dialog, final PermissionDialog.NewDialogListener listener, final Runnable runnable) {
        // Connectivity is sampled now, so startPlacePage judges the state at call time, not the
        // state once permission is granted.
        final NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without the CTA permission, the user is asked for it; refused, this call does nothing.
        CtaChecker.runWithPermission(activity, new Runnable() {
            @Override
            public void run() {
                startPlacePage(activity, info, dialog, listener, runnable);
            }
        });
    }

    /**
     * Checks, in order, connectivity, then phone permission (only on a CN SKU or CTA build), then
     * location permission (skipped on a CN SKU). The runnable runs, and true is returned, only
     * when every check passes.
     */
    private static boolean startPlacePage(Activity activity, NetworkInfo info, AlertDialog dialog, PermissionDialog.NewDialogListener listener, Runnable runnable) {
        AlertDialog localDialog;
        if (info == null || !info.isConnected()) {
            // The network dialog is suppressed once the activity's preference
            // network_do_not_show_again is true.
            if (!activity.getPreferences(0).getBoolean("network_do_not_show_again", false)) {
                new NetworkSettingFragment().show(activity.getFragmentManager(), "network_setting_dialog");
            }
            return false;
        } else if (!EPhotoUtils.hasPhonePermission(activity) && (CloudUtils.isCNSku() || CloudUtils.isCTA())) {
            localDialog = EPhotoUtils.showLocationPermissionDialog(activity, dialog, runnable, 4);
            // A dialog is passed to the listener only when both the dialog and the listener are
            // non-null.
            if (!(localDialog == null || listener == null)) {
                listener.onNewDialog(localDialog);
            }
            return false;
        } else if (EPhotoUtils.hasLocationPermission(activity) || CloudUtils.isCNSku()) {
            runnable.run();
            return true;
        } else {
            localDialog = EPhotoUtils.showLocationPermissionDialog(activity, dialog, runnable, 3);
            if (!(localDialog == null || listener == null)) {
                listener.onNewDialog(localDialog);
            }
            return false;
        }
    }

    /**
     * Receives the range [start, end) of items whose keys are filled in type[]. Returning false
     * makes groupByLocation stop and return false.
     */
    public interface UpdateCallback {
        boolean onUpdate(ThreadPool.JobContext jc, SmallItem[] items, int[] type, int start, int end, Map<Integer, String> key_map);
    }

    /**
     * Takes its cancel state from a task attached later. A cancel() before setTask does nothing
     * and is not remembered. get returns null, isDone returns false, and waitDone returns at once.
     * The three synchronized methods lock on this object.
     */
    public static class RequestTask implements Future<Integer> {
        private Future<Integer> mTask = null;

        public synchronized void setTask(Future<Integer> task) {
            this.mTask = task;
        }

        public synchronized void cancel() {
            if (this.mTask != null) {
                this.mTask.cancel();
            }
        }

        // Without an attached task the request counts as cancelled
        public synchronized boolean isCancelled() {
            if (this.mTask != null) {
                return this.mTask.isCancelled();
            }
            return true;
        }

        public Integer get() {
            return null;
        }

        public boolean isDone() {
            return false;
        }

        public void waitDone() {
        }
    }

    /**
     * Holds a media id, its coordinates and its MediaStore column values. compareTo puts the
     * newest datetaken first and breaks ties by the larger id first, for example dates 200 and 100
     * order the 200 item first.
     */
    public static class SmallItem implements Comparable {
        long id;
        double lat;
        double lng;
        ContentValues values;

        public int compareTo(Object another) {
            SmallItem other = (SmallItem) another;
            // The values of both items must hold datetaken, and the argument must be a SmallItem.
            long otherDate = other.values.getAsLong("datetaken");
            long myDate = this.values.getAsLong("datetaken");
            long otherId = other.id;
            long myId = this.id;
            if (otherDate < myDate) {
                return -1;
            }
            if (otherDate == myDate) {
                if (otherId < myId) {
                    return -1;
                }
                if (otherId == myId) {
                    return 0;
                }
                return 1;
            }
            return 1;
        }
    }
}
