// Stand-in for the (repackaged) Microsoft Live SDK sign-in, which no registry serves and whose service can't be
// had here: sign-in and requests report that the service is not available.
package com.teltario.service.OneDriveAuthenticator.client;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
