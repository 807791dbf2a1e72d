/*
 * Static helpers that bulk insert, batch apply and delete folder rows for the hidden-file table
 * through a ContentResolver.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collection;

public class HiddenFileProviderHelper {
    public static void bulkInsert(ContentResolver resolver, Collection<ContentValues> valueList) {
        ContentValues[] list = new ContentValues[valueList.size()];
        valueList.toArray(list);
        resolver.bulkInsert(HiddenFileTable.CONTENT_URI, list);
    }
    
    
    /**
     * Any exception from the batch is printed and turned into a null result, so callers must check
     * for null before reading results.
     */
    public static ContentProviderResult[] applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> operations) {
        try {
            return resolver.applyBatch("com.teltario.gallery.stamp.provider", operations);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    public static int deleteFolder(ContentResolver resolver, String folderPath) {
        // Matches the folder itself and paths below it; % and _ in folderPath are matched literally.
        String escaped = folderPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // The backslash is escaped first; escaping it afterwards would double the backslashes just
        // added for % and _. For example, "/a_b" becomes the pattern "/a\_b/%", which matches
        // "/a_b/x.jpg" but neither "/aXb/x.jpg" nor "/a_bc/x.jpg".
        return resolver.delete(HiddenFileTable.CONTENT_URI, "_data = ? or _data like ? escape '\\'",
                new String[] {folderPath, escaped + "/%"});
    }
}
