/*
 * Stand-in: the members of the Facebook SDK 3.x that the social network service calls but that
 * SDK 3.23.1 keeps package-private (AccessToken.createFromWebBundle / createFromNativeLogin) or
 * lacks (opening the active session with an access token for a given application id). Each one
 * hands on to the SDK.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public final class FacebookSdkAccess {

    private FacebookSdkAccess() {
    }

    public static AccessToken createFromWebBundle(List<String> requestedPermissions, Bundle bundle,
            AccessTokenSource source) {
        return AccessToken.createFromWebBundle(requestedPermissions, bundle, source);
    }

    public static AccessToken createFromNativeLogin(Bundle bundle, AccessTokenSource source) {
        return AccessToken.createFromNativeLogin(bundle, source);
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            Session.StatusCallback callback, String applicationId) {
        Session session = new Session.Builder(context).setApplicationId(applicationId).build();
        Session.setActiveSession(session);
        session.open(accessToken, callback);
        return session;
    }
}
