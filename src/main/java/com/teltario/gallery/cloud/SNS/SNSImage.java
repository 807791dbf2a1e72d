/*
 * Wraps one social network media row as a viewable item. Its picture is decoded through the shared
 * image cache from the thumbnail file path stored in the row, and its play uri is the row's
 * media_url. Whether it is a video is fixed at construction from the row's content type.
 */
package com.teltario.gallery.cloud.SNS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.data.LocalMediaItem;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.ThreadPool;

/**
 * One social network photo or video; its picture is the thumbnail file the social network
 * service stored (thumbnail_data).
 */
public abstract class SNSImage extends CloudImage {
    protected final int mWebSrc;

    public SNSImage(Path path, EPhotoApp app, PhotoEntry entry, int webSrc) {
        super(path, nextVersionNumber());
        mApplication = app;
        mData = entry;
        mWebSrc = webSrc;
        // A null content type counts as a photo, and any type starting with video/ marks a video.
        mIsVideo = entry.contentType != null && entry.contentType.startsWith("video/");
    }

    /** The full photo on the network, which the download button saves. */
    @Override
    public Uri getPlayUri() {
        String url = ((SNSPhotoEntry) mData).mediaUrl;
        // Null when the row had no url.
        return url == null ? null : Uri.parse(url);
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        // The row's modified time is passed with the path and type, tying the cache request to
        // this version of the row.
        return new LocalMediaItem.ImageCacheRequest(mApplication, mPath, mData.dateEdited, type,
                MediaItem.getTargetSize(type)) {
            @Override
            public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type, int targetSize) {
                // A row with no thumbnail file yet gives no bitmap instead of a decode attempt.
                if (mData.thumbnailPath == null) return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return DecodeUtils.decodeThumbnail(jc, mData.thumbnailPath, options, targetSize,
                        type);
            }
        };
    }
}
