/*
 * Tags a notification with source 4 through the no-argument constructor. It adds no fields, so
 * writeToParcel and the Parcel constructor only delegate to SocialNetworkNotification. CREATOR
 * rebuilds this concrete class through that Parcel constructor.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sylelin notification (source 4) with every field the service stores.
 */
public class DetailSylelinNotification extends SocialNetworkNotification {

    public DetailSylelinNotification() {
        super();
        mSource = 4;
    }

    public DetailSylelinNotification(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailSylelinNotification> CREATOR = new Parcelable.Creator<DetailSylelinNotification>() {
        public DetailSylelinNotification[] newArray(int size) {
            return new DetailSylelinNotification[size];
        }

        public DetailSylelinNotification createFromParcel(Parcel in) {
            return new DetailSylelinNotification(in);
        }
    };
}
