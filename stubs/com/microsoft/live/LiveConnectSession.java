// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The tokens of a signed-in account. */
public class LiveConnectSession {
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private final List<String> scopes = new ArrayList<String>();

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public Iterable<String> getScopes() {
        return scopes;
    }

    public void setScopes(Iterable<String> scopes) {
        this.scopes.clear();
        for (String scope : scopes) {
            this.scopes.add(scope);
        }
    }

    public boolean isExpired() {
        return expiresIn != null && expiresIn.before(new Date());
    }
}
