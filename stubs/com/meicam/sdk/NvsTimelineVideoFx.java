// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsTimelineVideoFx {
    final long mInPoint;
    final long mDuration;
    final String mPackageId;

    NvsTimelineVideoFx(long inPoint, long duration, String packageId) {
        mInPoint = inPoint;
        mDuration = duration;
        mPackageId = packageId;
    }
}
