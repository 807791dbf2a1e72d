/*
 * Carries the per-source ResponseBoolean results of one update across a Parcel. setAllToList
 * replaces the held list, and writeToParcel and the Parcel constructor move it as a single typed
 * list.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-source results of one update request, carried to the client.
 */
public class UpdateResponse implements Parcelable {

    /**
     * Set here and never reassigned, so getList never returns null; the Parcel constructor fills
     * this instance in place.
     */
    private ArrayList<ResponseBoolean> mList = new ArrayList<ResponseBoolean>();

    public UpdateResponse() {
    }

    protected UpdateResponse(Parcel in) {
        in.readTypedList(mList, ResponseBoolean.CREATOR);
    }

    /**
     * Clears before adding, so passing null empties the list, and a second call replaces rather
     * than appends.
     */
    public void setAllToList(List<ResponseBoolean> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
    }

    /**
     * Returns the held list, not a copy: edits made by the caller show up in later writes to a
     * Parcel.
     */
    public List<ResponseBoolean> getList() {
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

    public static final Creator<UpdateResponse> CREATOR = new Creator<UpdateResponse>() {
        public UpdateResponse createFromParcel(Parcel in) {
            return new UpdateResponse(in);
        }

        public UpdateResponse[] newArray(int size) {
            return new UpdateResponse[size];
        }
    };
}
