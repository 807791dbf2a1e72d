package com.sensetime.faceapi.model;

/**
 * Detector configuration flags: the resize mode and the key point count are OR-ed into one int.
 */
public class FaceConfig {

    public enum FaceImageResize {
        DEFAULT_CONFIG(0x00000000),
        RESIZE_320W(0x00000002),
        RESIZE_640W(0x00000004),
        RESIZE_1280W(0x00000008);

        final int nativeInt;

        FaceImageResize(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getValue() {
            return nativeInt;
        }
    }

    public enum FaceKeyPointCount {
        POINT_COUNT_21(0x00000000),
        POINT_COUNT_106(0x00000100);

        final int nativeInt;

        FaceKeyPointCount(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getValue() {
            return nativeInt;
        }
    }
}
