/*
 * Presents one Bundle from a media server's answer as a media item: name, size, date and address
 * are read from its keys. Width and height come from the server's resolution string until a
 * picture is decoded. requestImage returns a job that reads the address as a video frame or as a
 * decoded image. It then records the real size and scales the result down to the target size for
 * the requested type.
 */
package com.teltario.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.util.PlayToUtils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.InputStream;
import java.net.URL;

/**
 * A photo or video of a nearby media server (PlayFromAlbum), read from the address the server
 * gives for it (key_dataitem_uri): an http address of the server, or a content or file Uri.
 */
public class PlayFromItem extends MediaItem {
    private static final String TAG = "PlayFromItem";

    private final EPhotoApp mApplication;
    private final Bundle mData;
    private final boolean mIsVideo;
    /**
     * Width and height stay 0 when the resolution is missing or unreadable, until requestImage
     * decodes a picture.
     */
    private int mWidth;
    private int mHeight;

    public PlayFromItem(Path path, EPhotoApp application, Bundle data, boolean isVideo) {
        super(path, nextVersionNumber());
        mApplication = application;
        mData = data;
        mIsVideo = isVideo;
        // "1920x1080", when the server tells it
        String resolution = data.getString("key_dataitem_resolution");
        // Only digits, "x", digits is accepted; "1920x1080" gives 1920 by 1080, and "1920*1080"
        // leaves both 0.
        if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] size = resolution.split("x");
            mWidth = Integer.parseInt(size[0]);
            mHeight = Integer.parseInt(size[1]);
        }
    }

    @Override
    public String getName() {
        return mData.getString("key_dataitem_title");
    }

    @Override
    public long getSize() {
        // A missing key gives 0.
        return mData.getLong("key_dataitem_size");
    }

    @Override
    public long getDateInMs() {
        try {
            // A missing or non-numeric date gives 0.
            return Long.parseLong(mData.getString("key_dataitem_lastmodifydate", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getMimeType() {
        if (mIsVideo) return "video/*";
        String uri = mData.getString("key_dataitem_uri", "");
        return PlayToUtils.getMimeTypeByFilenameExtension(PlayToUtils.getFilenameExtension(uri));
    }

    @Override
    public int getMediaType() {
        return mIsVideo ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    @Override
    public Uri getContentUri() {
        // A missing address parses as an empty Uri.
        return Uri.parse(mData.getString("key_dataitem_uri", ""));
    }

    @Override
    public Uri getPlayUri() {
        return getContentUri();
    }

    /** Details (0x400). */
    @Override
    public int getSupportedOperations() {
        return 0x400;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Job<Bitmap> requestImage(final int type) {
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                Uri uri = getContentUri();
                Bitmap bitmap = null;
                try {
                    if (mIsVideo) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // A content Uri is opened through the resolver, and the descriptor is
                            // closed once setDataSource has it; any other scheme is handed over as
                            // a URL string with no extra headers.
                            if ("content".equals(uri.getScheme())) {
                                try (ParcelFileDescriptor pfd = mApplication.getContentResolver()
                                        .openFileDescriptor(uri, "r")) {
                                    retriever.setDataSource(pfd.getFileDescriptor());
                                }
                            } else {
                                retriever.setDataSource(uri.toString(), new java.util.HashMap<String, String>());
                            }
                            bitmap = retriever.getFrameAtTime();
                        } finally {
                            // The retriever is released whether or not a frame was read.
                            retriever.release();
                        }
                    } else {
                        String scheme = uri.getScheme();
                        // http and https addresses are opened directly; any other scheme goes
                        // through the content resolver.
                        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                                ? new URL(uri.toString()).openStream()
                                : mApplication.getContentResolver().openInputStream(uri)) {
                            // openInputStream may return null, which leaves the bitmap null.
                            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (Exception e) {
                    // Any read failure is only logged; the job then returns null.
                    Log.w(TAG, "cannot read " + uri, e);
                }
                // A cancelled job returns null even if the decode succeeded.
                if (bitmap == null || jc.isCancelled()) return null;
                // The decoded size replaces the size the server gave.
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                // A 640 target on a 1920x1080 frame gives a scale of 1/3 and a 640x360 result.
                float scale = (float) getTargetSize(type) / Math.max(mWidth, mHeight);
                // Pictures already at or below the target are returned as they are, never scaled
                // up.
                if (scale >= 1f) return bitmap;
                // The floor of 1 keeps thin pictures valid: 4000x2 at a 640 target would round the
                // height to 0.
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(mWidth * scale)),
                        Math.max(1, Math.round(mHeight * scale)), true);
            }
        };
    }
}
