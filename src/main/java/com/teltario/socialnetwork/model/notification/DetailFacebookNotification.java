/*
 * Provides a Facebook notification type that adds no fields. Its constructors and writeToParcel
 * only delegate to FacebookNotification, so its parcel layout is exactly the parent's. CREATOR
 * supplies the Parcelable entry point that yields this concrete class.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook notification with every field the service stores.
 */
public class DetailFacebookNotification extends FacebookNotification {

    public DetailFacebookNotification() {
        super();
    }

    public DetailFacebookNotification(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailFacebookNotification> CREATOR = new Parcelable.Creator<DetailFacebookNotification>() {
        public DetailFacebookNotification[] newArray(int size) {
            return new DetailFacebookNotification[size];
        }

        public DetailFacebookNotification createFromParcel(Parcel in) {
            return new DetailFacebookNotification(in);
        }
    };
}
