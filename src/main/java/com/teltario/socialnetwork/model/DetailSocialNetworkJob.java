/*
 * A SocialNetworkJob subtype that adds no fields. Its Parcel constructor, writeToParcel and
 * CREATOR all defer to the superclass's Parcel layout, and CREATOR lets a Parcel rebuild this
 * subtype.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * job with every field the service stores.
 */
public class DetailSocialNetworkJob extends SocialNetworkJob {

    public DetailSocialNetworkJob() {
        super();
    }

    public DetailSocialNetworkJob(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * createFromParcel returns a DetailSocialNetworkJob built through the superclass's Parcel
     * constructor; newArray only allocates.
     */
    public static final Parcelable.Creator<DetailSocialNetworkJob> CREATOR = new Parcelable.Creator<DetailSocialNetworkJob>() {
        public DetailSocialNetworkJob[] newArray(int size) {
            return new DetailSocialNetworkJob[size];
        }

        public DetailSocialNetworkJob createFromParcel(Parcel in) {
            return new DetailSocialNetworkJob(in);
        }
    };
}
