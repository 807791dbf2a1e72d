// Stand-in for the (repackaged) Microsoft Live SDK sign-in, which no registry serves and whose service can't be
// had here: sign-in and requests report that the service is not available.
package com.teltario.service.OneDriveAuthenticator.client;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
    private final Context context;
    private final String clientId;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        listener.onAuthError(new LiveAuthException("The Live sign-in service is not available here"), null);
    }

    public void logout(LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }

    public void dismissAuthDialog() {
    }
}
