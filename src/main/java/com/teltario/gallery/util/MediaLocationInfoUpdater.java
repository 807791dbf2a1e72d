/*
 * Keeps a fixed, read-only projection of four columns for media rows: an id, a group type, a group
 * address and a media type.
 */
package com.teltario.gallery.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaLocationInfoUpdater {

    private static final List<String> DB_PROJECTION = Collections.unmodifiableList(
            Arrays.asList("_id",
                    "_group_type",
                    "_group_address",
                    "media_type"));

    public void cancel() {
        throw null;
    }

    public void synchronizedOnContentDirty() {
        throw null;
    }
}
