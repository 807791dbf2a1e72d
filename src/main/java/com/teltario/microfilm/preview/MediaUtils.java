/*
 * Reads media lengths in milliseconds with MediaMetadataRetriever, either from a file path or from
 * an asset opened through the Context, and derives the playable music length from them. The
 * path-based reader releases the retriever and then lets any failure reach the caller, while
 * getDuration turns any exception or non-positive length into -1. The asset-based reader logs an
 * IOException and returns 0.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.teltario.microfilm.music.MusicInfo;

import java.io.IOException;

public class MediaUtils {

    /** A media file's length in milliseconds, or -1 when it can't be read. */
    public static long getDuration(String path) {
        try {
            long duration = retrieveMediaDuration(path);
            // A zero length and a failure both come back as -1.
            return duration > 0 ? duration : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The music's length from its offset to its end, in milliseconds (0 without music). */
    public static long getMusicLength(Context context, music.MusicParams params) {
        // For example, a 200000 ms file with offset 50000 gives 150000; an offset past the end
        // clamps to 0, and an unreadable file (-1) also gives 0.
        long duration = getDuration(params.getPath());
        return duration > 0 ? Math.max(0, duration - params.getOffset()) : 0;
    }

    public static long retrieveMediaDuration(Context context, MusicInfo mMusicInfo) {
        long duration = 0;
        if (mMusicInfo == null) {
            return duration;
        }
        // The asset flag picks the reader: asset paths are opened through the AssetManager, others
        // are read as plain paths.
        duration = mMusicInfo.isAssetsMusic() ? retrieveAssetMediaDuration(context, mMusicInfo.getPath()) : retrieveMediaDuration(mMusicInfo.getPath());
        return duration;
    }

    /**
     * Get background music total duration.
     */
    public static long retrieveMediaDuration(String musicPath) {
        long duration = 0;
        if (TextUtils.isEmpty(musicPath)) {
            return duration;
        }
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        String durationStr;
        try {
            metadataRetriever.setDataSource(musicPath);
            durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                // release() declares IOException since API 29.
                metadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing duration key leaves the result at 0.
        if (!TextUtils.isEmpty(durationStr)) {
            duration = Long.parseLong(durationStr);
        }
        return duration;
    }

    public static long retrieveAssetMediaDuration(Context context, String assetsSouce) {
        long duration = 0;
        if (TextUtils.isEmpty(assetsSouce)) {
            return duration;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // try-with-resources closes the descriptor as soon as setDataSource returns, before
            // the metadata is extracted.
            try (AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetsSouce)) {
                retriever.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            }

            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!TextUtils.isEmpty(time)) {
                duration = Long.parseLong(time);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }
}
