package com.teltario.gallery.util;

import java.nio.charset.StandardCharsets;

/**
 * File name rules of the gallery's save dialogs.
 */
public class FileUtility {
    /** The longest file name the file systems take, in bytes. */
    private static final int MAX_NAME_BYTES = 255;
    /** Room kept for the extension that the caller adds (".mp4", ".jpg"). */
    private static final int EXTENSION_BYTES = 5;
    private static final String SPECIAL_CHARS = "\\/:*?\"<>|";

    public static boolean isNameTooLong(String name) {
        return name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES - EXTENSION_BYTES;
    }

    /** True for a name with a character no file name may hold, and for a blank name. */
    public static boolean isSpecialChar(String name) {
        if (name.trim().isEmpty()) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            if (SPECIAL_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** The file's canonical path; its absolute path when the file system can't resolve it. */
    public static String getCanonicalPath(java.io.File file) {
        try {
            return file.getCanonicalPath();
        } catch (java.io.IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** True for a file under the shared storage that the media store scans. */
    public static boolean isPathInScanDirectories(java.io.File file) {
        String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = getCanonicalPath(file);
        return path.equals(root) || path.startsWith(root + "/");
    }

    /** A file size for the user: bytes, KB, MB or GB with the given number of decimals. */
    public static String bytes2String(android.content.Context context, long bytes, int decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + units[0];
        }
        return String.format(java.util.Locale.getDefault(), "%." + decimals + "f %s", size, units[unit]);
    }
}
