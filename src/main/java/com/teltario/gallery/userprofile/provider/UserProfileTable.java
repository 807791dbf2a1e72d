/*
 * Public content URIs for the profile row and for the classify path, whose inserts the provider
 * merges into that row.
 */
package com.teltario.gallery.userprofile.provider;

import android.net.Uri;

public class UserProfileTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + UserProfileProvider.AUTHORITY + "/user_profile");
    public static final Uri CONTENT_URI_USER_CLASSIFY = Uri.parse("content://" + UserProfileProvider.AUTHORITY
            + "/user_profile/user_classify");
}
