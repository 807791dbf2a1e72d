package com.teltario.microfilm.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Helper class to reuse font.
 */
public class Typefaces {
    /**
     * Keyed by the exact path string. Asset paths and file paths share this one map, and entries
     * are never removed, so each font is created at most once per process.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * Return a font from asset folder.
     * @param context Context for get asset
     * @param assetFontPath Font path in assets folder
     * @return font typeface, or null if it could not be created
     */
    public static Typeface getFromAsset(Context context, String assetFontPath) {
        // The lookup and the put run under one lock, so two threads asking for the same path
        // cannot both create the typeface.
        synchronized (cache) {
            if (!cache.containsKey(assetFontPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetFontPath);
                    cache.put(assetFontPath, t);
                } catch (Exception e) {
                    Log.e("Typefaces", "Could not get typeface '" + assetFontPath
                            + "' because " + e.getMessage());
                    // A failed load is not cached, so the next call for the same path tries again.
                    return null;
                }
            }
            return cache.get(assetFontPath);
        }
    }

    /**
     * Return a font from writable folder.
     * @param fontFilePath Font path in accessible folder
     * @return font typeface, or null if it could not be created
     */
    public static Typeface getFromPath(String fontFilePath) {
        synchronized (cache) {
            if (!cache.containsKey(fontFilePath)) {
                try {
                    Typeface t = Typeface.createFromFile(fontFilePath);
                    cache.put(fontFilePath, t);
                } catch (Exception e) {
                    Log.e("Typefaces", "Could not get typeface '" + fontFilePath
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(fontFilePath);
        }
    }
}
