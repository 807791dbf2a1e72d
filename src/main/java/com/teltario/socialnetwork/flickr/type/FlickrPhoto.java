package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSPhoto;

/**
 * Flickr photo as the engine reads it.
 */
public class FlickrPhoto extends SNSPhoto {

    public FlickrPhoto() {
        super();
    }

}
