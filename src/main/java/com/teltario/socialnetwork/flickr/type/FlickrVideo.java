/*
 * Flickr video type; it adds nothing to the inherited SNSVideo members.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSVideo;

public class FlickrVideo extends SNSVideo {

}
