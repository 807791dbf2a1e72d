package com.sensetime.faceapi.model;

/**
 * Direction of the face in the image; the codes are passed to native code as they are.
 */
public enum FaceOrientation {
    UP(0),
    LEFT(1),
    DOWN(2),
    RIGHT(3);

    final int nativeInt;

    FaceOrientation(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    public int getValue() {
        return nativeInt;
    }
}
