/*
 * Upserts a float setting through a ContentResolver: contains asks the provider for rows with the
 * given name, and updateSettingValue then updates them or inserts a new row.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public class GallerySettingsProviderHelper {
    public static void updateSettingValue(ContentResolver resolver, String key, float value) {
        ContentValues values = new ContentValues();
        values.put("setting_name", key);
        values.put("setting_value", value);
        
        // Updates only when exactly one row matches. With no match, or with two or more
        // duplicates, a new row is inserted.
        if (contains(resolver, key)) {
            resolver.update(GallerySettingsTable.CONTENT_URI, values, "setting_name=?", new String[] {key});
        } else {
            resolver.insert(GallerySettingsTable.CONTENT_URI, values);
        }
    }
    
    
    private static boolean contains(ContentResolver resolver, String key) {
        Cursor c = null;
        try {
            c = resolver.query(GallerySettingsTable.CONTENT_URI,
                               GallerySettingsTable.PROJECTION,
                               "setting_name=?",
                               new String[] {key},
                               null);
            // A null cursor counts as not found, and finally closes the cursor on every path,
            // including when getCount throws.
            return (c != null && 1 == c.getCount());
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
