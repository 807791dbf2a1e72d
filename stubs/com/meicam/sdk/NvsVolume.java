// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsVolume {
    public float leftVolume;
    public float rightVolume;

    public NvsVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }
}
