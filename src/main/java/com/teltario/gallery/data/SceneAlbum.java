/*
 * Counts and pages through the scene table's images for one merged scene type. Paging is done by
 * the query itself. The count is cached, and reload resets it once the scene table has changed.
 * Items are not cached, so each getMediaItem call queries again.
 */
package com.teltario.gallery.data;

import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.SceneProviderHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;

import java.util.ArrayList;

/**
 * The album of one (merged) scene type under the SceneAlbumSet: the images that the scene table
 * holds for the type, newest first. It reloads when the scene table changes.
 */
public class SceneAlbum extends MediaSet {
    private static final String TAG = "SceneAlbum";

    private final EPhotoApp mApplication;
    private final int mSceneType;
    private final ChangeNotifier mNotifier;
    /**
     * -1 means not counted yet; reload sets it back to -1 after a change.
     */
    private int mCachedCount = -1;

    public SceneAlbum(Path path, EPhotoApp application, int sceneType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mSceneType = sceneType;
        mNotifier = new ChangeNotifier(this, new Uri[] {SceneTable.CONTENT_URI}, application);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // start and count go into the query, so only the rows of the page asked for are read.
        Cursor cursor = SceneProviderHelper.query(mApplication.getContentResolver(),
                SceneUtils.getMergeSceneTypeSelection(mSceneType), null, start, count, "datetaken DESC, _id DESC");
        if (cursor == null) return result;
        try {
            while (cursor.moveToNext()) {
                MediaItem item = (MediaItem) dataManager.getMediaObject(
                        LocalImage.ITEM_PATH.getChild(cursor.getInt(cursor.getColumnIndex("_id"))));
                // Ids the data manager cannot resolve are left out, so a page can hold fewer than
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
            // The count is read once and reused until reload resets it.
            mCachedCount = SceneProviderHelper.queryGroupCount(mApplication.getContentResolver(), mSceneType, null);
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        return SceneTag.getSceneName(mApplication.getAndroidContext(), mSceneType);
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public long reload() {
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            // Only the count needs resetting, since items are always queried fresh.
            mCachedCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        // Resets the notifier so that only later changes mark the album for reload.
        mNotifier.clearDirty();
    }
}
