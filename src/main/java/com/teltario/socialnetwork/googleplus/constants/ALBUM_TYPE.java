package com.teltario.socialnetwork.googleplus.constants;

/**
 * Picasa album kinds, as the feed's gphoto:albumType names them.
 */
public enum ALBUM_TYPE {
    BUZZ("Buzz"), INSTANT_UPLOAD("InstantUpload"), PROFILE_PHOTOS("ProfilePhotos"), NORMAL(""), UNKNOW("Unknown");

    private final String mContent;

    ALBUM_TYPE(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
