/*
 * Lets a list of ResponseLoginState cross Binder as one Parcelable. The parcel holds only the
 * typed list: writeToParcel writes it, and CREATOR's Parcel constructor reads it back in the same
 * form.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-source results of one currentLogin call, carried to the client.
 */
public class CurrentLoginResponse implements Parcelable {

    private ArrayList<ResponseLoginState> mList = new ArrayList<ResponseLoginState>();

    public CurrentLoginResponse() {
    }

    public CurrentLoginResponse(List<ResponseLoginState> list) {
        setAllToList(list);
    }

    protected CurrentLoginResponse(Parcel in) {
        in.readTypedList(mList, ResponseLoginState.CREATOR);
    }

    public void setAllToList(List<ResponseLoginState> list) {
        // Replaces the contents rather than the list object, so a list taken from getList stays
        // the live one. A null argument leaves the list empty.
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
    }

    public List<ResponseLoginState> getList() {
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

    public static final Creator<CurrentLoginResponse> CREATOR = new Creator<CurrentLoginResponse>() {
        public CurrentLoginResponse createFromParcel(Parcel in) {
            return new CurrentLoginResponse(in);
        }

        public CurrentLoginResponse[] newArray(int size) {
            return new CurrentLoginResponse[size];
        }
    };
}
