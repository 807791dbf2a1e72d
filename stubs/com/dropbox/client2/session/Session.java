// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2.session;

import java.util.Locale;

import org.apache.http.HttpRequest;

public interface Session {

    enum AccessType {
        DROPBOX("dropbox"), APP_FOLDER("sandbox");

        private final String urlPart;

        AccessType(String urlPart) {
            this.urlPart = urlPart;
        }

        @Override
        public String toString() {
            return urlPart;
        }
    }

    AccessType getAccessType();

    Locale getLocale();

    boolean isLinked();

    void sign(HttpRequest request);

    String getAPIServer();

    String getContentServer();

    void shutdownHttpClient();
}
