/*
 * Facebook stream item with source 1 that adds an optional album and a list of photos to the base
 * stream item. Both are carried through a parcel after the base fields.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;

import java.util.List;

/**
 * Stream item from Facebook (source 1).
 */
public class FacebookStreamItem extends SocialNetworkStreamItem {

    public FacebookStreamItem() {
        super();
        mSource = 1;
    }

    @SuppressWarnings("unchecked")
    public FacebookStreamItem(Parcel in) {
        // readValue returns Object, hence the suppressed unchecked list cast; both values come
        // back in the order writeToParcel stored them, and a null written for either is read back
        // as null.
        super(in);
        mContentAlbum = (SocialNetworkAlbum) in.readValue(FacebookStreamItem.class.getClassLoader());
        mContentPhotos = (List<SocialNetworkPhoto>) in.readValue(FacebookStreamItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue tags each value with its type, so a null album or photo list can be written;
        // list elements must be of a type Parcel.writeValue supports.
        dest.writeValue(mContentAlbum);
        dest.writeValue(mContentPhotos);
    }

    public static final Parcelable.Creator<FacebookStreamItem> CREATOR = new Parcelable.Creator<FacebookStreamItem>() {
        public FacebookStreamItem[] newArray(int size) {
            return new FacebookStreamItem[size];
        }

        public FacebookStreamItem createFromParcel(Parcel in) {
            return new FacebookStreamItem(in);
        }
    };

    protected SocialNetworkAlbum mContentAlbum;
    protected List<SocialNetworkPhoto> mContentPhotos;

    public SocialNetworkAlbum getContentAlbum() {
        return mContentAlbum;
    }

    public List<SocialNetworkPhoto> getContentPhotos() {
        return mContentPhotos;
    }

    public void setContentAlbum(SocialNetworkAlbum contentAlbum) {
        mContentAlbum = contentAlbum;
    }

    public void setContentPhotos(List<SocialNetworkPhoto> contentPhotos) {
        mContentPhotos = contentPhotos;
    }
}
