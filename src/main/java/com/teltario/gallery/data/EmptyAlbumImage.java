/*
 * An ActionImage built with a fixed integer argument whose supported operations are its parent's
 * flags plus bit 0x2000.
 */
package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

public class EmptyAlbumImage extends ActionImage {
    public EmptyAlbumImage(Path path, EPhotoApp application) {
        super(path, application, 2130838083);
    }

    @Override
    public int getSupportedOperations() {
        return super.getSupportedOperations() | 0x2000;
    }
}
