/*
 * Abstract base requiring drawVideo, with static int type codes 0 and 1.
 */
package com.teltario.gallery.micromovie.filter;

abstract public class Filter {
    public static int TYPE_BITMAP = 0;
    public static int TYPE_EOS = 1;

    abstract public void drawVideo();
}
