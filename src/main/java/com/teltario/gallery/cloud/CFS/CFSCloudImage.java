/*
 * A cloud photo or video whose bitmaps are decoded from local files named in its PhotoEntry.
 * requestImage hands back a CloudImageRequest, whose onDecodeOriginal picks the file and decodes
 * it to the target size for the requested type.
 */
package com.teltario.gallery.cloud.CFS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.data.LocalMediaItem;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.ThreadPool;

/**
 * One photo or video of a cloud album. Its pictures are decoded from the thumbnail the cloud
 * file service downloaded, or from the raw file once that is on the device.
 */
public abstract class CFSCloudImage extends CloudImage {
    /**
     * Service type of the cloud this item came from, fixed at construction.
     */
    protected final int mWebSrc;

    public CFSCloudImage(Path path, EPhotoApp app, PhotoEntry entry, int webSrc) {
        super(path, nextVersionNumber());
        mApplication = app;
        mData = entry;
        mWebSrc = webSrc;
        // Only mimetype VIDEO (2) marks a video; any other value is treated as a photo.
        mIsVideo = entry.mimeType == CFSScheme.VIDEO;
    }

    public int getWebSource() {
        return mWebSrc;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new CloudImageRequest(type);
    }

    private class CloudImageRequest extends LocalMediaItem.ImageCacheRequest {
        CloudImageRequest(int type) {
            super(mApplication, mPath, mData.dateEdited, type, MediaItem.getTargetSize(type));
        }

        @Override
        public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type, int targetSize) {
            // Only a photo with cacheStatus 3 decodes cachePathname; a video, or a photo with any
            // other status, decodes thumbnailPath.
            String file = (!mIsVideo && mData.cacheStatus == 3) ? mData.cachePathname
                    : mData.thumbnailPath;
            // With no file to read, the request returns null instead of decoding.
            if (file == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return DecodeUtils.decodeThumbnail(jc, file, options, targetSize, type);
        }
    }
}
