// Stand-in for the (repackaged) Microsoft Live SDK sign-in, which no registry serves and whose service can't be
// had here: sign-in and requests report that the service is not available.
package com.teltario.service.OneDriveAuthenticator.client;

public class LiveConnectClient {
    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveOperation getAsync(String path, LiveOperationListener listener) {
        LiveOperation operation = new LiveOperation(path);
        listener.onError(new LiveOperationException("The Live service is not available here"), operation);
        return operation;
    }
}
