// Stand-in for the (repackaged) Microsoft Live SDK sign-in, which no registry serves and whose service can't be
// had here: sign-in and requests report that the service is not available.
package com.teltario.service.OneDriveAuthenticator.client;

import org.json.JSONObject;

public class LiveOperation {
    private final String path;

    LiveOperation(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getResult() {
        return null;
    }
}
