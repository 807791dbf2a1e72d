/*
 * Holds an x and y float pair and moves it through a Parcel, x first and then y.
 */
package com.teltario.socialnetwork.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of a photo tag, x and y as the network gives them.
 */
public class Coordinate implements Parcelable {

    private float mX;
    private float mY;

    public Coordinate(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Reads in the same order writeToParcel writes, x then y; reversing one side would swap the
     * axes without any error.
     */
    protected Coordinate(Parcel in) {
        mX = in.readFloat();
        mY = in.readFloat();
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mX);
        dest.writeFloat(mY);
    }

    /**
     * Rebuilds a Coordinate from a Parcel; newArray only allocates an array of the given size.
     */
    public static final Creator<Coordinate> CREATOR = new Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel in) {
            return new Coordinate(in);
        }

        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };
}
