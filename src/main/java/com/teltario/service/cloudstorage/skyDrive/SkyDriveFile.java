/*
 * Wraps one JSON object and reads its fields on demand, with nothing copied or checked when it is
 * created. Because of this the same class serves items and the quota answer, and fields a given
 * type lacks just read as defaults. The getters use org.json's opt methods, so a missing string
 * reads as "" and a missing number as 0, except camera make and model, which read as null. Image
 * and Location wrap nested objects in the same way.
 */
package com.teltario.service.cloudstorage.skyDrive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One OneDrive (Live) object as the Live API returns it in JSON: a folder, album, file, photo,
 * video or audio item, or the quota answer of me/skydrive/quota.
 */
public class SkyDriveFile {

    /** One size of a photo (type "normal", "album", "small", "thumbnail", "full"). */
    public static class Image {
        private final JSONObject mObject;

        public Image(JSONObject object) {
            mObject = object;
        }

        /**
         * As with the outer getters, a missing type or source reads as "" and a missing width or
         * height as 0.
         */
        public String getType() {
            return mObject.optString("type");
        }

        public String getSource() {
            return mObject.optString("source");
        }

        public int getWidth() {
            return mObject.optInt("width");
        }

        public int getHeight() {
            return mObject.optInt("height");
        }
    }

    /** Where a photo was taken. */
    public static class Location {
        private final JSONObject mObject;

        public Location(JSONObject object) {
            mObject = object;
        }

        public double getLatitude() {
            // Reads 0 when absent, so a missing coordinate cannot be told apart from a real 0.
            return mObject.optDouble("latitude", 0);
        }

        public double getLongitude() {
            return mObject.optDouble("longitude", 0);
        }

        public double getAltitude() {
            return mObject.optDouble("altitude", 0);
        }
    }

    private final JSONObject mObject;

    private SkyDriveFile(JSONObject object) {
        mObject = object;
    }

    /**
     * The object is kept by reference, so later changes to it show through the getters.
     */
    public static SkyDriveFile create(JSONObject object) {
        return new SkyDriveFile(object);
    }

    public String getId() {
        return mObject.optString("id");
    }

    public String getName() {
        return mObject.optString("name");
    }

    /** "folder", "album", "file", "photo", "video" or "audio". */
    public String getType() {
        return mObject.optString("type");
    }

    public long getSize() {
        // Reads 0 when the size is absent or not a number.
        return mObject.optLong("size");
    }

    public String getParentId() {
        return mObject.optString("parent_id");
    }

    public String getSource() {
        return mObject.optString("source");
    }

    public String getThumbnailUrl() {
        // The thumbnail comes from the "picture" field.
        return mObject.optString("picture");
    }

    public String getCreatedTime() {
        return mObject.optString("created_time");
    }

    public String getUpdatedTime() {
        return mObject.optString("updated_time");
    }

    public int getWidth() {
        return mObject.optInt("width");
    }

    public int getHeight() {
        return mObject.optInt("height");
    }

    public String getCameraMake() {
        // Unlike the other string getters, a missing value returns null instead of "".
        return mObject.optString("camera_make", null);
    }

    public String getCameraModel() {
        return mObject.optString("camera_model", null);
    }

    public Image[] getImages() {
        // Returns null when there is no images array, which a caller can tell apart from an empty
        // array for an empty list.
        JSONArray array = mObject.optJSONArray("images");
        if (array == null) {
            return null;
        }
        Image[] images = new Image[array.length()];
        for (int i = 0; i < images.length; i++) {
            // optJSONObject gives null for an entry that is not an object, and that null is
            // wrapped as it is.
            images[i] = new Image(array.optJSONObject(i));
        }
        return images;
    }

    /** null when the photo has no location. */
    public Location getLocation() {
        JSONObject location = mObject.optJSONObject("location");
        return location == null ? null : new Location(location);
    }

    public String getTitle() {
        return mObject.optString("title");
    }

    public String getAlbum() {
        return mObject.optString("album");
    }

    public String getArtist() {
        return mObject.optString("artist");
    }

    /** Milliseconds. */
    public long getDuration() {
        return mObject.optLong("duration");
    }

    public long getQuota() {
        // quota and available both read 0 when absent, which is the case for ordinary items.
        return mObject.optLong("quota");
    }

    public long getAvailable() {
        return mObject.optLong("available");
    }
}
