// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import org.json.JSONObject;

/** The answer of a finished call. */
public interface LiveOperationResult {
    JSONObject getResult();

    String getRawResult();
}
