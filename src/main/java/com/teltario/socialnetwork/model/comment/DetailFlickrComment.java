package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr comment with the object it belongs to.
 */
public class DetailFlickrComment extends FlickrComment {

    public DetailFlickrComment() {
        super();
    }

    public DetailFlickrComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFlickrComment> CREATOR = new Parcelable.Creator<DetailFlickrComment>() {
        public DetailFlickrComment[] newArray(int size) {
            return new DetailFlickrComment[size];
        }

        public DetailFlickrComment createFromParcel(Parcel in) {
            return new DetailFlickrComment(in);
        }
    };
}
