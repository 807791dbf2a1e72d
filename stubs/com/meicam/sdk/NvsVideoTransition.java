// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsVideoTransition {
    final String mPackageId;

    NvsVideoTransition(String packageId) {
        mPackageId = packageId;
    }

    /** The package id of a packaged transition, null for a builtin one. */
    public String getVideoTransitionPackageId() {
        return mPackageId;
    }
}
