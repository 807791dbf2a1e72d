/*
 * loadGroup reads the group at a row position of the group query, then its labels and name. It
 * then lists the images that the cover query finds for those labels. Both the constructor and
 * reload call it, and reload does so only after the group, album or label tables have changed.
 * getMediaItem and getMediaItemCount read the list that the latest load left.
 * getPresnetFaceIdsArray checks the group's labels against the label table each time it is called.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.SmartAlbumProviderHelper;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartGroupProviderHelper;
import com.teltario.gallery.provider.SmartGroupTable;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.gallery.settings.SettingUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * The album of a smart group ("/smart/group/album/POSITION", the group's row in
 * SUCH_SMART_TABLE_GROUP as SmartGroupScrollView lists them): the images in which at least two of
 * the group's people appear, the most of them first.
 */
public class SmartGroupAlbum extends MediaSet {
    private static final String TAG = "SmartGroupAlbum";

    private final EPhotoApp mApplication;
    private final ContentResolver mResolver;
    /**
     * This is the row index in the group query, not a group id: if the rows shift, the album
     * follows whatever row is now at that index.
     */
    private final int mPosition;
    private final ChangeNotifier mNotifier;
    /**
     * -1 until a row is found. A later load that finds no row keeps the last id and name.
     */
    private int mGroupId = -1;
    private String mName = "";
    private Integer[] mFaceIds;
    private ArrayList<Path> mItems = new ArrayList<Path>();

    public SmartGroupAlbum(Path path, EPhotoApp application, int position) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mPosition = position;
        mNotifier = new ChangeNotifier(this, new Uri[] {SmartGroupTable.CONTENT_URI,
                SmartAlbumTable.CONTENT_URI, SmartLabelTable.CONTENT_URI}, application);
        // Loading here makes the name and items ready before the first reload.
        loadGroup();
    }

    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** The labels of the group's people; null when the group's row is gone. */
    public Integer[] getFaceIds() {
        return mFaceIds;
    }

    /** The group's labels that are still people of their own (not merged into another). */
    public ArrayList<Integer> getPresnetFaceIdsArray() {
        ArrayList<Integer> present = new ArrayList<Integer>();
        if (mFaceIds == null) return present;
        Map<Integer, Integer> labels = SmartLabelProviderHelper.query(mResolver);
        for (Integer id : mFaceIds) {
            Integer value = labels.get(id);
            // A label counts when the label table maps it to itself: with 5→5 and 8→5, the group
            // [5, 8] gives [5].
            if (value != null && value.intValue() == id.intValue()) present.add(id);
        }
        return present;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public int getMediaItemCount() {
        return mItems.size();
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // The bound clips the range to the list, so a start past the end gives an empty result.
        for (int i = start; i < Math.min(start + count, mItems.size()); i++) {
            MediaItem item = dataManager.getMediaItem(mItems.get(i));
            // Paths the data manager cannot resolve are skipped.
            if (item != null) result.add(item);
        }
        return result;
    }

    @Override
    public synchronized long reload() {
        // A change to any of the three watched tables reloads the whole group.
        if (mNotifier.isDirty()) {
            loadGroup();
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    private void loadGroup() {
        Cursor cursor = null;
        // Cleared first, so a missing row leaves null labels and an empty list.
        mFaceIds = null;
        try {
            cursor = SmartGroupProviderHelper.query(mResolver, null);
            // moveToPosition fails when the query has no more than mPosition rows.
            if (cursor != null && cursor.moveToPosition(mPosition)) {
                // Columns are read by place: 0 the group id, 1 the label list, 2 the name.
                mGroupId = cursor.getInt(0);
                ArrayList<Integer> labels = SmartGroupProviderHelper.getGroupListArray(cursor.getString(1));
                mFaceIds = labels.toArray(new Integer[labels.size()]);
                // A null name becomes "" so getName never returns null.
                mName = cursor.getString(2) == null ? "" : cursor.getString(2);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        ArrayList<Path> items = new ArrayList<Path>();
        // An empty or missing group skips the image query and ends with no items.
        if (mFaceIds != null && mFaceIds.length > 0) {
            try {
                cursor = SmartAlbumProviderHelper.queryGroupCover(mResolver, 0,
                        SettingUtils.isRawFileDisplay(mApplication.getAndroidContext()), mFaceIds);
                // The column index is looked up once, and only when there is a cursor.
                int idIndex = cursor == null ? -1 : cursor.getColumnIndex("image_id");
                while (cursor != null && cursor.moveToNext()) {
                    items.add(LocalImage.ITEM_PATH.getChild(cursor.getInt(idIndex)));
                }
            } finally {
                Utils.closeSilently(cursor);
            }
        }
        // The new list replaces the old one only once it is complete.
        mItems = items;
    }
}
