package com.teltario.service.OneDriveAuthenticator;

/**
 * What the OneDrive sign-in asks for.
 */
final class Config {
    static final String[] SCOPES = {
            "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

    private Config() {
    }
}
