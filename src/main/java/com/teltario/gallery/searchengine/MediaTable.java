package com.teltario.gallery.searchengine;

import android.net.Uri;

/**
 * Contract of the media_feature table of MLModelMediaProvider: the media items with the feature
 * vector the semantic search computed for each.
 */
public class MediaTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.mlmodel.media/media_feature");
}
