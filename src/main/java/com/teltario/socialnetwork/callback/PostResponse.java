/*
 * Carries the per-source post results across a Parcel. setAllToList replaces the held list and
 * getList exposes it. writeToParcel and the Parcel constructor move the list in one call each as a
 * typed list of ResponsePostId, so both sides must agree on that element type.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-source results of one post request, carried to the client.
 */
public class PostResponse implements Parcelable {

    /**
     * Set here and never reassigned, only cleared or refilled, so getList never returns null; the
     * Parcel constructor reads into this same instance.
     */
    private ArrayList<ResponsePostId> mList = new ArrayList<ResponsePostId>();

    public PostResponse() {
    }

    protected PostResponse(Parcel in) {
        in.readTypedList(mList, ResponsePostId.CREATOR);
    }

    /**
     * Clears first, so a null argument leaves an empty list rather than the old entries, and a
     * second call replaces rather than appends.
     */
    public void setAllToList(List<ResponsePostId> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
    }

    /**
     * Returns the held list itself, so changes made by the caller show up in later writes to a
     * Parcel.
     */
    public List<ResponsePostId> getList() {
        return mList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mList);
    }

    public static final Creator<PostResponse> CREATOR = new Creator<PostResponse>() {
        public PostResponse createFromParcel(Parcel in) {
            return new PostResponse(in);
        }

        public PostResponse[] newArray(int size) {
            return new PostResponse[size];
        }
    };
}
