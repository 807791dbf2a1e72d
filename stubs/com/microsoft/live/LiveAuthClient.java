// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import android.content.Context;

/** Holds the session; the tokens are set on it by the caller (sign-in runs elsewhere). */
public class LiveAuthClient {
    private final Context context;
    private final String clientId;
    private final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public LiveConnectSession getSession() {
        return session;
    }
}
