/*
 * Builds the list of per-bucket albums under one local root: images, videos, or both merged. The
 * path picks a type, BucketHelper returns the bucket entries for that type and the current sort
 * type, and each entry becomes an album, reused from the DataManager cache when one already exists
 * at its path. A ChangeNotifier watching both media tables marks the set dirty. reload rebuilds
 * the list when the set is dirty or the sort type changed, and otherwise only reloads the albums
 * it already holds.
 */
package com.teltario.gallery.data;

import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.Comparator;

// LocalAlbumSet lists all image or video albums in the local storage.
// The path should be "/local/image", "/local/video" or "/local/all"
public class LocalAlbumSet extends MediaSet {
    public static final Path PATH_ALL = Path.fromString("/local/all");
    public static final Path PATH_IMAGE = Path.fromString("/local/image");
    public static final Path PATH_VIDEO = Path.fromString("/local/video");
    public static final Path PATH_MERGED_WEIXIN = Path.fromString("/local/merged/weixin");

    private static final String TAG = "LocalAlbumSet";

    /**
     * Both tables are watched for every type, so a video change also marks an image-only set
     * dirty.
     */
    private static final Uri[] mWatchUris =
        {Images.Media.EXTERNAL_CONTENT_URI, Video.Media.EXTERNAL_CONTENT_URI};

    private final EPhotoApp mApplication;
    private final int mType;
    /**
     * reload replaces this reference with a newly built list instead of changing the old list in
     * place.
     */
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private final ChangeNotifier mNotifier;
    private int mSortType = 21;
    /**
     * Set by setSortType and cleared by reload once the list has been rebuilt with the new order.
     */
    private boolean mSortChanged;

    public LocalAlbumSet(Path path, EPhotoApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mType = getTypeFromPath(path);
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
    }

    public static Path getPathAll() {
        return PATH_ALL;
    }

    public static Path getPathImage() {
        return PATH_IMAGE;
    }

    public static Path getPathVideo() {
        return PATH_VIDEO;
    }

    public static Path getPathMergedWeiXin() {
        return PATH_MERGED_WEIXIN;
    }

    /** 6 for "all" (images and videos), 2 for "image", 4 for "video". */
    public static int getTypeFromPath(Path path) {
        // The second path segment picks the type, e.g. "/local/video" gives "video" and so 4; a
        // path with fewer than two segments, or any other second segment, throws.
        String name[] = path.split();
        if (name.length < 2) {
            throw new IllegalArgumentException(path.toString());
        }
        String type = name[1];
        if ("all".equals(type)) return 6;
        if ("image".equals(type)) return 2;
        if ("video".equals(type)) return 4;
        throw new IllegalArgumentException(path.toString());
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount(boolean flag) {
        return mAlbums.size();
    }

    @Override
    public String getName() {
        // named by what it holds: the video albums, else the albums
        return mApplication.getResources().getString(mType == 4 ? com.teltario.gallery.R.string.video_album
                : com.teltario.gallery.R.string.albums);
    }

    /** The set of the device's albums: a local (4) set. */
    @Override
    public int getAlbumType() {
        return 4;
    }

    @Override
    public void setSortType(int sortType) {
        // Only a real change asks for a rebuild: setting the current type again leaves the flag
        // false.
        mSortChanged = mSortType != sortType;
        mSortType = sortType;
    }

    private MediaSet getLocalAlbum(DataManager manager, int type, Path parent, int id,
            BucketHelper.BucketEntry entry) {
        // The lock is held across both the cache check and the creation, so no other thread
        // holding it can add an object at this path in between; Java monitors are reentrant, so
        // the nested calls of case 6 take it again without blocking.
        synchronized (DataManager.LOCK) {
            // The album path is the parent plus the bucket id, e.g. id 123 under /local/image
            // gives /local/image/123.
            Path path = parent.getChild(id);
            MediaObject object = manager.peekMediaObject(path);
            // An album already cached at this path is returned as is, keeping its own bucket name
            // and paths rather than the entry's.
            if (object != null) return (MediaSet) object;
            switch (type) {
                case 2:
                    return new LocalAlbum(path, mApplication, id, true, entry.bucketName,
                            entry.bucketFullPaths);
                case 4:
                    return new LocalAlbum(path, mApplication, id, false, entry.bucketName,
                            entry.bucketFullPaths);
                case 6:
                    Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                    // The merged album wraps the image and the video album of the same bucket,
                    // looked up at the image and video paths so they share paths, and through the
                    // cache objects, with the image and video sets; its items are ordered by date
                    // taken.
                    return new LocalMergeAlbum(path, comp, new MediaSet[] {
                            getLocalAlbum(manager, 2, PATH_IMAGE, id, entry),
                            getLocalAlbum(manager, 4, PATH_VIDEO, id, entry)}, id);
            }
            throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    private ArrayList<MediaSet> loadAlbums(ThreadPool.JobContext jc) {
        BucketHelper.BucketEntry[] entries = BucketHelper.loadBucketEntries(
                jc, mApplication.getAndroidContext(), mType, mSortType);
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        DataManager dataManager = mApplication.getDataManager();
        // Any type other than 2 and 4 falls to the all path.
        Path parent = mType == 2 ? PATH_IMAGE : mType == 4 ? PATH_VIDEO : PATH_ALL;
        for (BucketHelper.BucketEntry entry : entries) {
            // On cancel the albums made so far are returned.
            if (jc.isCancelled()) break;
            MediaSet album = getLocalAlbum(dataManager, mType, parent, entry.bucketId, entry);
            album.reload();
            albums.add(album);
        }
        return albums;
    }

    // The album list is read again when the media store changed or the sort type did.
    @Override
    public synchronized long reload() {
        boolean dirty = mNotifier.isDirty();
        if (dirty || mSortChanged) {
            mSortChanged = false;
            mAlbums = loadAlbums(ThreadPool.JOB_CONTEXT_STUB);
            // Only a rebuild takes a new version; the other branch reloads the children but
            // returns the unchanged version.
            mDataVersion = nextVersionNumber();
            Log.v(TAG, "reload " + mPath + ": " + mAlbums.size() + " albums");
        } else {
            for (MediaSet album : mAlbums) {
                album.reload();
            }
        }
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        // Only the notifier's flag is cleared; the album list stays as it is until reload sees a
        // sort change or a new media change.
        mNotifier.clearDirty();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
