/*
 * Renren stream item with source 8. Its parcel form is exactly the base stream item's, and
 * DetailRenrenStreamItem appends its own fields after it.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;

import java.util.List;

/**
 * Stream item from Renren (source 8).
 */
public class RenrenStreamItem extends SocialNetworkStreamItem {

    public RenrenStreamItem() {
        super();
        mSource = 8;
    }

    /**
     * Reads nothing beyond the base fields, matching writeToParcel, which only delegates.
     */
    public RenrenStreamItem(Parcel in) {
        super(in);
    }

    /**
     * Kept as a pure delegation, so subclasses writing after super.writeToParcel start right after
     * the base layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<RenrenStreamItem> CREATOR = new Parcelable.Creator<RenrenStreamItem>() {
        public RenrenStreamItem[] newArray(int size) {
            return new RenrenStreamItem[size];
        }

        public RenrenStreamItem createFromParcel(Parcel in) {
            return new RenrenStreamItem(in);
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
}
