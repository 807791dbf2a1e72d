/*
 * Lists the media of one location group. It queries the location provider for rows of that group
 * type, newest first, and resolves each row to a local image or video through the data manager.
 * The item count is cached until reload sees, through its ChangeNotifier, that the location table
 * changed; reload then takes a new version and drops the cached count. clearMediaStoreDirty resets
 * the notifier's dirty state.
 */
package com.teltario.gallery.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.LocationProviderHelper;
import com.teltario.gallery.provider.LocationTable;

import java.util.ArrayList;

/**
 * The album of one place under the LocationAlbumSet: the images and videos that the location
 * table groups under the group type, newest first. It reloads when the location table changes.
 */
public class LocationAlbum extends MediaSet {
    private static final String TAG = "LocationAlbum";

    private final EPhotoApp mApplication;
    private final int mGroupType;
    private final ChangeNotifier mNotifier;
    /**
     * -1 means not yet counted. reload resets it when the table changes, so the next
     * getMediaItemCount queries again.
     */
    private int mCachedCount = -1;

    public LocationAlbum(Path path, EPhotoApp application, int groupType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mGroupType = groupType;
        mNotifier = new ChangeNotifier(this, new Uri[] {LocationTable.CONTENT_URI}, application);
    }

    /** The name of group 0, the items whose place is unknown. */
    public static String getUnknownName(Context context) {
        return context.getResources().getString(R.string.item_location_unknown);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // start and count page the query in the provider. Rows are ordered newest date taken
        // first, with the higher id breaking ties, so rows with equal dates keep the same order
        // across pages.
        Cursor cursor = LocationProviderHelper.query(mApplication.getContentResolver(),
                "_group_type=?", new String[] {String.valueOf(mGroupType)}, start, count, "datetaken DESC, _id DESC");
        if (cursor == null) return result;
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Media type 3, the media store's video type, selects the video item path; any
                // other value selects the image path, with the row's _id as the item id.
                boolean isVideo = cursor.getInt(cursor.getColumnIndex("media_type")) == 3;
                MediaItem item = (MediaItem) dataManager.getMediaObject(
                        (isVideo ? LocalVideo.ITEM_PATH : LocalImage.ITEM_PATH).getChild(id));
                // Rows the data manager cannot resolve are skipped, so a page may hold fewer than
                // count items.
                if (item != null) result.add(item);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == -1) {
            mCachedCount = LocationProviderHelper.queryGroupCount(mApplication.getContentResolver(), mGroupType);
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        String name = LocationProviderHelper.queryGroupName(mApplication.getContentResolver(), mGroupType);
        // A group with no stored name falls back to the localized unknown-place name.
        return name == null ? getUnknownName(mApplication.getAndroidContext()) : name;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public long reload() {
        // Only a change reported by the notifier takes a new version and drops the cached count.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        mNotifier.clearDirty();
    }
}
