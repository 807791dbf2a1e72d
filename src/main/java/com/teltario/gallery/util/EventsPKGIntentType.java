package com.teltario.gallery.util;

import android.net.Uri;

/**
 * The PKG (personal knowledge graph) provider that PKGGalleryUtility and EventViewUtils query with
 * SPARQL and update with serialized pentagram Updates. It belongs to an outside service that is not
 * on this machine: queries answer no cursor, so the moments come from the photo event provider
 * (PhotoClusterUtility) when it is there, and are empty otherwise.
 */
public final class EventsPKGIntentType {
    public static final Uri provider_uri = Uri.parse("content://com.teltario.pkg.provider/graph");
}
