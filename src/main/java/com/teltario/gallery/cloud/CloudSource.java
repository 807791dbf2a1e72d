/*
 * Shared base of the cloud media sources. Each subclass passes its prefix, and createMediaObject
 * turns a path into an object by matching it against seven patterns and calling one of three
 * abstract hooks with the numeric id read from the path. The static helpers read fields of the
 * PhotoEntry that a CloudImage holds, and openFile opens that entry's local copy. A path that
 * matches no pattern throws.
 */
package com.teltario.gallery.cloud;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSource;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.PathMatcher;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Media source of one cloud or social network. Its paths are
 * "/prefix/{all,image,video}" (the album set), ".../ALBUM_ID" (an album) and
 * "/prefix/item/FILE_ID" (a photo or video). The static helpers read the entry of a cloud image.
 */
public abstract class CloudSource extends MediaSource {
    private static final int CLOUD_ALBUMSET = 0;
    private static final int CLOUD_ALBUM = 1;
    private static final int CLOUD_ITEM = 2;

    protected static Context sContext;

    protected final EPhotoApp mApplication;
    private final PathMatcher mMatcher;

    protected CloudSource(String prefix, EPhotoApp application) {
        super(prefix);
        mApplication = application;
        mMatcher = new PathMatcher();
        String root = "/" + prefix;
        mMatcher.add(root + "/all", CLOUD_ALBUMSET);
        mMatcher.add(root + "/image", CLOUD_ALBUMSET);
        mMatcher.add(root + "/video", CLOUD_ALBUMSET);
        mMatcher.add(root + "/all/*", CLOUD_ALBUM);
        mMatcher.add(root + "/image/*", CLOUD_ALBUM);
        mMatcher.add(root + "/video/*", CLOUD_ALBUM);
        mMatcher.add(root + "/item/*", CLOUD_ITEM);
    }

    public static void initialize(Context context) {
        // Keeps getApplicationContext() of the given context; the field is static, so every
        // CloudSource subclass sees the last value set.
        sContext = context.getApplicationContext();
    }

    protected abstract MediaObject createAlbumSet(Path path);

    protected abstract MediaObject findAlbum(Path path, long id, int mediaType);

    protected abstract MediaObject findImage(Path path, long id);

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case CLOUD_ALBUMSET:
                return createAlbumSet(path);
            case CLOUD_ALBUM:
                // The id is the album segment, and CFSAlbumSet derives the media type from the
                // whole path; e.g. "/dropbox/image/42" asks findAlbum for album 42.
                return findAlbum(path, mMatcher.getLongVar(0), CFSAlbumSet.getTypeFromPath(path));
            case CLOUD_ITEM:
                return findImage(path, mMatcher.getLongVar(0));
            default:
                // A path outside the seven patterns ends here as a RuntimeException; no hook is
                // tried as a fallback.
                throw new RuntimeException("bad path: " + path);
        }
    }

    private static PhotoEntry entryOf(MediaObject image) {
        // Every getter below goes through this cast, so an object that is not a CloudImage throws
        // ClassCastException, and a null entry throws NullPointerException on the field read.
        return ((CloudImage) image).getPhotoEntry();
    }

    /**
     * The face pictures of a cloud image are read from the image itself.
     */
    public static MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
        return object instanceof CloudImage ? object : null;
    }

    public static int getImageSize(MediaObject image) {
        return (int) entryOf(image).size;
    }

    public static int getRotation(MediaObject image) {
        return entryOf(image).rotation;
    }

    public static long getDateTaken(MediaObject image) {
        return entryOf(image).dateTaken;
    }

    public static long getId(MediaObject image) {
        return entryOf(image).id;
    }

    public static double getLatitude(MediaObject image) {
        return entryOf(image).latitude;
    }

    public static double getLongitude(MediaObject image) {
        return entryOf(image).longitude;
    }

    public static String getImageTitle(MediaObject image) {
        return entryOf(image).title;
    }

    public static String getContentType(MediaObject image) {
        return entryOf(image).contentType;
    }

    public static String getUserAccount(Context context, MediaObject image) {
        return entryOf(image).userAccount;
    }

    /**
     * Only a file already downloaded to the device can be opened.
     */
    public static ParcelFileDescriptor openFile(Context context, MediaObject image, String mode)
            throws FileNotFoundException {
        PhotoEntry entry = entryOf(image);
        // Both conditions must hold: a cache path fails while cacheStatus is anything but 3, and
        // status 3 fails without a path.
        if (entry.cachePathname == null || entry.cacheStatus != 3) {
            throw new FileNotFoundException("not downloaded: " + entry.title);
        }
        // The mode string goes through ParcelFileDescriptor.parseMode; e.g. "r" opens read-only
        // and "rw" opens read-write.
        return ParcelFileDescriptor.open(new File(entry.cachePathname),
                ParcelFileDescriptor.parseMode(mode));
    }
}
