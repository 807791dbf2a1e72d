/*
 * Facebook photo tag that adds nothing to the shared photo tag type.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSPhotoTag;

public class PhotoTag extends SNSPhotoTag {

}
