// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
    }

    public DropboxUnlinkedException(String message) {
        super(message);
    }

    public DropboxUnlinkedException(Throwable cause) {
        super(cause);
    }
}
