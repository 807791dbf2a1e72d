package com.teltario.gallery.util;

import java.io.File;

/**
 * The file the rename and folder dialogs hand to MediaProviderAsyncHelper: a plain java.io.File
 * under the dialogs' own name.
 */
public class VFile extends File {

    public VFile(String path) {
        super(path);
    }

    public VFile(String parent, String child) {
        super(parent, child);
    }

    public VFile(File parent, String child) {
        super(parent, child);
    }

    public VFile(File file) {
        super(file.getPath());
    }
}
