/*
 * Photo subclass that only sets source tag 8 and reuses the photo parcel layout.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;

public class RenrenPhoto extends SocialNetworkPhoto {

    public RenrenPhoto() {
        super();
        mSource = 8;
    }

    public RenrenPhoto(Parcel in) {
        super(in);
    }
}
