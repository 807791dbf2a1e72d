package com.teltario.microfilm.transcoder;

import android.content.Context;

import java.io.File;

/**
 * Where the videos converted for sharing are kept: the app's cache, folder "transcode", which
 * the TranscodeProvider shares.
 */
public class CacheFiles {

    private static File dir(Context context) {
        File dir = new File(context.getCacheDir(), "transcode");
        dir.mkdirs();
        return dir;
    }

    /** The converted copy of the source file (one per source path). */
    public static File getCacheFile(Context context, String sourcePath) {
        String name = new File(sourcePath).getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(dir(context), base + "_" + Integer.toHexString(sourcePath.hashCode()) + ".mp4");
    }

    public static void clearCache(Context context) {
        File[] files = dir(context).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
