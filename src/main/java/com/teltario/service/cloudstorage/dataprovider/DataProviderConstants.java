/*
 * Holds constants for the data provider: a cache download directory built from external storage,
 * lists of image, video and music file extensions, and the content URIs it serves. One static
 * method passes a function availability check straight through to HandlerCommand.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.teltario.service.cloudstorage.common.HandlerCommand;

public class DataProviderConstants {

    public static interface CommonConstants {
        /**
         * Fields of an interface are implicitly public, static and final. This path is read once,
         * when the interface is first initialised, and DOWNLOAD_FILE_DIR is built from it at that
         * same moment.
         */
        static final String SD_DIR = Environment.getExternalStorageDirectory().toString();
        /**
         * With SD_DIR "/storage/emulated/0" this gives
         * "/storage/emulated/0/Android/data/com.teltario.service.cloudstorage/cache/DataProvider".
         */
        static final String DOWNLOAD_FILE_DIR = String.format("%s/Android/data/%s/cache/DataProvider",
                SD_DIR, "com.teltario.service.cloudstorage");

        /**
         * Entries in all three suffix arrays are lowercase and each one starts with the dot.
         */
        static final String[] imgSuffixn = new String[] {
                ".jpg", ".jpeg", ".png", ".gif", ".bmp",
                ".tif", ".tiff", ".mpo", ".jps" };
        static final String videoSuffixn[] = new String[] {
                ".mp4", ".avi", ".3gp", ".m4v", ".flv",
                ".wmv", ".3g2", ".rmvb" };
        static final String musicSuffixn[] = new String[] {
                ".mp3", ".wma", ".m4a", ".aac", ".ogg",
                ".amr", ".mid", ".midi", ".wav", ".wave", ".3gpp" };
    }

    public static interface ContentUri {
        /**
         * All nine URIs share one content authority and differ only in their last path segment.
         */
        public static final Uri FOLDER_LIST      = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/folder");
        public static final Uri FILE_LIST      = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/file");
        public static final Uri FILES_IMAGE      = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/file_image");
        public static final Uri FILES_VIDEO      = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/file_video");
        public static final Uri FILES_MUSIC      = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/file_music");
        public final static Uri FILES_UNDER_FOLDER = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/filesunderfolder");
        public final static Uri INTERNAL_FILES = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/fileinternal");
        public final static Uri TEMP_FOLDER = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/tmpfolder");
        public final static Uri TEMP_FILE = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/tmpfile");
    }

    /**
     * Does no work of its own: the result is whatever HandlerCommand.isFunctionAvailable returns
     * for the same function code and context.
     */
    public static boolean isFunctionAvailable(int function, Context context) {
        return HandlerCommand.isFunctionAvailable(function, context);
    }

}
