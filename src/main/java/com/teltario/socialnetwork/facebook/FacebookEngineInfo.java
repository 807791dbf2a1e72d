/*
 * Static app IDs and Facebook permission name lists; FacebookApi passes PERMISSIONS_ALL when it
 * builds a token from a web login.
 */
package com.teltario.socialnetwork.facebook;

public class FacebookEngineInfo {

    public static final String[] APP_IDs = { "YOUR_FACEBOOK_APP_ID" };
    public static final String[] PERMISSIONS_READ = { "email", "public_profile", "user_birthday", "user_photos", "user_videos",
            "user_friends" };
    public static final String[] PERMISSIONS_PUBLISH = { "publish_actions" };

    public static final String[] PERMISSIONS_BASE = { "email", "public_profile", "user_birthday", "user_photos", "user_videos",
            "user_friends" };
    /**
     * This is the same array object as PERMISSIONS_BASE, so it holds the read scopes and not
     * publish_actions.
     */
    public static final String[] PERMISSIONS_ALL = PERMISSIONS_BASE;

}
