/*
 * Flickr comment type; it adds nothing to the inherited SNSComment members.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSComment;

public class FlickrComment extends SNSComment {

}
