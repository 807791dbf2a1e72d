// Stand-in for the Microsoft Live SDK for Android (not served by any registry): a running request, which can be
// cancelled.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    private final String method;
    private final String path;
    private volatile JSONObject result;
    private volatile boolean cancelled;

    public LiveOperation(String method, String path, JSONObject result) {
        this.method = method;
        this.path = path;
        this.result = result;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getResult() {
        return result;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
