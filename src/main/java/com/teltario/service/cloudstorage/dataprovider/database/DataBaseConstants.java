/*
 * Names the data provider's SQLite database, its tables, views and column lists, and the media
 * type codes used in file and folder rows.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

/**
 * Tables, views and columns of the data provider's index of cloud folders and files.
 */
public class DataBaseConstants {

    public static final String DATABASE_NAME = "dataprovider.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_FILE = "file";
    public static final String TABLE_FOLDER = "folder";
    /**
     * The tmp_ tables stand beside file and folder; TempFileColumns shows that the staged file
     * rows take the file columns plus ext1 and ext2.
     */
    public static final String TABLE_TMP_FILE = "tmp_file";
    public static final String TABLE_TMP_FOLDER = "tmp_folder";
    public static final String VIEW_FILE = "view_file";
    public static final String VIEW_FILES_IMAGE = "view_files_image";
    public static final String VIEW_FILES_VIDEO = "view_files_video";
    public static final String VIEW_FILES_MUSIC = "view_files_music";

    /** mimetype of a file and the bits of a folder's hasfile */
    public static final int MIMETYPE_IMAGE = 1;
    /**
     * Each code is its own bit, so a folder's hasfile can OR them together: a folder holding
     * images and music has 1 | 4 = 5, and hasfile & MIMETYPE_VIDEO tests for videos.
     */
    public static final int MIMETYPE_VIDEO = 2;
    public static final int MIMETYPE_MUSIC = 4;

    public static interface FolderColumns {
        /**
         * Nine columns; user_id and cloud_type are kept per folder, and file rows carry neither,
         * so ViewColumns adds them from the folder.
         */
        public static final String[] ALL_COLUMNS = new String[] {
                "_id", "cloud_id", "cloud_type", "name", "user_id", "lastmodifytime", "createtime",
                "cover_cloud_id", "hasfile" };
    }

    public static interface FileColumns {
        /**
         * Twenty-eight columns, which TempFileColumns and ViewColumns repeat in the same order
         * before their own extra columns.
         */
        public static final String[] ALL_COLUMNS = new String[] {
                "_id", "cloud_id", "name", "folderid", "mimetype", "mimetype_detail", "url_expired_time",
                "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri",
                "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make",
                "camera_model", "location_altitude", "location_latitude", "location_longitude",
                "lastmodifytime", "createtime", "verify", "ext" };
    }

    /** The staged files carry the user id and cloud type in ext1 and ext2. */
    public static interface TempFileColumns {
        /**
         * The 28 file columns followed by ext1 and ext2, 30 in all.
         */
        public static final String[] ALL_COLUMNS = new String[] {
                "_id", "cloud_id", "name", "folderid", "mimetype", "mimetype_detail", "url_expired_time",
                "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri",
                "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make",
                "camera_model", "location_altitude", "location_latitude", "location_longitude",
                "lastmodifytime", "createtime", "verify", "ext", "ext1", "ext2" };
    }

    /** A file with its folder: folder_id, folder_cloud_id, user_id and cloud_type come from the folder. */
    public static interface ViewColumns {
        /**
         * The 28 file columns followed by the four folder columns, 32 in all.
         */
        public static final String[] ALL_COLUMNS = new String[] {
                "_id", "cloud_id", "name", "folderid", "mimetype", "mimetype_detail", "url_expired_time",
                "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri",
                "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make",
                "camera_model", "location_altitude", "location_latitude", "location_longitude",
                "lastmodifytime", "createtime", "verify", "ext", "folder_id", "folder_cloud_id", "user_id",
                "cloud_type" };
    }
}
