/*
 * Read-only views over the JSON replies of a cloud photo service. The outer object exposes stat,
 * code and message, and getResponse returns a Response view of the nested response object.
 * Response builds album and media views from its arrays and from its single album object, and
 * MediaFile leads on to BaseExifInfo. Every getter reads through org.json's opt methods, so a
 * missing key gives an empty string, 0 or null instead of throwing. The inner classes are
 * non-static, so each view needs an enclosing AuCloudJsonUtil to be created.
 */
package com.teltario.service.cloudstorage.auCloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuCloudJsonUtil {

    /**
     * The views keep references to parts of this object and copy no data, so all of them read the
     * same JSON tree.
     */
    protected final JSONObject mObject;

    /**
     * Static factory that does the same as calling the constructor.
     */
    public static AuCloudJsonUtil create(JSONObject object) {
        return new AuCloudJsonUtil(object);
    }

    public AuCloudJsonUtil(JSONObject object) {
        mObject = object;
    }

    public String getStat() {
        return mObject.optString("stat");
    }

    public int getErrorCode() {
        return mObject.optInt("code");
    }

    public String getErrorMessage() {
        return mObject.optString("message");
    }

    /**
     * Builds a new view over the nested response object on each call.
     */
    public Response getResponse() {
        return new Response(mObject.optJSONObject("response"));
    }

    public class MediaFile {

        private final JSONObject mMediaFile;

        public MediaFile(JSONObject object) {
            mMediaFile = object;
        }

        public String getMediaId() {
            return mMediaFile.optString("id");
        }

        public String getMediaTitle() {
            return mMediaFile.optString("title");
        }

        /**
         * Times come back as the raw strings stored under create_date and update_date; nothing
         * here parses them.
         */
        public String getMediaCreateTime() {
            return mMediaFile.optString("create_date");
        }

        public String getMediaUpdateTime() {
            return mMediaFile.optString("update_date");
        }

        public String getMeidaDataFileName() {
            return mMediaFile.optString("media_data_file_name");
        }

        /**
         * Returns null when base_exif_info is absent or is not an object, so callers must check
         * the result before reading EXIF fields.
         */
        public BaseExifInfo getBaseExifInfo() {
            if (mMediaFile.optJSONObject("base_exif_info") == null) {
                return null;
            }
            return new BaseExifInfo(mMediaFile.optJSONObject("base_exif_info"));
        }

    }

    public class AlbumFile {

        private final JSONObject mAlbumFile;

        public AlbumFile(JSONObject object) {
            mAlbumFile = object;
        }

        public String getAlbumId() {
            return mAlbumFile.optString("id");
        }

        public String getAlbumTitle() {
            return mAlbumFile.optString("title");
        }

        /**
         * Reads the album_media_id key, the media id stored with the album.
         */
        public String getCoverMediaId() {
            return mAlbumFile.optString("album_media_id");
        }

        public String getAlbumCreateTime() {
            return mAlbumFile.optString("create_date");
        }

        public String getAlbumUpdateTime() {
            return mAlbumFile.optString("update_date");
        }
    }

    public class Response {

        private final JSONObject mResponse;

        public Response(JSONObject object) {
            mResponse = object;
        }

        /**
         * Counts and the page flag default to 0 when missing. getHasNextPage returns the raw
         * integer, not a boolean.
         */
        public int getAlbumListCount() {
            return mResponse.optInt("album_list_count");
        }

        public int getMediaListCount() {
            return mResponse.optInt("media_list_count");
        }

        public int getPhotoListCount() {
            return mResponse.optInt("photo_list_count");
        }

        public int getVideoListCount() {
            return mResponse.optInt("video_list_count");
        }

        public int getHasNextPage() {
            return mResponse.optInt("has_next_page");
        }

        /**
         * Returns null when album_list is missing and an empty array when it is present but empty.
         * An element that is not an object becomes a view over null. The three media-list getters
         * below follow the same pattern with their own keys.
         */
        public AlbumFile[] getAlbumList() {
            JSONArray albumList = mResponse.optJSONArray("album_list");
            AlbumFile[] fileArray = null;
            if (albumList != null) {
                fileArray = new AlbumFile[albumList.length()];
                for (int i = 0; i < albumList.length(); i++) {
                    fileArray[i] = new AlbumFile(albumList.optJSONObject(i));
                }
            }
            return fileArray;

        }

        public MediaFile[] getMediaList() {
            JSONArray mediaList = mResponse.optJSONArray("media_list");
            MediaFile[] fileArray = null;
            if (mediaList != null) {
                fileArray = new MediaFile[mediaList.length()];
                for (int i = 0; i < mediaList.length(); i++) {
                    fileArray[i] = new MediaFile(mediaList.optJSONObject(i));
                }
            }
            return fileArray;
        }

        public MediaFile[] getPhotoList() {
            JSONArray photoList = mResponse.optJSONArray("photo_list");
            MediaFile[] fileArray = null;
            if (photoList != null) {
                fileArray = new MediaFile[photoList.length()];
                for (int i = 0; i < photoList.length(); i++) {
                    fileArray[i] = new MediaFile(photoList.optJSONObject(i));
                }
            }
            return fileArray;
        }

        public MediaFile[] getVideoList() {
            JSONArray videoList = mResponse.optJSONArray("video_list");
            MediaFile[] fileArray = null;
            if (videoList != null) {
                fileArray = new MediaFile[videoList.length()];
                for (int i = 0; i < videoList.length(); i++) {
                    fileArray[i] = new MediaFile(videoList.optJSONObject(i));
                }
            }
            return fileArray;
        }

        /**
         * Quota values default to 0 when absent. For example, a reply holding only max_bytes
         * 1073741824 gives a total of 1073741824 and a used quota of 0.
         */
        public long getTotalQuota() {
            return mResponse.optLong("max_bytes");
        }

        public long getUsedQuota() {
            return mResponse.optLong("used_bytes");
        }

        public AlbumFile getAlbumObject() {
            JSONObject albumObject = mResponse.optJSONObject("album");
            return new AlbumFile(albumObject);
        }
    }

    /**
     * Width and height are returned as strings, because optString renders numbers as text: a
     * numeric 640 in the JSON comes back as "640".
     */
    public class BaseExifInfo {
        private final JSONObject mExifInfoJsonObject;

        public BaseExifInfo(JSONObject object) {
            mExifInfoJsonObject = object;
        }

        public String getMimeType() {
            return mExifInfoJsonObject.optString("mime_type");
        }

        public String getWidth() {
            return mExifInfoJsonObject.optString("width");
        }

        public String getHeight() {
            return mExifInfoJsonObject.optString("height");
        }

        public String getOrientation() {
            return mExifInfoJsonObject.optString("media_orientation");
        }
    }
}
