/*
 * Output resolution presets, keyed by the size of the frame's shorter side and listed from largest
 * to smallest. getResolution classifies one video. getSupportResolutionList picks the presets that
 * every given video can fill for a chosen aspect ratio, capped at 4K and never below 480P.
 */
package com.teltario.videoeditor.main;

import java.util.ArrayList;
import java.util.List;

public enum Resolution {

    Resolution_8K(4320, "8K"),
    Resolution_4K(2160, "4K"),
    Resolution_2K(1440, "2K"),
    Resolution_1080(1080, "1080P"),
    Resolution_720(720, "720P"),
    Resolution_480(480, "480P"),;

    private final int mSize;
    private final String mTitle;
    /**
     * Safe to read Resolution_480 here because enum constants are initialised before other static
     * fields.
     */
    private static int MIN_SIZE = Resolution_480.mSize;

    Resolution(int size, String title) {
        mSize = size;
        mTitle = title;
    }

    public int getSize() {
        return mSize;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * get the video resolution
     */
    public static Resolution getResolution(VideoItem videoItem) {
        // Relies on the descending order of values() to return the largest preset not above the
        // shorter side: 1920x1080 gives 1080P, 1000x700 gives 480P, and anything under 480 returns
        // null.
        int size = Math.min(videoItem.getWidth(), videoItem.getHeight());
        for (Resolution resolution : Resolution.values()) {
            if (resolution.mSize <= size) {
                return resolution;
            }
        }
        return null;
    }

    /**
     * find supported resolution according to video resolution
     */
    public static List<Resolution> getSupportResolutionList(List<VideoItem> videoItems, AspectRatio aspectRatio) {
        // For ratios of at least 1 the smallest height across all videos limits the output,
        // otherwise the smallest width. With no videos, the limit stays at Integer.MAX_VALUE and
        // only the 4K cap applies.
        int maxSupportScaleWidth = Integer.MAX_VALUE;
        for (VideoItem videoItem : videoItems) {
            if (aspectRatio.getRatio() >= 1) {
                int height = videoItem.getHeight();
                if (height < maxSupportScaleWidth) {
                    maxSupportScaleWidth = height;
                }
            } else {
                int width = videoItem.getWidth();
                if (width < maxSupportScaleWidth) {
                    maxSupportScaleWidth = width;
                }
            }
        }

        // Guarantees at least 480P is offered even if a video is smaller.
        if (maxSupportScaleWidth < MIN_SIZE) {
            maxSupportScaleWidth = MIN_SIZE;
        }

        List<Resolution> supportResolution = new ArrayList<>();
        Resolution maxResolution = getMaxSupportScaleWidth(maxSupportScaleWidth);
        for (Resolution resolution : Resolution.values()) {
            boolean outOfRange = maxResolution != null && resolution.getSize() > maxResolution.getSize();
            // E.g. videos 1920x1080 and 1280x720 at 16:9 give a limit of 720, so the list is
            // [720P, 480P]; an empty video list gives 4K down to 480P.
            if (!outOfRange && resolution.getSize() <= maxSupportScaleWidth) {
                supportResolution.add(resolution);
            }
        }
        return supportResolution;
    }

    /**
     * Always returns 4K, whatever width is passed.
     */
    private static Resolution getMaxSupportScaleWidth(int width) {
        Resolution maxResolution = Resolution_4K;
        if (width > maxResolution.mSize) {
        }
        return maxResolution;
    }
}
