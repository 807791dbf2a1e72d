// Stand-in for the Yandex Disk client library (not served by any registry): one entry of a listing.
package com.yandex.disk.client;

import org.json.JSONObject;

public class ListItem {
    private final String fullPath;
    private final String displayName;
    private final long contentLength;
    private final long lastUpdated;
    private final long etime;
    private final boolean collection;
    private final String contentType;

    /**
     * Built from the stub server's JSON, not from the library's WebDAV listing; a missing key
     * gives "", 0 or false, and a missing type gives null.
     */
    ListItem(JSONObject json) {
        fullPath = json.optString("path");
        displayName = json.optString("name");
        contentLength = json.optLong("size");
        lastUpdated = json.optLong("modified");
        etime = json.optLong("created") / 1000;
        collection = json.optBoolean("dir");
        contentType = json.optString("type", null);
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /** seconds */
    public long getEtime() {
        return etime;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return "ListItem{" + fullPath + (collection ? " dir" : " " + contentLength + " bytes") + "}";
    }
}
