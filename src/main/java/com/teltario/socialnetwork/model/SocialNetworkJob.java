/*
 * Describes a job posting with nested location, company and poster objects, and moves all of its
 * fields through a Parcel. A null category and null or empty strings are written as the sentinel
 * "NONE", and readFromParcel turns the sentinel back into null. The Parcel constructor delegates
 * to readFromParcel. That method reads the superclass data first, and the class-type name it
 * restores decides whether an extra id string follows.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkJob extends SocialNetworkObject {

    public static enum JobCategory {
        UNKNOWN, FULLTIME, PARTTIME, CONTRACT, TEMPORARY, OTHER
    }

    protected long mExpirationTime;
    protected long mPostedTime;
    protected String mCustomerJobCode;
    protected String mDescription;
    protected String mId;
    protected JobCategory mCategory;
    protected String mLocationDescription;
    protected SocialNetworkLocation mLocation;
    protected String mReferralBonus;
    protected String mRequirement;
    protected String mSalary;
    protected String mLink;

    protected SocialNetworkUser mCompany;
    protected SocialNetworkUser mPoster;

    public SocialNetworkJob(String classType) {
        super(classType);
    }

    /**
     * Passes this class's simple name, the same form of name that readFromParcel compares against.
     */
    public SocialNetworkJob() {
        super(SocialNetworkJob.class.getSimpleName());
    }

    /**
     * Does not call super(in). The whole object is rebuilt by readFromParcel, which can be
     * overridden.
     */
    public SocialNetworkJob(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Nested objects are read with this class's class loader, in the order location, company,
        // poster, matching writeToParcel.
        mLocation = in.readParcelable(this.getClass().getClassLoader());
        mCompany = in.readParcelable(this.getClass().getClassLoader());
        mPoster = in.readParcelable(this.getClass().getClassLoader());
        String category = in.readString();
        // "NONE" stands for a null category. Any other string must be an exact enum constant name,
        // or valueOf throws IllegalArgumentException.
        if ("NONE".equals(category)) {
            mCategory = null;
        } else {
            mCategory = JobCategory.valueOf(category);
        }
        mExpirationTime = in.readLong();
        mPostedTime = in.readLong();
        mCustomerJobCode = in.readString();
        // writeToParcel never writes null strings here, so equals cannot throw on parcels it
        // produced.
        if (mCustomerJobCode.equals("NONE")) {
            mCustomerJobCode = null;
        }
        mDescription = in.readString();
        if (mDescription.equals("NONE")) {
            mDescription = null;
        }
        mId = in.readString();
        if (mId.equals("NONE")) {
            mId = null;
        }
        mLocationDescription = in.readString();
        if (mLocationDescription.equals("NONE")) {
            mLocationDescription = null;
        }
        mReferralBonus = in.readString();
        if (mReferralBonus.equals("NONE")) {
            mReferralBonus = null;
        }
        mRequirement = in.readString();
        if (mRequirement.equals("NONE")) {
            mRequirement = null;
        }
        mSalary = in.readString();
        if (mSalary.equals("NONE")) {
            mSalary = null;
        }
        mLink = in.readString();
        if (mLink.equals("NONE")) {
            mLink = null;
        }
        // For the DetailSocialNetworkJob class type, one more string follows and replaces the mId
        // just read. The writer for that type must append the string after this class's fields.
        if (mClassType.equals(DetailSocialNetworkJob.class.getSimpleName())) {
            mId = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mLocation, 0);
        dest.writeParcelable(mCompany, 0);
        dest.writeParcelable(mPoster, 0);
        // The enum is written by name so that valueOf can restore it on read.
        dest.writeString(mCategory == null ? "NONE" : mCategory.name());
        dest.writeLong(mExpirationTime);
        dest.writeLong(mPostedTime);
        // Null or empty strings are written as "NONE" and read back as null, so an empty string
        // does not survive a round trip.
        dest.writeString(TextUtils.isEmpty(mCustomerJobCode) ? "NONE" : mCustomerJobCode);
        dest.writeString(TextUtils.isEmpty(mDescription) ? "NONE" : mDescription);
        dest.writeString(TextUtils.isEmpty(mId) ? "NONE" : mId);
        dest.writeString(TextUtils.isEmpty(mLocationDescription) ? "NONE" : mLocationDescription);
        dest.writeString(TextUtils.isEmpty(mReferralBonus) ? "NONE" : mReferralBonus);
        dest.writeString(TextUtils.isEmpty(mRequirement) ? "NONE" : mRequirement);
        dest.writeString(TextUtils.isEmpty(mSalary) ? "NONE" : mSalary);
        dest.writeString(TextUtils.isEmpty(mLink) ? "NONE" : mLink);
    }
    
    public static final Parcelable.Creator<SocialNetworkJob> CREATOR
            = new Parcelable.Creator<SocialNetworkJob>() {

        public SocialNetworkJob createFromParcel(Parcel in) {
            return new SocialNetworkJob(in);
        }

        public SocialNetworkJob[] newArray(int size) {
            return new SocialNetworkJob[size];
        }
    };
    

    public SocialNetworkLocation getLocation() {
        return mLocation;
    }

    public SocialNetworkUser getCompany() {
        return mCompany;
    }

    public SocialNetworkUser getPoster() {
        return mPoster;
    }
}
