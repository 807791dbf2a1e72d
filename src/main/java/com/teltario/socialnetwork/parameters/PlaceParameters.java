/*
 * Holds a place search: keyword, coordinates, range and result limit.
 */
package com.teltario.socialnetwork.parameters;

public class PlaceParameters {
    private String mKeyword;
    private double mLongitude;
    private double mLatitude;
    private int mRange;
    private int mLimit;

    public PlaceParameters() {
        mKeyword = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        // Every numeric field starts at -1 and the keyword at null.
        mLongitude = -1;
        mLatitude = -1;
        mRange = -1;
        mLimit = -1;
    }

    /**
     * Longitude precedes latitude in the arguments, e.g. ("cafe", 121.5, 25.0, 500, 10) stores
     * longitude 121.5 and latitude 25.0.
     */
    public PlaceParameters(String keyword, double longitude, double latitude, int range, int limit){
        this();
        mKeyword = keyword;
        mLongitude = longitude;
        mLatitude = latitude;
        mRange = range;
        mLimit = limit;
    }

    public String getKeyword(){
        return mKeyword;
    }

    public double getLongitude(){
        return mLongitude;
    }

    public double getLatitude(){
        return mLatitude;
    }

    public int getRange(){
        return mRange;
    }

    public int getLimit(){
        return mLimit;
    }

}
