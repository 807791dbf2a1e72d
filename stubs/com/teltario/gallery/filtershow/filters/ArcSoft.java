/*
 * Stand-in for the ArcSoft beauty engine (a native library that is not on this machine). The
 * engine never loads: InitialArcsoft and isAvailable answer false, so the photo page shows no
 * beauty-edit button and the skin-tone filter leaves the picture as it is.
 */
package com.teltario.gallery.filtershow.filters;

public class ArcSoft {

    public boolean InitialArcsoft() {
        return false;
    }

    public void UnInitialArcsoft() {
    }

    public boolean isAvailable() {
        return false;
    }

    public int[] processImage(int[] pixels, int width, int height, int mode, int level,
            int arg5, int arg6, int arg7) {
        return null;
    }
}
