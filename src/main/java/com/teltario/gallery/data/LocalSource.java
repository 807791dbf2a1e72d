/*
 * Maps paths under the local prefix to media objects, and maps media-store URIs back to paths. The
 * constructor registers path patterns with a PathMatcher. createMediaObject matches a path, reads
 * the numeric wildcard values the matcher captured, and builds the matching album set, album,
 * merged album, timeline, survey object or item. The /local/all album of a bucket is built from
 * that bucket's image and video albums, fetched through the data manager. findPathByUri and
 * getAlbumPath work the other way, turning a bucket query or an item id into a path, and
 * getDefaultSetOf gives an item's bucket album.
 */
package com.teltario.gallery.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;

import java.util.Comparator;

/**
 * The source of the device's own media, prefix "local": the album sets /local/{all,image,video},
 * the bucket albums under them and the items /local/{image,video}/item/ID.
 */
class LocalSource extends MediaSource {

    private static final String TAG = "LocalSource";

    /**
     * Codes the matcher returns for each registered pattern; createMediaObject switches on them,
     * so each code must be distinct.
     */
    private static final int LOCAL_IMAGE_ALBUMSET = 0;
    private static final int LOCAL_VIDEO_ALBUMSET = 1;
    private static final int LOCAL_IMAGE_ALBUM = 2;
    private static final int LOCAL_VIDEO_ALBUM = 3;
    private static final int LOCAL_IMAGE_ITEM = 4;
    private static final int LOCAL_VIDEO_ITEM = 5;
    private static final int LOCAL_ALL_ALBUMSET = 6;
    private static final int LOCAL_ALL_ALBUM = 7;
    private static final int LOCAL_EVENT_SURVEY_SET = 8;
    private static final int LOCAL_EVENT_SURVEY_ITEM = 9;
    private static final int LOCAL_TIMELINE_ALBUM = 10;

    private EPhotoApp mApplication;
    private PathMatcher mMatcher;

    public LocalSource(EPhotoApp context) {
        super("local");
        mApplication = context;
        mMatcher = new PathMatcher();
        mMatcher.add("/local/image", LOCAL_IMAGE_ALBUMSET);
        mMatcher.add("/local/video", LOCAL_VIDEO_ALBUMSET);
        mMatcher.add("/local/all", LOCAL_ALL_ALBUMSET);

        // Each * captures one segment, read later with getIntVar. /local/image/5 has three
        // segments and fits the album pattern, while /local/image/item/5 has four and fits the
        // item pattern.
        mMatcher.add("/local/image/*", LOCAL_IMAGE_ALBUM);
        mMatcher.add("/local/video/*", LOCAL_VIDEO_ALBUM);
        mMatcher.add("/local/all/*", LOCAL_ALL_ALBUM);
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/video/item/*", LOCAL_VIDEO_ITEM);
        mMatcher.add("/local/eventsurvey", LOCAL_EVENT_SURVEY_SET);
        // Two wildcards: getIntVar(0) is the survey id and getIntVar(1) the media id, the order in
        // which LocalSurveyImage's constructor takes them.
        mMatcher.add("/local/eventsurvey/*/*", LOCAL_EVENT_SURVEY_ITEM);
        mMatcher.add("/local/allphotos/timeline", LOCAL_TIMELINE_ALBUM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        EPhotoApp app = mApplication;
        switch (mMatcher.match(path)) {
            case LOCAL_ALL_ALBUMSET:
            case LOCAL_IMAGE_ALBUMSET:
            case LOCAL_VIDEO_ALBUMSET:
                // All three album-set paths build a LocalAlbumSet, which is given the path itself.
                return new LocalAlbumSet(path, mApplication);
            case LOCAL_IMAGE_ALBUM:
                // The captured bucket id selects the album; the boolean is true for the image
                // album and false for the video album.
                return new LocalAlbum(path, app, mMatcher.getIntVar(0), true, null, null);
            case LOCAL_VIDEO_ALBUM:
                return new LocalAlbum(path, app, mMatcher.getIntVar(0), false, null, null);
            case LOCAL_ALL_ALBUM: {
                int bucketId = mMatcher.getIntVar(0);
                DataManager dataManager = app.getDataManager();
                // The merged album's sources are the bucket's image and video albums, resolved
                // through the data manager and merged by date taken. The image album comes first,
                // so it supplies the merged album's name and type.
                MediaSet imageSet = (MediaSet) dataManager.getMediaObject(
                        LocalAlbumSet.PATH_IMAGE.getChild(bucketId));
                MediaSet videoSet = (MediaSet) dataManager.getMediaObject(
                        LocalAlbumSet.PATH_VIDEO.getChild(bucketId));
                Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                return new LocalMergeAlbum(
                        path, comp, new MediaSet[] {imageSet, videoSet}, bucketId);
            }
            case LOCAL_TIMELINE_ALBUM:
                return new TimelineAlbum(path, app);
            case LOCAL_IMAGE_ITEM:
                return new LocalImage(path, mApplication, mMatcher.getIntVar(0));
            case LOCAL_VIDEO_ITEM:
                return new LocalVideo(path, mApplication, mMatcher.getIntVar(0));
            case LOCAL_EVENT_SURVEY_SET:
                return new LocalEventSurveySet(path, mApplication);
            case LOCAL_EVENT_SURVEY_ITEM:
                return new LocalSurveyImage(path, mApplication, mMatcher.getIntVar(0), mMatcher.getIntVar(1));
            default:
                // An unmatched path throws instead of returning null.
                throw new RuntimeException("bad path: " + path);
        }
    }

    /**
     * Parses a mediaTypes query value as a decimal number and keeps it only if it has the image or
     * the video bit set. A missing, non-numeric or unrelated value gives defaultType.
     */
    private static int getMediaType(String type, int defaultType) {
        //null type means all types
        if (type == null) return defaultType;
        try {
            int value = Integer.parseInt(type);
            if ((value & (MediaObject.MEDIA_TYPE_IMAGE | MediaObject.MEDIA_TYPE_VIDEO)) != 0) return value;
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid type: " + type, e);
        }
        return defaultType;
    }

    // The media type bit passed by the intent
    private Path getAlbumPath(Uri uri, int defaultType) {
        // The bucket id must parse as an int. A missing or malformed value makes parseInt throw,
        // and the method returns null instead of an album path.
        int mediaType = getMediaType(uri.getQueryParameter("mediaTypes"), defaultType);
        String bucketId = uri.getQueryParameter("bucketId");
        int id = 0;
        try {
            id = Integer.parseInt(bucketId);
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid bucket id: " + bucketId, e);
            return null;
        }
        // Only exactly the image type or exactly the video type selects that album. Any other
        // value, including the 6 passed by findPathByUri, falls to the bucket's /local/all album.
        switch (mediaType) {
            case MediaObject.MEDIA_TYPE_IMAGE:
                return LocalAlbumSet.PATH_IMAGE.getChild(id);
            case MediaObject.MEDIA_TYPE_VIDEO:
                return LocalAlbumSet.PATH_VIDEO.getChild(id);
            default:
                return LocalAlbumSet.PATH_ALL.getChild(id);
        }
    }

    @Override
    public Path findPathByUri(Uri uri, String type) {
        try {
            // Only URIs with the media authority are handled; any other URI gives null.
            if (!"media".equals(uri.getAuthority())) return null;
            String path = uri.getPath();
            // Album URIs are recognised by their bucketId query parameter before any id is parsed.
            if (uri.getQueryParameter("bucketId") != null) {
                return getAlbumPath(uri, 6);
            }
            // parseId reads the last path segment. A non-numeric segment throws
            // NumberFormatException, which is caught below, and a URI with no segment gives -1,
            // which is rejected next.
            long id = ContentUris.parseId(uri);
            if (id < 0) return null;
            // The kind of item comes from the URI path or, failing that, from the MIME type
            // argument; a URI that matches neither gives null.
            if (path.contains("/images/") || (type != null && type.startsWith("image/"))) {
                return LocalImage.ITEM_PATH.getChild(id);
            }
            if (path.contains("/video/") || (type != null && type.startsWith("video/"))) {
                return LocalVideo.ITEM_PATH.getChild(id);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "uri: " + uri.toString(), e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "uri: " + uri.toString(), e);
        }
        return null;
    }

    @Override
    public Path getDefaultSetOf(Path item) {
        // Resolves the item through the data manager; a local item gives the /local/all album of
        // its bucket, and any other object gives null.
        MediaObject object = mApplication.getDataManager().getMediaObject(item);
        if (object instanceof LocalMediaItem) {
            return LocalAlbumSet.PATH_ALL.getChild(
                    String.valueOf(((LocalMediaItem) object).getBucketId()));
        }
        return null;
    }
}
