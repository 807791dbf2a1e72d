package com.teltario.gallery.ui;

/**
 * Makes the labels drawn under album covers; the cloud sources give it the small icon each
 * cloud's label carries.
 */
public class AlbumLabelMaker {

    /**
     * A bitmap resource decoded only when a label first needs it.
     */
    public static class LazyLoadedBitmap {
        private final int mResId;

        public LazyLoadedBitmap(int resId) {
            mResId = resId;
        }
    }
}
