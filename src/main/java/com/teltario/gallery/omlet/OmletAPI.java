package com.teltario.gallery.omlet;

import android.net.Uri;

/**
 * The Omlet app's content provider (authority mobisocial.osm): its feeds (chats), the objects
 * posted in them and the identities of their members. The app is outside code; without it the
 * queries return nothing.
 */
public final class OmletAPI {
    public static final String AUTHORITY = "mobisocial.osm";
    public static final Uri FEED_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
    public static final Uri OBJECT_URI = Uri.parse("content://" + AUTHORITY + "/objects");
    public static final Uri IDENTITY_URI = Uri.parse("content://" + AUTHORITY + "/identities");
    /** The signed-in owner's identity; it changes when the user signs in or out. */
    public static final Uri IDENTITY_OWNER_URI = Uri.parse("content://" + AUTHORITY + "/identities/owner");

    /** One like record: an identity id and its like count, each a big-endian 8-byte number. */
    private static final int LIKE_RECORD_HEX_LENGTH = 32;

    private OmletAPI() {
    }

    /** The number of like records in an object's EncodedLikes column, as hex. */
    public static int decodeEncodedLikesCount(String encodedLikes) {
        return encodedLikes == null ? 0 : encodedLikes.length() / LIKE_RECORD_HEX_LENGTH;
    }

    /** The identity ids (row 0) and their like counts (row 1) of the first count records. */
    public static long[][] decodeEncodedLikes(String encodedLikes, int count) {
        long[][] matrix = new long[2][count];
        for (int i = 0; i < count; ++i) {
            int start = i * LIKE_RECORD_HEX_LENGTH;
            matrix[0][i] = Long.parseUnsignedLong(encodedLikes.substring(start, start + 16), 16);
            matrix[1][i] = Long.parseUnsignedLong(encodedLikes.substring(start + 16, start + 32), 16);
        }
        return matrix;
    }
}
