package com.teltario.gallery.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the EXIF block of an image file; tags are asked for by their EXIF tag number.
 */
public class ExifInterface {
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface mExif;

    public void readExif(String inFileName) throws FileNotFoundException, IOException {
        if (inFileName == null || !new File(inFileName).isFile()) {
            throw new FileNotFoundException(inFileName);
        }
        mExif = new android.media.ExifInterface(inFileName);
    }

    /** The tag, or null when it is not in the file (or no file was read). */
    public ExifTag getTag(int tagId) {
        String name = attributeName(tagId);
        String value = mExif == null || name == null ? null : mExif.getAttribute(name);
        return value == null ? null : new ExifTag(tagId, value);
    }

    private static String attributeName(int tagId) {
        switch (tagId) {
            case TAG_ORIENTATION:
                return android.media.ExifInterface.TAG_ORIENTATION;
            default:
                return null;
        }
    }
}
