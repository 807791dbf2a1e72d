/*
 * Builds the album list of chat feeds, loading feeds newest first in pages of 12 and turning each
 * feed that holds at least one picture, animated GIF or video into an album. Each page is built on
 * the calling thread with a placeholder photo count; a parallel task then counts the media rows
 * per feed, fixes those counts, and checks blob availability through the Omlet service. A serial
 * number that every stage rechecks makes stale loads stop early, and an in-flight task counter
 * triggers a change notification once the last page and count task finish. On the first load,
 * pages are appended straight to mAlbums; on later reloads they collect in mAlbumsToUpdate and
 * replace mAlbums together when the last page arrives.
 */
package com.teltario.gallery.omlet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.Path;
import com.coremedia.iso.Hex;

import java.util.ArrayList;

import mobisocial.osm.IOsmService;

/**
 * Relies on fields shared with the parent set (mAlbums, mAlbumsToUpdate, mFirstInitComplete,
 * mLoadSubMediaSetsSerial, mTaskCount, mRecordItems, mDataVersion); writes to the album lists and
 * the first-init flag happen inside synchronized (this).
 */
public class OmletChatsAlbumSet extends OmletAlbumSet {

    public OmletChatsAlbumSet(Path path, EPhotoApp context) {
        super(path, context);
        // Watches the feed URI; the refresh blocks below also drive this notifier by hand through
        // fakeChange.
        mNotifier = new ChangeNotifier(this, OmletAPI.FEED_URI, context);
    }

    @Override
    protected ArrayList<OmletAlbum> loadSubMediaSets() {
        // Long.MAX_VALUE leaves the first page unbounded in time, so it starts at the newest feed;
        // passing the current serial lets the staleness check below pass.
        return loadSubMediaSets(Long.MAX_VALUE, mLoadSubMediaSetsSerial);
    }

    protected ArrayList<OmletAlbum> loadSubMediaSets(final long firstFeedTimestamp,
                                                     final long serial) {
        // A newer load has bumped the serial since this one was scheduled, so this page is dropped
        // before any query runs.
        if (mLoadSubMediaSetsSerial != serial) {
            return null;
        }
        // The provider queries below block, so this must run off the render thread.
        Utils.assertNotInRenderThread();

        final ArrayList<OmletAlbumEntry> loadBuffer =
                new ArrayList<OmletAlbumEntry>(12);
        final ContentResolver resolver = mApplication.getContentResolver();
        // Fetches one page: at most 12 feed rows strictly older than firstFeedTimestamp, newest
        // first.
        Cursor feedCursor = resolver.query(OmletAPI.FEED_URI,
                OMLET_ALBUM_PROJECTION,
                "RenderableTime < " + firstFeedTimestamp,
                null,
                "RenderableTime DESC LIMIT 12");
        if (feedCursor != null) {
            try {
                // Stays at the incoming bound when the page is empty, so no further page is
                // requested with a new bound.
                long nextFeedTimestamp = firstFeedTimestamp;
                if (feedCursor.moveToFirst()) {
                    String queryArg = null;
                    do {
                        // Probes for the newest media row of this feed; a feed with no picture,
                        // GIF or video row that has a hash gets no album, although it still counts
                        // toward the 12 page rows.
                        Cursor firstPictureIdCursor = resolver.query(OmletAPI.OBJECT_URI,
                                new String[]{
                                        "FeedId",
                                        "senderId",
                                        "thumbnailHash",
                                        "GifHash",
                                        "Id",
                                        "serverTimestamp",
                                        "FileHash"
                                },
                                "FeedId = " +
                                        feedCursor.getLong(0) + " AND " +
                                        "( type = 'picture' OR type = 'animated_gif' OR type = 'video' )" + " AND " +
                                        "( thumbnailHash IS NOT NULL OR GifHash IS NOT NULL OR FileHash IS NOT NULL )",
                                null,
                                "serverTimestamp DESC LIMIT 1");
                        if (firstPictureIdCursor != null) {
                            try {
                                if (firstPictureIdCursor.moveToFirst()) {
                                    byte[] hash = firstPictureIdCursor.getBlob(2);
                                    if (hash == null) hash = firstPictureIdCursor.getBlob(3);
                                    if (hash == null) hash = firstPictureIdCursor.getBlob(6);
                                    isBlobAvailable(mApplication, firstPictureIdCursor);
                                    // Uses the light cursorToObject variant, which sets numPhotos
                                    // to 1 as a placeholder until the background task fills in the
                                    // real count.
                                    OmletAlbumEntry newAlbumEntry = cursorToObject(feedCursor, resolver);
                                    // Column 4 of the probe projection is the object Id, so the
                                    // cover picture is the newest media object of the feed.
                                    newAlbumEntry.firstPictureId = firstPictureIdCursor.getInt(4);
                                    loadBuffer.add(newAlbumEntry);

                                    // Builds one filter for all feeds on this page; for feeds 7
                                    // and 9 it grows to "( FeedId = 7 OR FeedId = 9" and is closed
                                    // below.
                                    if (queryArg == null) {
                                        queryArg = "( " + "FeedId" + " = " + feedCursor.getLong(0);
                                    } else {
                                        queryArg += " OR " + "FeedId" + " = " + feedCursor.getLong(0);
                                    }
                                } // end if
                            } // end try
                            finally {
                                firstPictureIdCursor.close();
                            }
                        } // end if
                    } while (feedCursor.moveToNext());

                    // After the loop, moveToNext has left the cursor past the end, so
                    // moveToPrevious lands on the last and oldest row; its column 10 becomes the
                    // exclusive bound for the next page.
                    nextFeedTimestamp = feedCursor.moveToPrevious() ?
                            feedCursor.getLong(10) :
                            firstFeedTimestamp;

                    if (queryArg != null) queryArg += " )";

                    // Only the placeholder counts are ready at this point; real per-feed counts
                    // and blob checks run in parallel so the page can be returned without waiting.
                    if (loadBuffer.size() > 0) { // query obj information in the background
                        AsyncTask runner = new AsyncTask<Object, Void, Void>() {
                            @Override
                            protected Void doInBackground(Object... params) {
                                // Skips all querying if a newer load has started since this task
                                // was created.
                                if (mLoadSubMediaSetsSerial != serial) return null;
                                try {
                                    // One query covers every feed on the page, sorted by FeedId so
                                    // each feed's rows are contiguous, which the counting loop
                                    // depends on.
                                    Cursor objectCursor = ((ContentResolver) params[0]).query(
                                            OmletAPI.OBJECT_URI,
                                            new String[]{
                                                    "Id",
                                                    "FeedId",
                                                    "senderId",
                                                    "thumbnailHash",
                                                    "GifHash",
                                                    "FileHash"
                                            },
                                            (((String) params[1] == null) ? "" :
                                                    ((String) params[1] + " AND ")) +
                                                    "( type = 'picture' OR type = 'animated_gif' OR type = 'video' )" + " AND " +
                                                    "( thumbnailHash IS NOT NULL OR GifHash IS NOT NULL OR FileHash IS NOT NULL )",
                                            null,
                                            "FeedId" + " ASC , " +
                                                    "senderId" + " ASC");
                                    if (objectCursor != null) {
                                        try {
                                            if (objectCursor.moveToFirst()) {
                                                long currentFeedId = -1;
                                                int count = 0;
                                                LongSparseArray<Integer> feedObjCountList = new LongSparseArray<Integer>(objectCursor.getCount());
                                                do {
                                                    long feedId = objectCursor.getLong(1);
                                                    // Counts rows in runs of equal FeedId; rows with
                                                    // feeds 5, 5, 9 store 5→2 when the run changes and
                                                    // 9→1 after the loop.
                                                    if (feedId != currentFeedId) {
                                                        if (currentFeedId > 0)
                                                            feedObjCountList.append(currentFeedId, count);
                                                        currentFeedId = feedId;
                                                        // countAvailableBlobsOfFeed advances the cursor
                                                        // through the whole run of this feed, so the
                                                        // position is saved and restored to keep the
                                                        // counting loop on the current row.
                                                        int pos = objectCursor.getPosition();
                                                        countAvailableBlobsOfFeed(mApplication, objectCursor);
                                                        objectCursor.moveToPosition(pos);
                                                        count = 1;
                                                    } else {
                                                        ++count;
                                                    }
                                                } while (objectCursor.moveToNext());
                                                if (currentFeedId >= 0)
                                                    feedObjCountList.append(currentFeedId, count);
                                                // mAlbums may still be null while the first page is
                                                // being returned, so this polls every 50 ms under
                                                // the set's monitor until it is set, then rechecks
                                                // the serial.
                                                synchronized (OmletChatsAlbumSet.this) {
                                                    while (mAlbums == null) {
                                                        try {
                                                            OmletChatsAlbumSet.this.wait(50);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    if (mLoadSubMediaSetsSerial != serial)
                                                        return null;
                                                }
                                                final DataManager dataManager = mApplication.getDataManager();
                                                // Swaps each placeholder count for the real one;
                                                // feeds missing from the map keep the count they
                                                // already have.
                                                for (int i = 0, n = loadBuffer.size(); i < n; ++i) {
                                                    OmletAlbumEntry entry = loadBuffer.get(i);
                                                    Integer objcount = feedObjCountList.get(entry.id);
                                                    if (objcount != null)
                                                        entry.numPhotos = objcount.intValue();
                                                    Path childPath = mPath.getChild(entry.id);
                                                    OmletAlbum album = null;
                                                    // Looking up and creating under DataManager.LOCK
                                                    // keeps two threads from building two albums for the
                                                    // same path.
                                                    synchronized (DataManager.LOCK) {
                                                        album = (OmletAlbum) dataManager.peekMediaObject(childPath);
                                                        if (album == null) {
                                                            new OmletChatsAlbum(childPath, mApplication, entry);
                                                        }
                                                    }
                                                    if (album != null) {
                                                        // An album that already exists gets the corrected
                                                        // entry pushed in directly.
                                                        album.forcedUpdateContent(entry);
                                                    }
                                                } // end for
                                                synchronized (OmletChatsAlbumSet.this) {
                                                    if (mLoadSubMediaSetsSerial == serial) {
                                                        // params[2] is true only on a reload whose page was
                                                        // full, so more pages follow; then, while pages are
                                                        // still gathering in mAlbumsToUpdate, the
                                                        // notification is left to the final swap.
                                                        if (!((Boolean) params[2]).booleanValue()
                                                                || mAlbumsToUpdate == null) {
                                                            mDataVersion = nextVersionNumber();
                                                            for (int i = 0; i < mRecordItems.size(); i++) {
                                                                ArrayList<OmletAlbum> it = mRecordItems.get(mRecordItems.keyAt(i));
                                                                if (it != null) it.clear();
                                                            }
                                                            mRecordItems.clear();
                                                            // If the notifier was clean before, its dirty flag
                                                            // is cleared again after fakeChange, so listeners
                                                            // are told of a change without leaving the notifier
                                                            // marked dirty.
                                                            boolean dirty = !mNotifier.isDirty();
                                                            mNotifier.fakeChange();
                                                            if (dirty) mNotifier.clearDirty();
                                                        } // end if

                                                    } // end if
                                                } // end synchronized
                                            } // end if
                                        }  // end try
                                        finally {
                                            objectCursor.close();
                                        }
                                    } // end if
                                } finally {
                                    // The last task to finish, whether page or count task, bumps
                                    // the data version, drops the cached mRecordItems lists and
                                    // notifies, even on a stale or failed pass.
                                    if (mTaskCount.decrementAndGet() == 0) {
                                        mDataVersion = nextVersionNumber();
                                        for (int i = 0; i < mRecordItems.size(); i++) {
                                            ArrayList<OmletAlbum> it = mRecordItems.get(mRecordItems.keyAt(i));
                                            if (it != null) it.clear();
                                        }
                                        mRecordItems.clear();
                                        boolean dirty = !mNotifier.isDirty();
                                        mNotifier.fakeChange();
                                        if (dirty) mNotifier.clearDirty();
                                    }
                                }
                                return null;
                            }
                        };
                        // The counter goes up before launch so the finally block above cannot see
                        // zero while this task is still pending.
                        mTaskCount.incrementAndGet();
                        // Passes the resolver, the feed filter, and the flag saying this is a
                        // reload with more pages to follow.
                        AsyncTaskUtil.executeInParallel(
                                runner,
                                resolver,
                                queryArg,
                                mFirstInitComplete && (feedCursor.getCount() == 12));
                    } // end if
                } // end if

                // A load restarted during the queries above makes this page worthless, so nothing
                // is built.
                if (mLoadSubMediaSetsSerial != serial) return null;
                ArrayList<OmletAlbum> albums = new ArrayList<OmletAlbum>(loadBuffer.size());
                final DataManager dataManager = mApplication.getDataManager();
                for (int i = 0, n = loadBuffer.size(); i < n; ++i) {
                    OmletAlbumEntry entry = loadBuffer.get(i);
                    Path childPath = mPath.getChild(entry.id);
                    OmletAlbum album = null;
                    synchronized (DataManager.LOCK) {
                        // Reuses the album cached for this feed's path when there is one;
                        // otherwise a new album built from the entry is added.
                        album = (OmletAlbum) dataManager.peekMediaObject(childPath);
                        if (album == null) {
                            albums.add(new OmletChatsAlbum(
                                    childPath, mApplication, entry));
                        }
                    }
                    // Pushes fresh title, cover, read-only state and unread counts into the cached
                    // album, then marks its content updated.
                    if (album != null) {
                        album.updateTitle(entry.title);
                        album.updateCoverUrl(entry.coverUrl);
                        album.updateIsReadOnly(entry.isReadOnly);
                        album.updateUnread(entry.unread);
                        album.updateFeedIdToUnread(entry.feedIdToUnread);
                        album.haveUpdatedContent();
                        albums.add(album);
                    }
                }

                synchronized (this) {
                    if (mLoadSubMediaSetsSerial == serial) {
                        // A full page of 12 feed rows means older feeds may remain, so the next
                        // page is chained from nextFeedTimestamp with the same serial; a short
                        // page is taken as the end of the feed list.
                        if (feedCursor.getCount() == 12) {
                            executeLoadSubMediaSetsTask(nextFeedTimestamp, serial);
                        } else {
                            // Last page of a reload: mAlbumsToUpdate plus this page replace
                            // mAlbums in one step, and null is returned because the albums are
                            // already placed.
                            if (mFirstInitComplete == true) {
                                if (mAlbums != null) {
                                    mAlbums.clear();
                                    mAlbums = null;
                                }
                                if (mAlbumsToUpdate != null) {
                                    mAlbumsToUpdate.addAll(albums);
                                } else {
                                    mAlbumsToUpdate = albums;
                                }
                                mAlbums = mAlbumsToUpdate;
                                mAlbumsToUpdate = null;
                                mDataVersion = nextVersionNumber();
                                for (int i = 0; i < mRecordItems.size(); i++) {
                                    ArrayList<OmletAlbum> it = mRecordItems.get(mRecordItems.keyAt(i));
                                    if (it != null) it.clear();
                                }
                                mRecordItems.clear();
                                boolean dirty = !mNotifier.isDirty();
                                mNotifier.fakeChange();
                                if (dirty) mNotifier.clearDirty();
                                return null;
                            } else {
                                // Last page of the first load; later loads go through the reload
                                // branch above.
                                mFirstInitComplete = true;
                            }
                        }

                        // Returned to the caller; LoadSubMediaSetsTask merges it into mAlbums or
                        // mAlbumsToUpdate depending on its flag.
                        return albums;
                    }
                }
            } // end try
            finally {
                feedCursor.close();
            }
        } else {
            // With no feed cursor, a reload still completes by swapping in whatever
            // mAlbumsToUpdate holds, which may be null.
            synchronized (this) {
                if (mFirstInitComplete == true) {
                    if (mAlbums != null) {
                        mAlbums.clear();
                        mAlbums = null;
                    }
                    mAlbums = mAlbumsToUpdate;
                    mAlbumsToUpdate = null;
                    mDataVersion = nextVersionNumber();
                    for (int i = 0; i < mRecordItems.size(); i++) {
                        ArrayList<OmletAlbum> it = mRecordItems.get(mRecordItems.keyAt(i));
                        if (it != null) it.clear();
                    }
                    mRecordItems.clear();
                    boolean dirty = !mNotifier.isDirty();
                    mNotifier.fakeChange();
                    if (dirty) mNotifier.clearDirty();
                    return null;
                } else {
                    mFirstInitComplete = true;
                }
            }
            // The first load with no cursor yields an empty list and counts as finished.
            return new ArrayList<OmletAlbum>(0);
        }
        // Reached when the serial changed while the page was being built.
        return null;
    }

    /**
     * Loads one later page in the background; params are the timestamp bound, 0 or 1 for whether
     * first init was complete when scheduled, and the load serial.
     */
    protected final class LoadSubMediaSetsTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            try {
                final ArrayList<OmletAlbum> albums = loadSubMediaSets(params[0], params[2]);
                synchronized (OmletChatsAlbumSet.this) {
                    if (mLoadSubMediaSetsSerial == params[2]) {
                        if (albums != null) {
                            // A flag of 0 means the first load is still running, so pages go
                            // straight into the visible mAlbums; 1 means a reload, so they wait in
                            // mAlbumsToUpdate for the final swap.
                            if (params[1] == 0) {
                                mAlbums.addAll(albums);
                            } else {
                                if (mAlbumsToUpdate != null) {
                                    mAlbumsToUpdate.addAll(albums);
                                } else {
                                    mAlbumsToUpdate = albums;
                                }
                            }
                        }
                    } // end if
                } // end synchronized
            } finally {
                // Mirrors the count task's finally: a chained page increments the counter before
                // this decrement, so zero is reached only after the last page.
                if (mTaskCount.decrementAndGet() == 0) {
                    mDataVersion = nextVersionNumber();
                    for (int i = 0; i < mRecordItems.size(); i++) {
                        ArrayList<OmletAlbum> it = mRecordItems.get(mRecordItems.keyAt(i));
                        if (it != null) it.clear();
                    }
                    mRecordItems.clear();
                    boolean dirty = !mNotifier.isDirty();
                    mNotifier.fakeChange();
                    if (dirty) mNotifier.clearDirty();
                }
            }
            return null;
        }
    }

    /**
     * Builds the full entry for one feed by Id, with a real photo count and cover picture id;
     * returns null if the cursor is null or holds no row.
     */
    public static OmletAlbumEntry getAlbumData(EPhotoApp app, long id) {
        ContentResolver resolver = app.getContentResolver();
        OmletAlbumEntry entry = null;
        Cursor cursor = resolver.query(OmletAPI.FEED_URI,
                OMLET_ALBUM_PROJECTION, "Id=" + id, null, null);
        if (cursor != null) {
            try {
                // The loop reads only the first row; break stops it there.
                while (cursor.moveToNext()) {
                    entry = cursorToObject(app, cursor);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Columns 5, 6 and 7 hold three unread counts; the entry keeps their sum and the raw triple,
     * keyed by the feed id cast to int.
     */
    private static void fillUnreads(Cursor feedCursor, OmletAlbumEntry entry) {
        int[] unreads = new int[]{
                feedCursor.getInt(5),
                feedCursor.getInt(6),
                feedCursor.getInt(7)
        };
        entry.unread = unreads[0] + unreads[1] + unreads[2];
        entry.feedIdToUnread = new SparseArray<int[]>();
        entry.feedIdToUnread.append((int) entry.id, unreads);
    }

    /**
     * The light variant used while paging: it makes no object query, and numPhotos is set to 1 as
     * a placeholder.
     */
    protected static OmletAlbumEntry cursorToObject(
            Cursor feedCursor, ContentResolver resolver) {
        OmletAlbumEntry entry = new OmletAlbumEntry();
        entry.id = feedCursor.getLong(0);
        entry.title = feedCursor.getString(1);
        entry.numPhotos = 1;
        fillUnreads(feedCursor, entry);
        entry.feedIdentifier = feedCursor.getString(4);
        byte[] coverBlob = feedCursor.getBlob(8);
        if (coverBlob != null) {
            // The cover URI is the blob content URI followed by the hex form of the cover hash in
            // column 8.
            entry.coverUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(coverBlob);
        }
        // Column 9 holds 0 when the feed is read-only; any other value makes it writable.
        entry.isReadOnly = feedCursor.getInt(9) != 0 ? false : true;
        return entry;
    }

    /**
     * The full variant: besides the feed fields, it queries every media object of the feed to
     * count available photos and pick the cover picture.
     */
    protected static OmletAlbumEntry cursorToObject(
            EPhotoApp app, Cursor feedCursor) {
        OmletAlbumEntry entry = new OmletAlbumEntry();
        entry.id = feedCursor.getLong(0);
        entry.title = feedCursor.getString(1);
        entry.feedIdentifier = feedCursor.getString(4);
        entry.isReadOnly = feedCursor.getInt(9) != 0 ? false : true;
        fillUnreads(feedCursor, entry);
        byte[] coverBlob = feedCursor.getBlob(8);
        if (coverBlob != null) {
            entry.coverUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(coverBlob);
        }
        Cursor objectCursor = app.getContentResolver().query(OmletAPI.OBJECT_URI,
                new String[]{
                        "thumbnailHash",
                        "GifHash",
                        "Id",
                        "FeedId",
                        "senderId",
                        "FileHash"
                },
                "FeedId = " + entry.id + " AND " +
                        "( type = 'picture' OR type = 'animated_gif' OR type = 'video' )" + " AND " +
                        "( thumbnailHash IS NOT NULL OR GifHash IS NOT NULL OR FileHash IS NOT NULL )",
                null,
                "serverTimestamp DESC");
        if (objectCursor != null) {
            try {
                // Each element is taken to match one cursor row in order, so the loop below
                // advances the cursor in step with the array.
                final boolean[] isThumbnailAvailable = countAvailableBlobs(app, objectCursor);

                entry.numPhotos = 0;
                entry.firstPictureId = -1;
                if (objectCursor.moveToFirst()) {
                    for (boolean isAvailable : isThumbnailAvailable) {
                        if (isAvailable) {
                            ++entry.numPhotos;
                            // Rows run newest first, so the first available row sets
                            // firstPictureId, which stays the newest available media object.
                            if (entry.firstPictureId < 0)
                                entry.firstPictureId = objectCursor.getInt(2);
                        } // end if

                        objectCursor.moveToNext();
                    } // end for
                } // end if
            } finally {
                objectCursor.close();
            }
        }
        return entry;
    }

    @Override
    public String getName() {
        // Looks up the set's display name from the app's string resources.
        return mApplication.getResources().getString(2131296487);
    }

    @Override
    protected void executeLoadSubMediaSetsTask(int serial) {
        // Long.MAX_VALUE starts the chain of pages at the newest feed.
        executeLoadSubMediaSetsTask(Long.MAX_VALUE, serial);
    }

    private void executeLoadSubMediaSetsTask(final long firstFeedTimestamp,
                                             final long serial) {
        // Counted before launch so a page task already underway cannot bring the counter to zero
        // in between.
        mTaskCount.incrementAndGet();
        AsyncTaskUtil.executeInParallel(
                new LoadSubMediaSetsTask(),
                new Long[]{firstFeedTimestamp, mFirstInitComplete ? 1L : 0L, serial});
    }

    /**
     * Starts at the cursor's current row and walks the run of rows with the same FeedId, asking
     * the Omlet service which of their blobs are available. On return the cursor sits on the first
     * row of the next feed or past the end, so callers must restore the position themselves.
     */
    static protected boolean[] countAvailableBlobsOfFeed(
            EPhotoApp app, Cursor objectCursor) {
        boolean[] isThumbnailAvailable = null;
        try {
            if (objectCursor != null) {
                final IOsmService omletServiceProxy = OmletServiceBinder.getInstance(
                        app.getAndroidContext());
                // With no service connection, every row of the whole cursor is reported as
                // available rather than only this feed's rows.
                if (omletServiceProxy == null) {
                    int length = objectCursor.getCount();
                    isThumbnailAvailable = new boolean[length];
                    for (int i = 0; i < length; ++i) isThumbnailAvailable[i] = true;
                    return isThumbnailAvailable;
                }

                final int thumbnailhashColumnIndex =
                        objectCursor.getColumnIndex("thumbnailHash");
                final int gifhashColumnIndex =
                        objectCursor.getColumnIndex("GifHash");
                final int idColumnIndex =
                        objectCursor.getColumnIndex("Id");
                final int feedIDColumnIndex =
                        objectCursor.getColumnIndex("FeedId");
                final int senderIDColumnIndex =
                        objectCursor.getColumnIndex("senderId");
                final int filehashColumnIndex =
                        objectCursor.getColumnIndex("FileHash");

                // Sized to the whole cursor as an upper bound; rows from other feeds and rows
                // without a hash leave slots empty.
                Uri[] uris = new Uri[objectCursor.getCount()];
                int objectId = 0;
                {
                    // The feed id of the starting row marks where this feed's run ends.
                    final long feedId = objectCursor.getInt(feedIDColumnIndex);
                    int i = 0;
                    // collect the blob uris of the rows that belong to the current feed
                    do {
                        if (objectCursor.getInt(feedIDColumnIndex) != feedId)
                            break;

                        byte[] blob = null;
                        // Each row uses thumbnailHash first, then GifHash, then FileHash.
                        blob = objectCursor.getBlob(thumbnailhashColumnIndex);
                        if (blob == null)
                            blob = objectCursor.getBlob(gifhashColumnIndex);
                        if (blob == null)
                            blob = objectCursor.getBlob(filehashColumnIndex);

                        if (blob != null) {
                            uris[i] = Uri.parse("content://mobisocial.osm/blobs/" + Hex.encodeHex(blob));
                            ++i;
                        }
                    }
                    while (objectCursor.moveToNext());

                    objectId = i;
                    // Trims to the filled slots; with rows of feeds 5, 5, 5 and 9 starting at the
                    // first, three URIs fill a length-4 array, which becomes length 3.
                    if (objectId != uris.length) {
                        Uri[] trimUris = new Uri[objectId];
                        System.arraycopy(uris, 0, trimUris, 0, objectId);
                        uris = trimUris;
                    }
                    // The returned flags follow the trimmed URI order, which skips hashless rows,
                    // so they need not line up with cursor rows.
                    isThumbnailAvailable = omletServiceProxy.isBlobAvailableMulti(uris);
                    requestBlobs(app, objectCursor, isThumbnailAvailable, uris, idColumnIndex, feedIDColumnIndex, senderIDColumnIndex);
                }
            } // end if
        } catch (Exception e) {
        }
        // Any exception thrown above is swallowed, leaving null or whatever had been assigned
        // before the failure.
        return isThumbnailAvailable;
    }
}
