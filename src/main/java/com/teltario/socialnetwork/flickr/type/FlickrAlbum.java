/*
 * Flickr album type; it adds nothing to the inherited SNSAlbum members.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSAlbum;

public class FlickrAlbum extends SNSAlbum {

}
