// Stand-in for the Yandex Disk client library (not served by any registry): the user and OAuth token of a request.
package com.yandex.disk.client;

public class Credentials {
    private final String user;
    private final String token;

    public Credentials(String user, String token) {
        this.user = user;
        this.token = token;
    }

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
