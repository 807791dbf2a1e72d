/*
 * Shared base of the per-cloud album sets. It holds the album list and the state that a cloud's
 * reload and sync chain write, and it reads folder-table rows into AlbumEntry objects. Column
 * indexes live in static fields, so setCursorIndex must run on a cursor before cursorToAlbumObject
 * reads rows from it; getAlbumData does both for a single row. setSortType only records a change
 * in mSortNotify, and the subclass's reload rebuilds mAlbums from it. getSubMediaSet and
 * getSubMediaSetCount read whatever mAlbums the last reload produced.
 */
package com.teltario.gallery.cloud.CFS;

import android.content.ContentResolver;
import android.database.Cursor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;

/**
 * Root set of one cloud's albums, read from the folder table of the cloud file service. The
 * per-cloud sets fill mAlbums in reload and start the cloud's sync.
 */
public abstract class CFSAlbumSet extends MediaSet {
    protected EPhotoApp mApplication;
    protected ChangeNotifier mNotifier;
    protected ChangeNotifier mCoverNotifier;
    protected int mType;
    protected String mName;
    /**
     * 21 is the default sort, which CFSFolderAlbumSet maps to createtime DESC, newest first.
     */
    protected int mSortType = 21;
    /**
     * Set by setSortType on a real change, and cleared by the subclass's reload after it rebuilds
     * the list.
     */
    protected boolean mSortNotify;
    protected ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    protected ArrayList<Long> mAlbumIds = new ArrayList<Long>();
    protected boolean mIsImageSyncDone;
    protected boolean mIsVideoSyncDone;
    protected int mSyncResult;
    protected MediaSet.SyncListener mSyncListener;

    /**
     * These are shared by every instance and every cursor. Each value is the index the last
     * setCursorIndex call found, and getColumnIndex gives -1 for a column the cursor lacks.
     */
    private static int sColumnId;
    private static int sColumnCloudId;
    private static int sColumnCloudType;
    private static int sColumnName;
    private static int sColumnUserId;
    private static int sColumnCreateTime;
    private static int sColumnModifyTime;
    private static int sColumnCover;

    public CFSAlbumSet(Path path, long version) {
        super(path, version);
    }

    /**
     * "/x/image" lists photos only, "/x/video" videos only, anything else both.
     */
    public static int getTypeFromPath(Path path) {
        String[] name = path.split();
        // A path with fewer than two segments, such as "/asus", is rejected; "/asus/all" gives the
        // combined image and video mask.
        if (name.length < 2) {
            throw new IllegalArgumentException(path.toString());
        }
        if ("image".equals(name[1])) return MediaObject.MEDIA_TYPE_IMAGE;
        if ("video".equals(name[1])) return MediaObject.MEDIA_TYPE_VIDEO;
        return MediaObject.MEDIA_TYPE_IMAGE | MediaObject.MEDIA_TYPE_VIDEO;
    }

    public static synchronized void setCursorIndex(Cursor cursor) {
        if (cursor == null) return;
        sColumnId = cursor.getColumnIndex("_id");
        sColumnCloudId = cursor.getColumnIndex("cloud_id");
        sColumnCloudType = cursor.getColumnIndex("cloud_type");
        sColumnName = cursor.getColumnIndex("name");
        sColumnUserId = cursor.getColumnIndex("user_id");
        sColumnCreateTime = cursor.getColumnIndex("createtime");
        sColumnModifyTime = cursor.getColumnIndex("lastmodifytime");
        sColumnCover = cursor.getColumnIndex("cover_cloud_id");
    }

    public static AlbumEntry cursorToAlbumObject(Cursor cursor) {
        AlbumEntry entry = new AlbumEntry();
        entry.id = cursor.getLong(sColumnId);
        entry.cloudId = cursor.getString(sColumnCloudId);
        entry.cloudType = cursor.getInt(sColumnCloudType);
        entry.title = cursor.getString(sColumnName);
        entry.userId = cursor.getString(sColumnUserId);
        entry.dateCreated = cursor.getLong(sColumnCreateTime);
        entry.dateEdited = cursor.getLong(sColumnModifyTime);
        entry.coverCloudId = cursor.getString(sColumnCover);
        return entry;
    }

    /**
     * Returns null when no folder row has this id.
     */
    public static AlbumEntry getAlbumData(ContentResolver resolver, long id) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CFSScheme.FOLDER_URI, CFSScheme.ALBUM_PROJECTION, "_id=?",
                    new String[] { String.valueOf(id) }, null);
            // Only the first matching row is read, and the finally block closes the cursor on this
            // return too.
            if (cursor != null && cursor.moveToNext()) {
                setCursorIndex(cursor);
                return cursorToAlbumObject(cursor);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        // The index must lie in 0 to getSubMediaSetCount() - 1, or the list throws.
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public void setSortType(int sortType) {
        // Setting the current value again leaves mSortNotify unchanged, so no reload is forced.
        if (mSortType != sortType) {
            mSortType = sortType;
            mSortNotify = true;
        }
    }

    public String getCurrentAccount() {
        return null;
    }
}
