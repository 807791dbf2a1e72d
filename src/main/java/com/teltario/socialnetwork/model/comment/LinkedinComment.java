/*
 * Comment variant that only changes defaults, setting source tag 256 and parent type STREAMITEM,
 * and keeps the inherited parcel layout.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;

public class LinkedinComment extends SocialNetworkComment {

    public LinkedinComment() {
        super();
        mSource = 256;
        mParentType = CommentParentType.STREAMITEM;
    }

    public LinkedinComment(Parcel in) {
        super(in);
    }
}
