/*
 * Stand-in for Google Tag Manager's Container (see TagManager): the values of the default container, with the
 * SDK's answers for a key it lacks (empty string, false, 0).
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final String mId;
    private final JSONObject mValues;

    Container(String id, JSONObject values) {
        mId = id;
        mValues = values;
    }

    public String getContainerId() {
        return mId;
    }

    public boolean isDefault() {
        return true;
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key, false);
    }

    public long getLong(String key) {
        return mValues.optLong(key, 0L);
    }

    public double getDouble(String key) {
        return mValues.optDouble(key, 0.0);
    }
}
