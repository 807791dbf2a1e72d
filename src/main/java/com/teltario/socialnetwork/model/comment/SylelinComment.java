/*
 * Comment variant that only changes defaults, setting source tag 4 and parent type STREAMITEM, and
 * reuses the inherited parcel layout.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;

public class SylelinComment extends SocialNetworkComment {

    public SylelinComment() {
        super();
        mSource = 4;
        mParentType = CommentParentType.STREAMITEM;
    }

    public SylelinComment(Parcel in) {
        super(in);
    }
}
