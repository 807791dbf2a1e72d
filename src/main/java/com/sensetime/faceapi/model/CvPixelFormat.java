package com.sensetime.faceapi.model;

/**
 * Pixel layouts the native calls accept; the codes are passed to native code as they are.
 */
public enum CvPixelFormat {
    GRAY8(0),
    YUV420P(1),
    NV12(2),
    NV21(3),
    BGRA8888(4),
    BGR888(5);

    final int nativeInt;

    CvPixelFormat(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    public int getValue() {
        return nativeInt;
    }
}
