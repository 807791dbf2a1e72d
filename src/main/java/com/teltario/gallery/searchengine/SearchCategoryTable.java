package com.teltario.gallery.searchengine;

import android.net.Uri;

/**
 * Contract of the search_category table of MLModelMediaProvider: the search categories found in
 * each media item, with their score.
 */
public class SearchCategoryTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.mlmodel.media/search_category");

    public static final String CREATE = "CREATE TABLE search_category ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "_data TEXT,"
            + "category TEXT,"
            + "score REAL"
            + ")";
}
