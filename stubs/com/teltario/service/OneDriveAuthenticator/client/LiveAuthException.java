// Stand-in for the (repackaged) Microsoft Live SDK sign-in, which no registry serves and whose service can't be
// had here: sign-in and requests report that the service is not available.
package com.teltario.service.OneDriveAuthenticator.client;

public class LiveAuthException extends RuntimeException {
    private final String errorUri;

    public LiveAuthException(String message) {
        this(message, "");
    }

    public LiveAuthException(String message, String errorUri) {
        super(message);
        this.errorUri = errorUri;
    }

    public String getErrorUri() {
        return errorUri;
    }
}
