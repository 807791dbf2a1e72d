package com.teltario.socialnetwork.googleplus.type.gml;

/**
 * A gml:pos: latitude and longitude as the feed writes them.
 */
public class GmlLatLng {

    private String mLatitude;
    private String mLongitude;

    public GmlLatLng(String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }
}
