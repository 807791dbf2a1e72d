/*
 * Works out which output resolutions a video file can be scaled down to. The shorter side of the
 * source is the reference, and each ScaleDownEnum preset no larger than it and the device cap is
 * kept, with its output Size written onto the shared enum constant. When no standard preset fits,
 * RES_SELF is filled from the source's own size and bitrate. The result lists presets from largest
 * to smallest, with a flag telling whether the largest keeps the source's short side.
 */
package com.teltario.microfilm.transcoder;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import static com.teltario.microfilm.transcoder.format.ScaleDownEnum.RES_2K;
import static com.teltario.microfilm.transcoder.format.ScaleDownEnum.RES_4K;
import static com.teltario.microfilm.transcoder.format.ScaleDownEnum.RES_SELF;

public class ScaleDownUtils {
    private static final String TAG = "ScaleDownUtils";

    // maximum 4K; on the listed devices sources above 4K are limited to 2K
    private static ScaleDownEnum getMaxSupportScaleWith(int width) {
        // Only sources whose short side exceeds 2160 on these two device names get the 2K cap;
        // every other source is capped at 4K, so RES_8K is never offered.
        if (width > RES_4K.getResolution() &&
                (Build.DEVICE.equals("ASUS_I003_1") || Build.DEVICE.equals("ASUS_I002D"))) {
            return RES_2K;
        } else {
            return RES_4K;
        }
    }

    public static Pair<ArrayList<ScaleDownEnum>, Boolean> getAvailableScaleDownEnum(String fileName) {
        Log.v(TAG, "getAvailableScaleDownEnum " + fileName);
        // Null for an empty name, missing or non-numeric size metadata (Integer.parseInt throws
        // NumberFormatException on null as well), or any exception such as an unreadable path.
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName);

            int frameWidth, frameHeight, width, height;
            try {
                frameWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                frameHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }

            // From here width is the short side and height the long side, whatever the
            // orientation; a 1920x1080 landscape frame gives width 1080 and height 1920.
            width = Math.min(frameWidth,  frameHeight);
            height = Math.max(frameWidth,  frameHeight);

            ArrayList<ScaleDownEnum> scaleSizeList = new ArrayList<>();
            ScaleDownEnum maxSupportScale = getMaxSupportScaleWith(width);
            // After this reset RES_SELF has resolution -1, so it passes both checks in the loop
            // below and is appended last, as it is declared last.
            resetScaleDownEnum_RES_SELF();
            for(ScaleDownEnum scaleDownEnum : ScaleDownEnum.values()) {
                boolean notExceedMax = (maxSupportScale == null || scaleDownEnum.getResolution() <= maxSupportScale.getResolution());

                if(notExceedMax && width >= scaleDownEnum.getResolution()) {
                    int scaleDownResolution = scaleDownEnum.getResolution();
                    // Long side scaled in proportion and rounded up to even; for 1920x1080 at 720p
                    // this is 720*1920/1080 = 1280, so the landscape source gets Size(1280, 720).
                    int scaleDownResolutionHeight = scaleDownResolution * height / width;
                    if ((scaleDownResolutionHeight % 2) == 1) {
                        scaleDownResolutionHeight++;
                    }

                    if(frameWidth > frameHeight) {
                        scaleDownEnum.setSize(new Size(scaleDownResolutionHeight , scaleDownResolution));
                    } else {
                        scaleDownEnum.setSize(new Size(scaleDownResolution ,  scaleDownResolutionHeight));
                    }
                    scaleSizeList.add(scaleDownEnum);
                }
            }

            int totalSize = scaleSizeList.size();
            // Because RES_SELF is always appended last, this removes RES_SELF whenever a real
            // preset matched. Only when the short side is under 360 does RES_SELF stand alone and
            // get filled from the source.
            if(totalSize > 1){
                // remove the smallest item
                scaleSizeList.remove(totalSize - 1);
            } else {
                initScaleDownEnum_RES_SELF(retriever, frameWidth, frameHeight, width, height);
            }

            // order by resolution from large to small
            Collections.sort(scaleSizeList, new Comparator<ScaleDownEnum>() {
                @Override
                public int compare(ScaleDownEnum o1, ScaleDownEnum o2) {
                    return Integer.compare(o2.getResolution(), o1.getResolution());
                }
            });

            Size firstResolution = scaleSizeList.get(0).getSize();
            // The flag is true when the largest option keeps the source's short side, as 1080p
            // does for a 1920x1080 source; a source with a 1200-pixel short side gives false,
            // since its top option is 1080p.
            return Pair.create(scaleSizeList, Math.min(firstResolution.getWidth(), firstResolution.getHeight()) == width);
        } catch (Exception ex) {
            Log.e(TAG, "getAvailableScaleDownEnum: ", ex);
        } finally {
            // Runs on every path, including the early null returns. release() declares IOException
            // since API 29.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release: " + e);
            }
            long endTime = System.currentTimeMillis();
            Log.v(TAG, "getAvailableScaleDownEnum takes " + (endTime - startTime) + " ms");
        }
        return null;
    }

    private static void resetScaleDownEnum_RES_SELF() {
        RES_SELF.setValue(-1, -1, null);
    }

    private static void initScaleDownEnum_RES_SELF(MediaMetadataRetriever retriever, int width, int height, int originWidth, int originHeight) {
        int bitrate;
        try {
            bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Missing or non-numeric bitrate metadata falls back to the 360p preset bitrate.
            bitrate = ScaleDownEnum.RES_360P.getBitRate();
        }
        // The label puts the long side first, so a 320x240 source reads 320 x 240 in either
        // orientation.
        RES_SELF.setValue(originWidth, bitrate, String.format(Locale.US, "%d x %d", originHeight, originWidth));

        // Always true, since the resolution was just set to originWidth, so the size becomes the
        // source's own dimensions in its original orientation.
        if(originWidth >= RES_SELF.getResolution()) {
            int scaleDownResolution = RES_SELF.getResolution();
            int scaleDownResolutionHeight = originHeight * scaleDownResolution / originWidth;
            if ((scaleDownResolutionHeight % 2) == 1) {
                scaleDownResolutionHeight++;
            }

            if(width > height) {
                RES_SELF.setSize(new Size(scaleDownResolutionHeight , scaleDownResolution));
            } else {
                RES_SELF.setSize(new Size(scaleDownResolution ,  scaleDownResolutionHeight));
            }
        }

        Log.v(TAG, "initScaleDownEnum_RES_SELF " + RES_SELF);
    }
}
