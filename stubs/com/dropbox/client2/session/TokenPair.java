// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2.session;

public abstract class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
