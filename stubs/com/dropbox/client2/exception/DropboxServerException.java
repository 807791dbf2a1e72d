// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2.exception;

import java.util.HashMap;
import java.util.Map;

/** The server answered with an HTTP error; error is its status code, body its JSON fields. */
public class DropboxServerException extends DropboxException {
    public final int error;
    public final String reason;
    public final Error body;

    public DropboxServerException(int error, String reason, Map<String, Object> fields) {
        super(error + " " + reason);
        this.error = error;
        this.reason = reason;
        this.body = new Error(fields);
    }

    public static class Error {
        public final String error;
        public final Map<String, Object> fields;

        public Error(Map<String, Object> fields) {
            this.fields = fields != null ? fields : new HashMap<String, Object>();
            Object message = this.fields.get("error");
            this.error = message == null ? null : message.toString();
        }
    }
}
