/*
 * Adds nothing to SNSComment; it only gives comments a Picasa-specific type.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSComment;

public class PicasaComment extends SNSComment {
}
