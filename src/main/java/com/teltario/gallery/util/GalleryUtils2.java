package com.teltario.gallery.util;

import android.app.Activity;

/**
 * Window set-up and media checks of the 360° viewers (SimpleVrPanoramaActivity,
 * SimpleVrVideoActivity).
 */
public class GalleryUtils2 {

    /**
     * The viewers draw full screen, as far as multi-window mode allows.
     */
    public static void prepareActivity(Activity activity) {
        EPhotoUtils.fullscreenActivityInMultiWindowMode(activity);
    }

    /**
     * Whether a viewer can show the item when stepping through a set: still images that
     * decode to one bitmap (no animated GIF) and videos.
     */
    public static boolean isVrMedia(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return (mimeType.startsWith("image/") && !mimeType.equals("image/gif"))
                || mimeType.startsWith("video/");
    }

    /** The badge title of a 360° photo or video (MediaTypeIconCollector). */
    public static String getPanoramaTitle(android.content.Context context) {
        return context.getString(com.teltario.gallery.R.string.panorama_360_title);
    }
}
