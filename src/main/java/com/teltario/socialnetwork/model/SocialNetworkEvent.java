/*
 * Describes an event with start and end times, location, name, attendance status, category and
 * creator. It can be written to and read from a Parcel. Only end time, start time, location and
 * name are parcelled, after the superclass data. A copy rebuilt from a Parcel therefore has a null
 * id and creator, category NORMAL and attendance status UNKNOWN.
 */
package com.teltario.socialnetwork.model;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkEvent extends SocialNetworkObject {
    public static enum EventCategory {
        BIRTHDAY, NORMAL
    }

    protected EventCategory mCategory = EventCategory.NORMAL;

    public static enum AttendStatus {
        UNKNOWN, ATTENDING, UNSURE, DECLINED, NOT_REPLIED
    }

    /**
     * Defaults to UNKNOWN until setAttendStatus is called. It is not parcelled, so this default
     * also applies after unparcelling.
     */
    protected AttendStatus mAttendStatus = AttendStatus.UNKNOWN;

    /**
     * The event end time.
     */
    protected long mEndTime;

    protected long mStartTime;

    /**
     * The location where the event will schedule to be.
     */
    protected String mLocation;
    protected String mName;
    protected String mId;

    public SocialNetworkEvent() {
    }

    /**
     * Must read in the same order writeToParcel writes: end time, start time, location, name.
     */
    public SocialNetworkEvent(Parcel in) {
        super(in);
        mEndTime = in.readLong();
        mStartTime = in.readLong();
        mLocation = in.readString();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The four fields are appended after the superclass data. mId, mCategory, mAttendStatus and
     * mCreator are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mEndTime);
        dest.writeLong(mStartTime);
        dest.writeString(mLocation);
        dest.writeString(mName);
    }

    /**
     * Parcel uses this to rebuild events through the Parcel constructor.
     */
    public static final Parcelable.Creator<SocialNetworkEvent> CREATOR = new Parcelable.Creator<SocialNetworkEvent>() {

        public SocialNetworkEvent createFromParcel(Parcel in) {
            return new SocialNetworkEvent(in);
        }

        public SocialNetworkEvent[] newArray(int size) {
            return new SocialNetworkEvent[size];
        }
    };

    public void setId(String id) {
        mId = id;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setAttendStatus(AttendStatus attendStatus) {
        mAttendStatus = attendStatus;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getLocation() {
        return mLocation;
    }

    public AttendStatus getAttendStatus() {
        return mAttendStatus;
    }

    protected SocialNetworkUser mCreator;

    public SocialNetworkUser getCreator() {
        return mCreator;
    }

    public void setCreator(SocialNetworkUser creator) {
        mCreator = creator;
    }
}
