/*
 * Extends SocialNetworkPhotoTag with Parcel support that appends mPhotoId after the superclass's
 * data. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailSocialNetworkPhotoTag extends SocialNetworkPhotoTag {
    public static final Parcelable.Creator<DetailSocialNetworkPhotoTag> CREATOR
            = new Parcelable.Creator<DetailSocialNetworkPhotoTag>() {

        public DetailSocialNetworkPhotoTag createFromParcel(Parcel in) {
            return new DetailSocialNetworkPhotoTag(in);
        }

        public DetailSocialNetworkPhotoTag[] newArray(int size) {
            return new DetailSocialNetworkPhotoTag[size];
        }
    };
    
    public DetailSocialNetworkPhotoTag() {
    }

    /**
     * The read order mirrors writeToParcel: superclass fields first, then mPhotoId. Changing only
     * one side would misalign every later read.
     */
    public DetailSocialNetworkPhotoTag(Parcel in) {
        super(in);
        mPhotoId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPhotoId);
    }
 
}
