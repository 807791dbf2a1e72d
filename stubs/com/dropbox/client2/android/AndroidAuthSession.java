// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.Locale;

import org.apache.http.HttpRequest;

/**
 * A session signed in with an access token pair. Its server is the system property
 * "com.dropbox.client2.server" (a base URL such as http://127.0.0.1:PORT/dropbox), which points
 * it at the local server replacement; by default http://127.0.0.1:18090/dropbox.
 */
public class AndroidAuthSession implements Session {
    public static final String SERVER_PROPERTY = "com.dropbox.client2.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:18090/dropbox";

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = type;
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public AccessType getAccessType() {
        return accessType;
    }

    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    public void unlink() {
        accessTokenPair = null;
    }

    /** OAuth 1 PLAINTEXT, as the SDK signs. */
    @Override
    public void sign(HttpRequest request) {
        StringBuilder header = new StringBuilder("OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"");
        header.append(", oauth_consumer_key=\"").append(appKeyPair.key).append('"');
        String secret = appKeyPair.secret + "&";
        if (accessTokenPair != null) {
            header.append(", oauth_token=\"").append(accessTokenPair.key).append('"');
            secret += accessTokenPair.secret;
        }
        header.append(", oauth_signature=\"").append(secret).append('"');
        request.setHeader("Authorization", header.toString());
    }

    @Override
    public String getAPIServer() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    @Override
    public String getContentServer() {
        return getAPIServer();
    }

    @Override
    public void shutdownHttpClient() {
    }
}
