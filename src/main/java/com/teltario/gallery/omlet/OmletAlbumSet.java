package com.teltario.gallery.omlet;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.util.SparseArray;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mobisocial.osm.IOsmService;

/**
 * The Omlet albums of one kind (the chats): each Omlet feed is an album. The feeds are read in
 * pages in the background (executeLoadSubMediaSetsTask); a reload only starts that load when the
 * feeds have changed and reports the version the finished load sets. Without the Omlet app
 * there are no feeds and the set stays empty.
 */
public abstract class OmletAlbumSet extends MediaSet {

    /** The feed columns that cursorToObject reads, in this order. */
    protected static final String[] OMLET_ALBUM_PROJECTION = {
            "Id",
            "Name",
            "Kind",
            "MemberCount",
            "Identifier",
            "NumUnread",
            "NumUnreadPictures",
            "NumUnreadVideos",
            "ThumbnailHash",
            "Writable",
            "RenderableTime"
    };

    protected final EPhotoApp mApplication;
    protected ChangeNotifier mNotifier;
    /** The albums shown; a reload after the first load fills mAlbumsToUpdate and swaps it in. */
    protected ArrayList<OmletAlbum> mAlbums;
    protected ArrayList<OmletAlbum> mAlbumsToUpdate;
    /** Sorted copies of mAlbums by sort type, dropped whenever the albums change. */
    protected final SparseArray<ArrayList<OmletAlbum>> mRecordItems =
            new SparseArray<ArrayList<OmletAlbum>>(3);
    /** Bumped by every load; a page task of an older load drops its result. */
    protected volatile int mLoadSubMediaSetsSerial = 0;
    protected final AtomicInteger mTaskCount = new AtomicInteger(0);
    protected volatile boolean mFirstInitComplete = false;

    public OmletAlbumSet(Path path, EPhotoApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
    }

    /** The first page of albums of the current load. */
    protected abstract ArrayList<OmletAlbum> loadSubMediaSets();

    /** Loads the albums in the background under the given serial. */
    protected abstract void executeLoadSubMediaSetsTask(int serial);

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            if (mAlbums == null) mAlbums = new ArrayList<OmletAlbum>();
            executeLoadSubMediaSetsTask(++mLoadSubMediaSetsSerial);
        }
        return mDataVersion;
    }

    @Override
    public synchronized int getSubMediaSetCount() {
        return mAlbums == null ? 0 : mAlbums.size();
    }

    @Override
    public synchronized MediaSet getSubMediaSet(int index) {
        return mAlbums == null || index < 0 || index >= mAlbums.size() ? null : mAlbums.get(index);
    }

    public void fakeChange() {
        if (mNotifier != null) mNotifier.fakeChange();
    }

    /** Whether the first object of a feed (the cursor's current row) has its blob on the device. */
    protected static boolean isBlobAvailable(EPhotoApp app, Cursor objectCursor) {
        boolean[] available = countAvailableBlobsOfRow(app, objectCursor);
        return available != null && available.length > 0 && available[0];
    }

    private static boolean[] countAvailableBlobsOfRow(EPhotoApp app, Cursor objectCursor) {
        IOsmService osm = OmletServiceBinder.getInstance(app.getAndroidContext());
        if (osm == null) return new boolean[] {true};
        try {
            byte[] hash = objectCursor.getBlob(objectCursor.getColumnIndex("thumbnailHash"));
            if (hash == null) hash = objectCursor.getBlob(objectCursor.getColumnIndex("GifHash"));
            if (hash == null) hash = objectCursor.getBlob(objectCursor.getColumnIndex("FileHash"));
            if (hash == null) return new boolean[] {false};
            Uri[] uris = {Uri.parse("content://mobisocial.osm/blobs/" + com.coremedia.iso.Hex.encodeHex(hash))};
            boolean[] available = osm.isBlobAvailableMulti(uris);
            requestBlobs(app, objectCursor, available, uris,
                    objectCursor.getColumnIndex("Id"), objectCursor.getColumnIndex("FeedId"),
                    objectCursor.getColumnIndex("senderId"));
            return available;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One flag per row of the cursor: whether that object's blob is on the device. The cursor is
     * read from its first row; without the service every row counts as available.
     */
    protected static boolean[] countAvailableBlobs(EPhotoApp app, Cursor objectCursor) {
        int count = objectCursor.getCount();
        boolean[] available = new boolean[count];
        if (!objectCursor.moveToFirst()) return available;
        int i = 0;
        do {
            boolean[] row = countAvailableBlobsOfRow(app, objectCursor);
            available[i++] = row != null && row.length > 0 && row[0];
        } while (objectCursor.moveToNext());
        return available;
    }

    /**
     * Asks the Omlet service for the blobs that aren't on the device yet; it tells
     * OmletServiceBinder's handler when each arrives. The cursor is left where it was.
     */
    protected static void requestBlobs(EPhotoApp app, Cursor objectCursor, boolean[] available,
            Uri[] uris, int idColumnIndex, int feedIdColumnIndex, int senderIdColumnIndex) {
        final IOsmService osm = OmletServiceBinder.getInstance(app.getAndroidContext());
        if (osm == null || available == null) return;
        final Messenger messenger = OmletServiceBinder.getMessenger(app.getAndroidContext(),
                app.getDataManager());
        if (messenger == null) return;
        int position = objectCursor.getPosition();
        final ArrayList<Uri> missing = new ArrayList<Uri>();
        final ArrayList<Bundle> datas = new ArrayList<Bundle>();
        for (int i = 0; i < available.length && i < uris.length; ++i) {
            if (available[i] || !objectCursor.moveToPosition(position + i)) continue;
            missing.add(uris[i]);
            datas.add(OmletItem.getBlobRequestData(objectCursor.getInt(idColumnIndex),
                    objectCursor.getInt(feedIdColumnIndex), objectCursor.getInt(senderIdColumnIndex), false));
        }
        objectCursor.moveToPosition(position);
        if (missing.isEmpty()) return;
        AsyncTaskUtil.executeInParallel(new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    osm.requestBlobs(missing.toArray(new Uri[missing.size()]), messenger,
                            datas.toArray(new Bundle[datas.size()]));
                } catch (Exception e) {
                }
                return null;
            }
        });
    }
}
