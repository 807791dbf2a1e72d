/*
 * Base for a photo or video item whose fields come from a cloud PhotoEntry in mData; subclasses
 * set mData, mApplication and mIsVideo. The accessors read from the current entry, and
 * updateContent replaces it, advancing mDataVersion only on a real change. getSupportedOperations
 * and getDetails derive operation bits and detail rows from the entry's type, location and EXIF
 * fields. DirectDecodeRequest decodes the locally cached copy named by mData.cachePathname as a
 * background job.
 */
package com.teltario.gallery.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.data.MediaDateTime;
import com.teltario.gallery.data.MediaDetails;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.GalleryProvider;
import com.teltario.gallery.util.ThreadPool;

public abstract class CloudImage extends MediaItem {
    protected EPhotoApp mApplication;
    protected PhotoEntry mData;
    protected boolean mIsVideo;

    public CloudImage(Path path, long version) {
        super(path, version);
    }

    @Override
    public String getName() {
        return mData.title;
    }

    @Override
    public long getDateInMs() {
        return mData.dateTaken;
    }

    @Override
    public void getLatLong(double[] latLong) {
        latLong[0] = mData.latitude;
        latLong[1] = mData.longitude;
    }

    public void updateContent(PhotoEntry entry) {
        if (!mData.equals(Utils.checkNotNull(entry))) {
            mData = entry;
            mDataVersion = nextVersionNumber();
        }
    }

    @Override
    public int getMediaType() {
        return mIsVideo ? 4 : 2;
    }

    @Override
    public int getSupportedOperations() {
        // Builds the mask in steps: 32 and 8 for stills only, 0x400 always, then 128 for a video
        // or 64 for a still. A still JPEG with a valid location goes 0x468, then 0x478, then
        // 0x678, while a plain video ends at 0x480.
        int operation = 0;

        operation |= mIsVideo ? 0 : 32;
        operation |= mIsVideo ? 0 : 8;
        operation |= 0x400;
        operation |= mIsVideo ? 128 : 64;

        // Takes back the 0x40 bit when the region decoder cannot handle the MIME type; videos
        // never had it set. contentType must be non-null here and below.
        if (!BitmapUtils.isSupportedByRegionDecoder(mData.contentType)) {
            operation &= ~0x40;
        }
        if (Utils.isValidLocation(mData.latitude, mData.longitude)) {
            operation |= 0x10;
        }
        // The 0x200 bit goes only to stills whose MIME type does not contain image/gif.
        if (mData.contentType.indexOf("image/gif") == -1 && !mIsVideo) {
            operation |= 0x200;
        }

        return operation;
    }

    @Override
    public Uri getContentUri() {
        // Drops the first character of the path string before appending it as an encoded path
        // under BASE_URI.
        return GalleryProvider.BASE_URI.buildUpon()
                .appendEncodedPath(mPath.toString().substring(1))
                .build();
    }

    public long getAlbumId() {
        return mData.albumId;
    }

    public PhotoEntry getPhotoEntry() {
        return mData;
    }

    /**
     * Decodes the cached local file at ARGB_8888, reading the enclosing item's mData when the job
     * runs, so it uses whichever entry is current at that moment.
     */
    public class DirectDecodeRequest implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return DecodeUtils.decode(jc, mData.cachePathname, options);
        }
    }

    @Override
    public MediaDetails getDetails() {
        // Starts from the base details and adds the title and publish date, and width and height
        // for stills only.
        MediaDetails details = super.getDetails();

        details.addDetail(1, mData.title);
        details.addDetail(3,
                new MediaDateTime(mApplication, mData.datePublished));
        if (!mIsVideo) {
            details.addDetail(5, mData.width);
            details.addDetail(6, mData.height);
        }

        // Exif data is only read from a fully cached local copy
        if (mData.cachePathname != null
                && mData.cacheStatus == 3) {
            MediaDetails.extractExifInfo(details, mData.cachePathname);
        }

        if (Utils.isValidLocation(mData.latitude, mData.longitude)) {
            details.addDetail(4,
                    new double[] { mData.latitude, mData.longitude });
        }
        if (!Utils.isNullOrEmpty(mData.exifMake)) {
            details.addDetail(100, mData.exifMake);
        }
        if (!Utils.isNullOrEmpty(mData.exifModel)) {
            details.addDetail(101, mData.exifModel);
        }
        // Only a flash code of exactly 1 maps to state 1; any other nonzero code, such as 2, maps
        // to 0.
        if (mData.exifFlash != 0) {
            details.addDetail(102,
                    new MediaDetails.FlashState(
                            mData.exifFlash != 1 ? 0 : 1
                            ));
        }
        // Numeric EXIF values are added as strings only when positive. Focal length also gets its
        // unit from a resource id.
        if (mData.exifFocalLength > 0) {
            details.addDetail(
                    103,
                    String.valueOf(mData.exifFocalLength));
            details.setUnit(
                    103,
                    2131362693);
        }
        if (mData.exifFstop > 0) {
            details.addDetail(
                    105,
                    String.valueOf(mData.exifFstop));
        }
        if (mData.exifExposure > 0) {
            details.addDetail(
                    107,
                    String.valueOf(mData.exifExposure));
        }
        if (mData.exifIso > 0) {
            details.addDetail(
                    108,
                    String.valueOf(mData.exifIso));
        }

        return details;
    }

    @Override
    public String getMimeType() {
        return mData.contentType;
    }

    @Override
    public int getWidth() {
        return mData.width;
    }

    @Override
    public int getHeight() {
        return mData.height;
    }
}
