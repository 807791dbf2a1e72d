/*
 * Wraps one OmletPhotoEntry as a gallery MediaItem: most getters read the entry directly, and
 * updateContent swaps in a fresh entry and bumps the version so that views reload. requestImage
 * builds a job that decodes the thumbnail or content blob through the content resolver and scales
 * it down. getBlobRequestData builds the bundle sent with a blob request, naming the item and the
 * parent paths to refresh when the blob arrives.
 */
package com.teltario.gallery.omlet;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.InputStream;

/**
 * A picture, animated GIF or video posted in an Omlet feed, path /omlet/item/ID. Its pictures are
 * blobs of the Omlet app's provider, read through the content resolver.
 */
public class OmletItem extends MediaItem {
    private static final String TAG = "OmletItem";

    /**
     * Parent of every item path; an item's path is this path's child named by the object id.
     */
    public static final Path ITEM_PATH = Path.fromString("/omlet/item");

    private final EPhotoApp mApplication;
    private OmletPhotoEntry mData;

    public OmletItem(Path path, EPhotoApp application, OmletPhotoEntry entry) {
        // Each item starts with a new version number, so a view that cached an older item with the
        // same path sees it as changed.
        super(path, nextVersionNumber());
        mApplication = application;
        mData = entry;
    }

    /**
     * What OmletServiceBinder's handler is told when a requested blob arrives: the item and the
     * albums (its chat and the all-photos album) to refresh.
     */
    public static Bundle getBlobRequestData(int objectId, int feedId, int senderId, boolean isContent) {
        Bundle data = new Bundle();
        // The object id is turned into the same path form OmletSource matches, so the handler can
        // find this item again.
        data.putString(OmletServiceBinder.OmletRequestHandler.KEY_ITEM_PATH,
                ITEM_PATH.getChild(objectId).toString());
        data.putStringArray(OmletServiceBinder.OmletRequestHandler.KEY_PARENTS_PATH, new String[] {
                "/omlet/chat/" + feedId, "/omlet/contact/" + senderId});
        data.putBoolean(OmletServiceBinder.OmletRequestHandler.KEY_IS_CONTENT, isContent);
        return data;
    }

    public void updateContent(OmletPhotoEntry entry) {
        mData = entry;
        // Without the new version the views would keep showing the old entry's pictures.
        updateVersion();
    }

    public void updateVersion() {
        mDataVersion = nextVersionNumber();
    }

    @Override
    public long getSenderId() {
        return mData.senderID;
    }

    @Override
    public String getName() {
        return mData.title;
    }

    /** The file extension of the content, from its type (".jpg", ".gif", ".mp4" ...). */
    public String getExtension() {
        return mData.extension;
    }

    /** The blob to ask the Omlet service for: the thumbnail's, or the content's. */
    public Uri getDownloadUri(boolean thumbnail) {
        // These original URLs can be null; then there is no blob to request and null is returned.
        String url = thumbnail ? mData.originalThumbnailUrl : mData.originalContentUrl;
        return url != null ? Uri.parse(url) : null;
    }

    @Override
    public String getMimeType() {
        return mData.contentType;
    }

    @Override
    public int getMediaType() {
        // Anything whose content type doesn't start with "video", including a null type, counts as
        // an image.
        return mData.contentType != null && mData.contentType.startsWith("video")
                ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getWidth() {
        return mData.width;
    }

    @Override
    public int getHeight() {
        return mData.height;
    }

    @Override
    public long getDateInMs() {
        return mData.dateTaken;
    }

    @Override
    public Uri getContentUri() {
        return mData.contentUrl != null ? Uri.parse(mData.contentUrl) : null;
    }

    @Override
    public Uri getPlayUri() {
        return getContentUri();
    }

    @Override
    public void getLatLong(double[] latLong) {
        latLong[0] = mData.latitude;
        latLong[1] = mData.longitude;
    }

    @Override
    public boolean isInFavorites() {
        // Favourite only when the user's own like count is positive.
        return mData.myLikes > 0;
    }

    /** Details (0x400), and the like (0x200000) of a feed the user may post in. */
    @Override
    public int getSupportedOperations() {
        return mData.isFeedReadOnly ? 0x400 : 0x400 | 0x200000;
    }

    @Override
    public Job<Bitmap> requestImage(final int type) {
        // Thumbnail and micro-thumbnail requests read the small thumbnail blob; every other type
        // reads the full content blob.
        final String url = type == TYPE_THUMBNAIL || type == TYPE_MICROTHUMBNAIL
                ? mData.thumbnailUrl : mData.contentUrl;
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                if (url == null) return null;
                ContentResolver resolver = mApplication.getContentResolver();
                try (InputStream in = resolver.openInputStream(Uri.parse(url))) {
                    Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                    // Cancellation is checked only after the whole decode, so a cancelled job
                    // still reads the blob once but returns nothing.
                    if (bitmap == null || jc.isCancelled()) return null;
                    // The longer side is scaled to the target size; for example, with a target of
                    // 256, a 1024 × 768 picture gives a scale of 0.25 and becomes 256 × 192.
                    float scale = (float) getTargetSize(type) / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    // A picture already at or below the target is returned as decoded; it is never
                    // enlarged.
                    if (scale >= 1f) return bitmap;
                    // The Math.max(1, ...) keeps a very thin picture at least one pixel wide and
                    // high after rounding.
                    return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                } catch (Exception e) {
                    Log.w(TAG, "cannot read " + url, e);
                    return null;
                }
            }
        };
    }
}
