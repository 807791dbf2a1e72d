package com.teltario.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the Social Network content provider and its clients.
 *
 */
public final class SocialNetworkContract {

    /** The one authority the provider answers to: the service writes and the gallery reads under it. */
    public static final String AUTHORITY = "com.teltario.socialnetwork";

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

        public static final Uri CONTENT_URI_FOR_GALLERY = CONTENT_URI;

        public static final Uri DETAIL_CONTENT_URI_FOR_GALLERY = DETAIL_CONTENT_URI;
    }

    /**
     * Social network user data.
     *
     */
    public static final class UserData implements BaseColumns {

        /* The Social Network user data content URI */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "user_data");

        public static final Uri CONTENT_URI_FOR_GALLERY = CONTENT_URI;

        /**
         * The content URI to query the avator of a user
         */
        public static final class Avator {

            public static final Uri CONTENT_AVATOR_URI = Uri.withAppendedPath(UserData.CONTENT_URI,
                    "avator");

            public static final Uri CONTENT_AVATOR_URI_FOR_GALLERY = CONTENT_AVATOR_URI;
        }

        public static final class Cover {

            public static final Uri CONTENT_COVER_URI_GALLERY = Uri.withAppendedPath(UserData.CONTENT_URI,
                    "cover");
        }

        public static final class RecentPhoto {

            public static final Uri CONTENT_RECENTPHOTO_URI_FOR_GALLERY = Uri.withAppendedPath(
                    UserData.CONTENT_URI, "recent_photo");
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

        public static final Uri CONTENT_URI_FOR_GALLERY = CONTENT_URI;

        public static final Uri DETAIL_CONTENT_URI_FOR_GALLERY = DETAIL_CONTENT_URI;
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

        public static final Uri CONTENT_URI_FOR_GALLERY = CONTENT_URI;

        public static final Uri DETAIL_CONTENT_URI_FOR_GALLERY = DETAIL_CONTENT_URI;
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

        public static final Uri CONTENT_URI_FOR_GALLERY = CONTENT_URI;

        public static final Uri DETAIL_CONTENT_URI_FOR_GALLERY = DETAIL_CONTENT_URI;
    }

    public static final class StreamItems extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "stream_items");

        public static final Uri DETAIL_CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(CONTENT_URI_FOR_GALLERY,
                "detail_info");
    }

    public static final class StreamItemData extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "stream_item_data");

        public static final class Status {
            public static final Uri CONTENT_STATUS_URI_FOR_GALLERY = Uri.withAppendedPath(
                    StreamItemData.CONTENT_URI_FOR_GALLERY, "status");
        }

        public static final class Link {
            public static final Uri CONTENT_LINK_URI_FOR_GALLERY = Uri.withAppendedPath(
                    StreamItemData.CONTENT_URI_FOR_GALLERY, "link");
        }

        public static final class Photo {
            public static final Uri CONTENT_PHOTO_URI_FOR_GALLERY = Uri.withAppendedPath(
                    StreamItemData.CONTENT_URI_FOR_GALLERY, "photo");
        }

        public static final class Video {
            public static final Uri CONTENT_VIDEO_URI_FOR_GALLERY = Uri.withAppendedPath(
                    StreamItemData.CONTENT_URI_FOR_GALLERY, "video");
        }
    }

    public static final class Locations extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "locations");
    }

    public static final class Events extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "events");
    }

    public static final class FriendGroups extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "friend_groups");
    }

    public static final class Checkins extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "checkins");
    }

    public static final class Pages extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "pages");
    }

    public static final class Accounts extends SocialNetworkData {

        public static final Uri CONTENT_URI_FOR_GALLERY = Uri.withAppendedPath(AUTHORITY_URI, "accounts");
    }

}
