/*
 * Holds one source's post id and result code, and moves them through a Parcel as source, post id
 * and result code in that order; PostResponse carries a list of these.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One source's result inside a {@link PostResponse}: the id of what was posted and the result code.
 */
public class ResponsePostId implements Parcelable {

    private int mSource;
    private String mPostId;
    private int mResultCode;

    /**
     * No check is made on postId, which may be null; the Parcel copy keeps null as null.
     */
    public ResponsePostId(int source, String postId, int resultCode) {
        mSource = source;
        mPostId = postId;
        mResultCode = resultCode;
    }

    /**
     * Must mirror writeToParcel: int, string, int; reading the string out of place would misread
     * the int that follows it.
     */
    protected ResponsePostId(Parcel in) {
        mSource = in.readInt();
        mPostId = in.readString();
        mResultCode = in.readInt();
    }

    public int getSource() {
        return mSource;
    }

    public String getPostId() {
        return mPostId;
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSource);
        dest.writeString(mPostId);
        dest.writeInt(mResultCode);
    }

    /**
     * PostResponse's readTypedList uses this creator to rebuild each element.
     */
    public static final Creator<ResponsePostId> CREATOR = new Creator<ResponsePostId>() {
        public ResponsePostId createFromParcel(Parcel in) {
            return new ResponsePostId(in);
        }

        public ResponsePostId[] newArray(int size) {
            return new ResponsePostId[size];
        }
    };
}
