package com.teltario.gallery.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the EXIF block of an image file; tags are asked for by their EXIF tag number.
 */
public class ExifInterface {
    public static final int TAG_ORIENTATION = 0x0112;
    public static final int TAG_MODEL = 0x0110;
    public static final int TAG_MAKER_NOTE = 0x927C;

    private android.media.ExifInterface mExif;

    public void readExif(String inFileName) throws FileNotFoundException, IOException {
        if (inFileName == null || !new File(inFileName).isFile()) {
            throw new FileNotFoundException(inFileName);
        }
        mExif = new android.media.ExifInterface(inFileName);
    }

    public void readExif(InputStream inStream) throws IOException {
        mExif = new android.media.ExifInterface(inStream);
    }

    /** The known tags the image holds, or null when it holds none. */
    public List<ExifTag> getAllTags() {
        List<ExifTag> tags = new ArrayList<ExifTag>();
        for (int tagId : new int[] {TAG_ORIENTATION, TAG_MODEL, TAG_MAKER_NOTE}) {
            ExifTag tag = getTag(tagId);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags.isEmpty() ? null : tags;
    }

    /** A stream for a JPEG written to outFileName; on close the tags read here are written into it. */
    public OutputStream getExifWriterStream(android.content.Context context, String inFileName,
            final String outFileName, OutputStream outStream) throws IOException {
        return new FilterOutputStream(outStream != null ? outStream : new FileOutputStream(outFileName)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                String value = mExif == null ? null : mExif.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
                if (value != null) {
                    android.media.ExifInterface written = new android.media.ExifInterface(outFileName);
                    written.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, value);
                    written.saveAttributes();
                }
            }
        };
    }

    /** The tag, or null when it is not in the file (or no file was read). */
    public ExifTag getTag(int tagId) {
        String name = attributeName(tagId);
        String value = mExif == null || name == null ? null : mExif.getAttribute(name);
        return value == null ? null : new ExifTag(tagId, value);
    }

    /** The tag's value as text, or null when it is not in the file. */
    public String getTagStringValue(int tagId) {
        String name = attributeName(tagId);
        return mExif == null || name == null ? null : mExif.getAttribute(name);
    }

    private static String attributeName(int tagId) {
        switch (tagId) {
            case TAG_ORIENTATION:
                return android.media.ExifInterface.TAG_ORIENTATION;
            case TAG_MODEL:
                return android.media.ExifInterface.TAG_MODEL;
            case TAG_MAKER_NOTE:
                return android.media.ExifInterface.TAG_MAKER_NOTE;
            default:
                return null;
        }
    }
}
