/*
 * An ActionImage built with a fixed integer argument whose supported operations are its parent's
 * flags plus bit 0x8000.
 */
package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

public class CameraShortcutImage extends ActionImage {
    public CameraShortcutImage(Path path, EPhotoApp application) {
        super(path, application, 2130838082);
    }

    @Override
    public int getSupportedOperations() {
        return super.getSupportedOperations() | 0x8000;
    }
}
