// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

public interface LiveUploadOperationListener {
    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);

    /** totalBytes of the file, bytesRemaining still to send. */
    void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
