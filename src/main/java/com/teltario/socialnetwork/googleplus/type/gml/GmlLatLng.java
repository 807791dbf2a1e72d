package com.teltario.socialnetwork.googleplus.type.gml;

/**
 * A gml:pos, latitude and longitude.
 */
public class GmlLatLng {

    private double mLatitude;
    private double mLongitude;

    public GmlLatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
