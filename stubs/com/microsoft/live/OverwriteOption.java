// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

/** What an upload does when the folder holds a file of that name. */
public enum OverwriteOption {
    Overwrite("true"), DoNotOverwrite("false"), Rename("choosenewname");

    private final String value;

    OverwriteOption(String value) {
        this.value = value;
    }

    String value() {
        return value;
    }
}
