// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import org.json.JSONObject;

/** A call: its method and path, and its JSON answer once done; it can be cancelled. */
public class LiveOperation implements LiveOperationResult {
    private final String method;
    private final String path;
    private volatile JSONObject result;
    private volatile String rawResult;
    private volatile boolean cancelled;

    public LiveOperation(String method, String path, JSONObject result) {
        this.method = method;
        this.path = path;
        this.result = result;
        this.rawResult = result == null ? null : result.toString();
    }

    void setResult(JSONObject result) {
        this.result = result;
        this.rawResult = result == null ? null : result.toString();
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    @Override
    public JSONObject getResult() {
        return result;
    }

    @Override
    public String getRawResult() {
        return rawResult;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
