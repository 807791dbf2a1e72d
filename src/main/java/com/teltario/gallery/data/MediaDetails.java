/*
 * Collects the details of one media object under integer keys, with an optional unit per key, and
 * fills the camera keys from a file's Exif tags. extractExifInfo reads each tag through
 * setExifData, which stores the raw string or, for the flash key, a FlashState. The info page then
 * walks the details through iterator().
 */
package com.teltario.gallery.data;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * The details of a media object shown on the info page, by key: 1 title, 2 description,
 * 3 date and time, 4 location (double[2]), 5 width, 6 height, 7 orientation, 8 duration,
 * 9 MIME type, 10 file size, 100 maker, 101 model, 102 flash, 103 focal length, 104 white
 * balance, 105 aperture, 107 exposure time, 108 ISO, 200 file path.
 */
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    @SuppressWarnings("unused")
    private static final String TAG = "MediaDetails";

    /**
     * Sorted by key, so iteration shows the title (1) before the size (10), the maker (100) after
     * both, and the file path (200) last.
     */
    private TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();
    /**
     * Units are kept apart from the values, so a key may have a unit without a value and the
     * reverse.
     */
    private HashMap<Integer, Integer> mUnits = new HashMap<Integer, Integer>();

    public static class FlashValue {
        protected final int mState;

        public FlashValue(int state) {
            mState = state;
        }

        public boolean isFlashOn() {
            // Bit 0 alone decides: a state of 25 gives 25 & 1 = 1, so on; a state of 16 gives 0,
            // so off.
            return (mState & 1) != 0;
        }

        @Override
        public String toString() {
            return String.valueOf(mState);
        }
    }

    /** The flash bits of the Exif tag: bit 0 says the flash fired. */
    public static class FlashState extends FlashValue {
        public FlashState(int state) {
            super(state);
        }
    }

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        return mDetails.get(index);
    }

    public int size() {
        return mDetails.size();
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        return mDetails.entrySet().iterator();
    }

    public void setUnit(int index, int unit) {
        mUnits.put(index, unit);
    }

    public boolean hasUnit(int index) {
        return mUnits.containsKey(index);
    }

    /**
     * Call only after hasUnit(index) is true, because a missing key gives null and unboxing it
     * throws a NullPointerException.
     */
    public int getUnit(int index) {
        return mUnits.get(index);
    }

    private static void setExifData(MediaDetails details, ExifInterface exif, String tag, int key) {
        String value = exif.getAttribute(tag);
        if (value != null) {
            if (key == 102) {
                // A flash value that is not a decimal integer throws NumberFormatException here.
                details.addDetail(key, new FlashState(Integer.valueOf(value.toString())));
            } else {
                details.addDetail(key, value);
            }
        }
    }

    public static void extractExifInfo(MediaDetails details, String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // Any exception ends the reads. The details added so far stay and the later tags are
            // skipped, so with flash read first an unparsable flash value leaves no Exif detail at
            // all.
            setExifData(details, exif, ExifInterface.TAG_FLASH, 102);
            setExifData(details, exif, ExifInterface.TAG_IMAGE_WIDTH, 5);
            setExifData(details, exif, ExifInterface.TAG_IMAGE_LENGTH, 6);
            setExifData(details, exif, ExifInterface.TAG_MAKE, 100);
            setExifData(details, exif, ExifInterface.TAG_MODEL, 101);
            setExifData(details, exif, ExifInterface.TAG_F_NUMBER, 105);
            setExifData(details, exif, ExifInterface.TAG_ISO_SPEED_RATINGS, 108);
            setExifData(details, exif, ExifInterface.TAG_WHITE_BALANCE, 104);
            setExifData(details, exif, ExifInterface.TAG_EXPOSURE_TIME, 107);
            double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
            // A missing tag reads as the default 0, so no focal length is stored for it.
            if (focalLength != 0f) {
                details.addDetail(103, String.valueOf(focalLength));
            }
        } catch (IOException ex) {
            // ignore it.
            Log.w(TAG, "", ex);
        } catch (RuntimeException ex) {
            Log.w(TAG, "", ex);
        }
    }
}
