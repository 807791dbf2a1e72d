// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** A running download: its length and the stream of its bytes. */
public class LiveDownloadOperation {
    private final String path;
    private final HttpURLConnection connection;
    private final InputStream stream;

    LiveDownloadOperation(String path, HttpURLConnection connection) throws IOException {
        this.path = path;
        this.connection = connection;
        this.stream = connection.getInputStream();
    }

    public String getPath() {
        return path;
    }

    public int getContentLength() {
        return connection.getContentLength();
    }

    public InputStream getStream() {
        return stream;
    }

    public void cancel() {
        connection.disconnect();
    }
}
