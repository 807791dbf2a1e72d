/*
 * Lists one social network's albums from the provider's albums table and drives a full sync.
 * reload rebuilds the album list, newest first, when the ChangeNotifier on the albums or media uri
 * reports a change; media changes count because each album's photo count is read at load.
 * requestSync first asks the service for all albums. On success it loads a fresh album list and
 * syncs each album in turn through syncAlbums, reporting once at the end. Subclasses choose the
 * album class.
 */
package com.teltario.gallery.cloud.SNS;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.microfilm.util.Future;
import com.teltario.provider.SocialNetworkContract;

import java.util.ArrayList;

/**
 * Root set of one social network's albums, read from the social network provider's albums
 * table (rows of this network's source). A sync asks the social network service for all albums,
 * then for each album's photos.
 */
public abstract class SNSAlbumSet extends MediaSet {
    private static final String TAG = "SNSAlbumSet";
    /**
     * cursorToAlbumObject reads these columns by position, so moving a column here means changing
     * its index there.
     */
    static final String[] ALBUM_PROJECTION = {
            "_id", "album_id", "album_name", "account", "created_time", "modified_time"
    };

    protected final EPhotoApp mApplication;
    protected final int mWebSrc;
    private final ChangeNotifier mNotifier;
    private final String mName;
    /**
     * reload replaces this list wholesale; getSubMediaSet and getSubMediaSetCount read only it, so
     * they reflect the last dirty reload.
     */
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();

    public SNSAlbumSet(Path path, EPhotoApp application, int webSrc, String name) {
        super(path, nextVersionNumber());
        mApplication = application;
        mWebSrc = webSrc;
        mName = name;
        mNotifier = new ChangeNotifier(this, new android.net.Uri[] {
                SocialNetworkContract.Albums.CONTENT_URI, SocialNetworkContract.Media.CONTENT_URI },
                application);
    }

    protected abstract MediaSet newAlbum(Path path, AlbumEntry entry);

    static AlbumEntry cursorToAlbumObject(Cursor cursor) {
        AlbumEntry entry = new AlbumEntry();
        entry.id = cursor.getLong(0);
        entry.cloudId = cursor.getString(1);
        entry.title = cursor.getString(2);
        // The account column becomes userId, which SNSAlbum.requestSync passes to the service for
        // source 2.
        entry.userId = cursor.getString(3);
        entry.dateCreated = cursor.getLong(4);
        entry.dateEdited = cursor.getLong(5);
        return entry;
    }

    /**
     * Counts by fetching only the _id of each of the album's media rows and taking the cursor
     * size; a null cursor counts as zero.
     */
    static int countMedia(EPhotoApp app, long albumId) {
        Cursor c = null;
        try {
            c = app.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI,
                    new String[] { "_id" }, "raw_album_id=?",
                    new String[] { String.valueOf(albumId) }, null);
            return c == null ? 0 : c.getCount();
        } finally {
            Utils.closeSilently(c);
        }
    }

    /**
     * Builds a new list without touching mAlbums, leaving it to the caller whether to store the
     * result.
     */
    private ArrayList<MediaSet> loadSubMediaSets() {
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        Cursor cursor = null;
        try {
            // Rows are filtered by the provider's source value that SNSFunctionProxy.convertSource
            // gives for mWebSrc, not by mWebSrc itself.
            cursor = mApplication.getContentResolver().query(
                    SocialNetworkContract.Albums.CONTENT_URI, ALBUM_PROJECTION, "source=?",
                    new String[] { String.valueOf(SNSFunctionProxy.convertSource(mWebSrc)) },
                    "created_time DESC");
            if (cursor == null) {
                Log.w(TAG, "cannot open social network albums");
                return albums;
            }
            DataManager dataManager = mApplication.getDataManager();
            while (cursor.moveToNext()) {
                AlbumEntry entry = cursorToAlbumObject(cursor);
                // Each album costs one extra count query, so loading takes one query per album row
                // plus the albums query.
                entry.numPhotos = countMedia(mApplication, entry.id);
                Path path = mPath.getChild(entry.id);
                // Under the DataManager lock, an album already known at this path is updated in
                // place rather than duplicated, keeping one object per path.
                synchronized (DataManager.LOCK) {
                    SNSAlbum album = (SNSAlbum) dataManager.peekMediaObject(path);
                    if (album == null) {
                        album = (SNSAlbum) newAlbum(path, entry);
                    } else {
                        album.updateContent(entry);
                    }
                    albums.add(album);
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return albums;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        // Indexes the list from the last reload; an index at or above getSubMediaSetCount throws.
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public long reload() {
        if (mNotifier.isDirty()) {
            mAlbums = loadSubMediaSets();
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    /**
     * Syncs the albums from index i one after another (the service's answers name no album, so
     * one request of a kind at a time), then tells the listener.
     */
    private void syncAlbums(final ArrayList<MediaSet> albums, final int i, final int result,
            final SyncListener listener) {
        // The recursion runs through callbacks: each album's listener starts the next one, so i
        // advances only when an album finishes. An empty list reports at once with the albums-sync
        // result.
        if (i == albums.size()) {
            listener.onSyncDone(this, result);
            return;
        }
        albums.get(i).requestSync(new SyncListener() {
            @Override
            public void onSyncDone(MediaSet album, int code) {
                // An error is sticky: once any album reports SYNC_RESULT_ERROR that code is
                // carried to the end, and otherwise the earlier result stands. Example: album
                // codes success, error, success end with error.
                syncAlbums(albums, i + 1, code == SYNC_RESULT_ERROR ? code : result, listener);
            }
        });
    }

    /**
     * Syncs the albums of the network's account (as startSyncAll, the first signed-in one), then
     * each album's photos; the listener hears once all are done.
     */
    @Override
    public Future<Integer> requestSync(final SyncListener listener) {
        WebServiceStub.SyncServiceListener albumsDone = new WebServiceStub.SyncServiceListener() {
            @Override
            public void onSyncDone(int result) {
                // A failed albums sync reports its own code to the listener and syncs no photos.
                if (result != SYNC_RESULT_SUCCESS) {
                    listener.onSyncDone(SNSAlbumSet.this, result);
                } else {
                    // The list is loaded afresh rather than taken from mAlbums, so albums added by
                    // the sync just done are included; mAlbums itself waits for reload.
                    syncAlbums(loadSubMediaSets(), 0, result, listener);
                }
            }
        };
        Context context = mApplication.getAndroidContext();
        String[] userIds = SNSFunctionProxy.getAccountUserId(mWebSrc, context);
        // Source 2 uses the first user id and the account name that belongs to it; a null id array
        // falls back to the call without an account.
        if (mWebSrc == 2 && userIds != null) {
            // Google is multi-account: the service takes the account by name
            SNSFunctionProxy.startSyncAll(mWebSrc, SNSFunctionProxy.getAccountNameByUserId(mWebSrc, userIds[0],
                    context), userIds[0], context, albumsDone);
        } else {
            SNSFunctionProxy.startSyncAll(mWebSrc, context, albumsDone);
        }
        return FUTURE_STUB;
    }
}
