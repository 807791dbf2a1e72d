package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONObject;

/**
 * The signed-in user, from the service's "me" answer.
 */
class User {
    private final JSONObject mData;

    User(JSONObject data) {
        mData = data;
    }

    String getId() {
        return mData.optString("id");
    }

    String getName() {
        return mData.optString("name");
    }
}
