package com.sensetime.faceapi.model;

/**
 * Attributes of one face: its quality (0..100) and whether it makes a good cover.
 */
public class FaceAttrInfo {
    public int quality;
    public int cover;

    public FaceAttrInfo() {
    }

    public FaceAttrInfo(int quality, int cover) {
        this.quality = quality;
        this.cover = cover;
    }
}
