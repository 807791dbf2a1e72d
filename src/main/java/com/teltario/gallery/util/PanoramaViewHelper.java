/*
 * Lets an activity call panorama lifecycle hooks and show a panorama by Uri; every call returns
 * with no effect.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.net.Uri;

public class PanoramaViewHelper {

    public PanoramaViewHelper(Activity activity) {
    }

    public void onStart() {
    }

    public void onCreate() {
    }

    public void onStop() {
    }

    public void showPanorama(Uri uri) {
    }
}
