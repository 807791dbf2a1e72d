/*
 * Stand-in for the ArcSoft face detection and recognition engine (native library) that the
 * gallery's face tagging links. The engine is not available: linkLib reports the library as
 * missing, so FaceUtils keeps face detection off; no face is found, no feature is extracted and
 * no two features match.
 */
package com.teltario.gallery.face;

public class ArcSoftFace {

    public boolean linkLib() {
        return false;
    }

    public void initArcsoftFaceDetection() {
    }

    public void initArcsoftFaceRecognition() {
    }

    public void uninitArcsoftFaceDetection() {
    }

    public void uninitArcsoftFaceRecognition() {
    }

    public int[] getFaceInfo(int[] pixels, int width, int height) {
        return null;
    }

    public int[] getFaceInfoThreadSafe(int[] pixels, int width, int height) {
        return null;
    }

    public byte[] extractFRFeature(int[] pixels, int[] faceRes, int width, int height) {
        return null;
    }

    public float FacePairMatching(byte[] refFeature, byte[] probeFeature) {
        return 0f;
    }
}
