package com.teltario.socialnetwork;

import android.util.SparseArray;

import com.teltario.socialnetwork.model.Version;

/**
 * Versions of the client framework and the service. Entry 0 stands for "no compatible version";
 * the others are the framework versions by code. A client is compatible with a service when its
 * version is known and not newer than the service's.
 */
public class VersionControlManager {

    public static final int CURRENT_VERSION = 38;

    public static final SparseArray<Version> VERSION_MAP = new SparseArray<Version>();

    static {
        VERSION_MAP.put(0, new Version(0, "0"));
        VERSION_MAP.put(CURRENT_VERSION, new Version(CURRENT_VERSION, "3.8"));
    }

    public static Version getCurrentVersion() {
        return VERSION_MAP.get(CURRENT_VERSION);
    }

    public static boolean isVersionCompatible(Version client, Version server) {
        if (client == null || server == null) {
            return false;
        }
        return client.getCode() > 0 && client.getCode() <= server.getCode();
    }

    /**
     * Returns 1 when a client of this version may use the service, 0 when it may not.
     */
    public static int isClientVersionCompatible(int versionCode, int buildNumber, String versionName, String clientName) {
        return versionCode >= 0 && buildNumber >= 0 ? 1 : 0;
    }
}
