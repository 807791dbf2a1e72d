/*
 * Presents one social network album's photos from the provider's media table as media objects, one
 * per row. getMediaItem reads a page of rows sorted by album_index then _id, reusing objects the
 * DataManager already holds. reload recounts the rows after the ChangeNotifier on the media uri
 * reports a change, and requestSync asks the web service to fetch the album, marking that notifier
 * dirty when it finishes. Subclasses choose the item path and the image class, and the static
 * helpers look up single rows for the sources' find methods.
 */
package com.teltario.gallery.cloud.SNS;

import android.database.Cursor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CloudAlbum;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.microfilm.util.Future;
import com.teltario.provider.SocialNetworkContract;

import java.util.ArrayList;

/**
 * One social network album: the media rows whose raw_album_id is the album's row id.
 */
public abstract class SNSAlbum extends CloudAlbum {
    /**
     * Column order matters: cursorToPhotoEntry reads by position, so a column moved here must move
     * in the index arguments there too.
     */
    static final String[] MEDIA_PROJECTION = {
            "_id", "media_id", "media_name", "media_mimetype", "raw_album_id", "width", "height",
            "created_time_stamp", "modified_time_stamp", "thumbnail_data", "account", "media_type",
            "media_url"
    };

    protected final EPhotoApp mApplication;
    protected final int mWebSrc;
    private final ChangeNotifier mNotifier;

    public SNSAlbum(Path path, EPhotoApp application, AlbumEntry entry, int webSrc) {
        super(path, nextVersionNumber());
        mApplication = application;
        mData = entry;
        mWebSrc = webSrc;
        mNotifier = new ChangeNotifier(this, SocialNetworkContract.Media.CONTENT_URI, application);
    }

    protected abstract Path getItemPath();

    protected abstract MediaItem newImage(Path path, PhotoEntry entry);

    /**
     * Maps the row at the cursor's current position, so the caller must already have moved onto a
     * row. Both cloudId and mediaId take media_id, and datePublished copies the creation stamp
     * read from column 7.
     */
    static PhotoEntry cursorToPhotoEntry(Cursor cursor, int webSrc) {
        SNSPhotoEntry entry = new SNSPhotoEntry();
        entry.webSrc = webSrc;
        entry.id = cursor.getLong(0);
        entry.cloudId = entry.mediaId = cursor.getString(1);
        entry.title = cursor.getString(2);
        entry.contentType = cursor.getString(3);
        entry.albumId = cursor.getLong(4);
        entry.width = cursor.getInt(5);
        entry.height = cursor.getInt(6);
        entry.dateTaken = cursor.getLong(7);
        entry.datePublished = entry.dateTaken;
        entry.dateEdited = cursor.getLong(8);
        entry.thumbnailPath = cursor.getString(9);
        entry.userAccount = cursor.getString(10);
        entry.mediaUrl = cursor.getString(12);
        return entry;
    }

    /**
     * Looks up one media row by its provider _id and returns null when no row matches or the query
     * gives no cursor; the cursor is closed in every case.
     */
    public static PhotoEntry getPhotoEntry(EPhotoApp app, long id, int webSrc) {
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI,
                    MEDIA_PROJECTION, "_id=?", new String[] { String.valueOf(id) }, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursorToPhotoEntry(cursor, webSrc);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    /**
     * Works like getPhotoEntry but on the albums table; the photo count comes from a separate
     * count query over the media rows whose raw_album_id is this id.
     */
    protected static AlbumEntry getAlbumEntry(EPhotoApp app, long id) {
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI,
                    SNSAlbumSet.ALBUM_PROJECTION, "_id=?", new String[] { String.valueOf(id) },
                    null);
            if (cursor != null && cursor.moveToNext()) {
                AlbumEntry entry = SNSAlbumSet.cursorToAlbumObject(cursor);
                entry.numPhotos = SNSAlbumSet.countMedia(app, id);
                return entry;
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(
                    SocialNetworkContract.Media.CONTENT_URI, MEDIA_PROJECTION, "raw_album_id=?",
                    new String[] { String.valueOf(mData.id) }, "album_index, _id");
            if (cursor == null || !cursor.moveToPosition(start)) {
                return list;
            }
            DataManager dataManager = mApplication.getDataManager();
            do {
                PhotoEntry entry = cursorToPhotoEntry(cursor, mWebSrc);
                // The item path hangs off the subclass's item root, not the album path, so a
                // photo's path depends only on its row id.
                Path path = getItemPath().getChild(entry.id);
                // Peek and create happen under the global lock, so two threads cannot make two
                // objects for one path; an object that already exists gets the fresh row instead.
                synchronized (DataManager.LOCK) {
                    SNSImage item = (SNSImage) dataManager.peekMediaObject(path);
                    if (item == null) {
                        item = (SNSImage) newImage(path, entry);
                    } else {
                        item.updateContent(entry);
                    }
                    list.add(item);
                }
            } while (list.size() < count && cursor.moveToNext());
        } finally {
            Utils.closeSilently(cursor);
        }
        return list;
    }

    @Override
    public int getMediaItemCount() {
        // This is the count cached at construction or by the last dirty reload, so it can lag the
        // provider until reload runs.
        return mData.numPhotos;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    /** Asks the service for the album's photos (Google's, with the album's account). */
    @Override
    public Future<Integer> requestSync(final SyncListener listener) {
        WebServiceStub.SyncServiceListener done = new WebServiceStub.SyncServiceListener() {
            @Override
            public void onSyncDone(int result) {
                // the provider tells no change of its media rows: the album counts them again
                mNotifier.fakeChange();
                listener.onSyncDone(SNSAlbum.this, result);
            }
        };
        // Source 2 syncs by account, passing the album's userId (the albums table's account
        // column); every other source syncs by the album's cloud id alone.
        if (mWebSrc == 2) {
            WebServiceStub.startGoogleSyncAlbum(mWebSrc, mData.userId, mApplication.getAndroidContext(),
                    mData.cloudId, done);
        } else {
            WebServiceStub.startSyncAlbum(mWebSrc, mApplication.getAndroidContext(), mData.cloudId, done);
        }
        // The returned future is the shared stub, and results arrive only through the listener.
        return FUTURE_STUB;
    }

    @Override
    public long reload() {
        // The version changes only after the notifier saw media changes, so callers comparing
        // versions can skip work when nothing changed.
        if (mNotifier.isDirty()) {
            mData.numPhotos = SNSAlbumSet.countMedia(mApplication, mData.id);
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
