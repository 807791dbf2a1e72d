package com.teltario.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the Social Network content provider and its clients.
 *
 */
public final class SocialNetworkContract {

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.teltario.socialnetwork");

    /**
     * A common interface for kinds of social network data.
     *
     */
    public static class SocialNetworkData implements BaseColumns {

    }

    /**
     * Social network user information.
     *
     */
    public static final class Users extends SocialNetworkData {

        /* The Social Network user content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "users");

        /**
         * The content URI to query social network user's detail information
         */
        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(Users.CONTENT_URI,
                "detail_info");
    }

    /**
     * Social network user data.
     *
     */
    public static final class UserData implements BaseColumns {

        /* The Social Network user data content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "user_data");

        /**
         * The content URI to query the avator of a user
         */
        public static final class Avator {

            public static final Uri CONTENT_AVATOR_URI = Uri.withAppendedPath(UserData.CONTENT_URI,
                    "avator");
        }
    }

    /**
     * Social network album information.
     *
     */
    public static final class Albums extends SocialNetworkData {

        /* The Social Network album content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "albums");

        /**
         * The content URI to query social network album's detail information
         */
        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(Albums.CONTENT_URI,
                "detail_info");
    }

    /**
     * Social network comments information.
     *
     */
    public static final class Comments extends SocialNetworkData {

        /* The Social Network comment content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "comments");

        /**
         * The content URI to query social network comment's detail information
         */
        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(Comments.CONTENT_URI,
                "detail_info");
    }

    /**
     * Social network media information.
     *
     */
    public static final class Media extends SocialNetworkData {

        /* The Social Network media content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "media");

        /**
         * The content URI to query social network media's detail information
         */
        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(Media.CONTENT_URI,
                "detail_info");
    }

}
