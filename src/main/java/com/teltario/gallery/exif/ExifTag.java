package com.teltario.gallery.exif;

/**
 * One EXIF tag read by ExifInterface: its number and its value as the file holds it.
 */
public class ExifTag {
    private final int mTagId;
    private final String mValue;

    ExifTag(int tagId, String value) {
        mTagId = tagId;
        mValue = value;
    }

    public int getTagId() {
        return mTagId;
    }

    /** The value as a number, or defaultValue when it is none. */
    public int getValueAsInt(int defaultValue) {
        try {
            return Integer.parseInt(mValue.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
