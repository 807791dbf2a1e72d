/*
 * Turns the comma-separated ids of its path into one media store query and keeps the resulting
 * item paths until a change is seen. getMediaItem and getMediaItemCount both start from that
 * cached list. reload drops the list when the image or video tables have changed, so the next read
 * queries again. clearMediaStoreDirty resets the notifier after a change has been taken in.
 */
package com.teltario.gallery.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;

import java.util.ArrayList;

/**
 * The photos and videos of one place: the media ids that its path names ("/place/ZOOM/3,7"),
 * newest first. Ids the media store no longer has are left out; it reloads when the store
 * changes.
 */
public class PlaceAlbum extends MediaSet {
    private static final String TAG = "PlaceAlbum";
    /**
     * The files table holds images and videos alike, so one query finds both kinds and their
     * media_type.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private final EPhotoApp mApplication;
    private final String[] mIds;
    private final ChangeNotifier mNotifier;
    private ArrayList<Path> mItems;

    public PlaceAlbum(Path path, EPhotoApp application, String ids) {
        super(path, nextVersionNumber());
        mApplication = application;
        // "3,7" gives the ids "3" and "7", each passed as its own selection argument.
        mIds = ids.split(",");
        mNotifier = new ChangeNotifier(this, new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}, application);
    }

    /** The paths of the ids the store has, read once and again after a change. */
    private synchronized ArrayList<Path> getItemPaths() {
        // The cached list stays until reload clears it after a store change.
        if (mItems != null) return mItems;
        ArrayList<Path> items = new ArrayList<Path>();
        StringBuilder where = new StringBuilder("_id IN (");
        // One placeholder per id: two ids give "_id IN (?,?)".
        for (int i = 0; i < mIds.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(')');
        Cursor cursor = mApplication.getContentResolver().query(FILES_URI,
                new String[] {"_id", "media_type"}, where.toString(), mIds, "datetaken DESC, _id DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is media_type; any row that is not a video gets an image path.
                    boolean isVideo = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    items.add((isVideo ? LocalVideo.ITEM_PATH : LocalImage.ITEM_PATH).getChild(cursor.getLong(0)));
                }
            } finally {
                Utils.closeSilently(cursor);
            }
        }
        // Rows the store no longer has simply return nothing, so the list can be shorter than
        // mIds.
        mItems = items;
        return items;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<Path> paths = getItemPaths();
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // The bound keeps the loop inside the list; a start past the end gives an empty result.
        for (int i = start; i < Math.min(paths.size(), start + count); i++) {
            MediaItem item = dataManager.getMediaItem(paths.get(i));
            // Paths the data manager cannot resolve are skipped, so fewer than count items can
            // come back.
            if (item != null) result.add(item);
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        return getItemPaths().size();
    }

    @Override
    public String getName() {
        // Every place album gets the same name.
        return mApplication.getResources().getString(R.string.places);
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            // Clearing the cache makes the next read query the store again with the same ids.
            mItems = null;
        }
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        mNotifier.clearDirty();
    }
}
