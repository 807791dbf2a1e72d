/*
 * Holds an id and id type for notification requests, defaulting to null and -1.
 */
package com.teltario.socialnetwork.parameters;

public class NotificationParameters {
    private String mId;
    private int mIdType;

    public NotificationParameters() {
        mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mIdType = -1;
    }

    public NotificationParameters(String id, int idType){
        this();
        mId = id;
        mIdType = idType;
    }

    public String getId(){
        return mId;
    }

}
