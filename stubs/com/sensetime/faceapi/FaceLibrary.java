/*
 * Stand-in for the face engine's native library (JNI class FaceLibrary of the vendor face SDK).
 * The engine and its .so files are not available: this class loads nothing, creates no handle
 * (0), finds no face, extracts no feature and reports E_FAIL through the status arrays. It
 * passes no licence check: both licence calls answer "license invalid".
 */
package com.sensetime.faceapi;

import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.ResultCode;

public class FaceLibrary {

    /**
     * Only a non-null, non-empty status array is marked. Methods that take no status array, such
     * as setAverageQualityThreshold, report nothing at all.
     */
    private static void fail(int[] resultCode) {
        if (resultCode != null && resultCode.length > 0) {
            resultCode[0] = ResultCode.E_FAIL.getValue();
        }
    }

    public static int initLicence(byte[] licenseData) {
        return ResultCode.E_LICENSE_INVALID.getValue();
    }

    public static int initLicenceStr(String licenseStr) {
        return ResultCode.E_LICENSE_INVALID.getValue();
    }

    public static void setDebug(boolean debug) {
    }

    public static void cvFaceShowInsideModel() {
    }

    /**
     * Returns an empty string for any handle, where the native engine returns its version text.
     */
    public static String cvGetVersion(long handle) {
        return "";
    }

    public static long cvFaceCreateDetector(String modelPath, int config) {
        return 0;
    }

    public static long cvFaceCreateVerify(String modelPath) {
        return 0;
    }

    public static long cvFaceCreateAttribute(String modelPath, int config) {
        return 0;
    }

    public static long cvFaceCreateCluster(String config) {
        return 0;
    }

    public static void cvFaceDestroyDetector(long handle) {
    }

    public static void cvFaceDestroyVerify(long handle) {
    }

    public static void cvFaceDestroyAttribute(long handle) {
    }

    public static void cvFaceDestroyCluster(long handle) {
    }

    public static float getDetectThreshold(long handle, int[] resultCode) {
        fail(resultCode);
        return 0f;
    }

    public static void setDetectThreshold(long handle, float threshold, int[] resultCode) {
        fail(resultCode);
    }

    public static FaceInfo[] cvFaceDetectBytes(long handle, byte[] image, int pixelFormat, int width, int height,
            int stride, int orientation, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static FaceInfo[] cvFaceDetectInts(long handle, int[] image, int pixelFormat, int width, int height,
            int stride, int orientation, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static byte[] cvFaceGetFeatureBytes(long handle, byte[] image, int pixelFormat, int width, int height,
            int stride, FaceInfo face, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static byte[] cvFaceGetFeatureInts(long handle, int[] image, int pixelFormat, int width, int height,
            int stride, FaceInfo face, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static float cvFaceCompareFeature(long handle, byte[] feature1, byte[] feature2, int[] resultCode) {
        fail(resultCode);
        return 0f;
    }

    public static FaceAttrInfo cvFaceAttributeBytes(long handle, byte[] image, int pixelFormat, int width, int height,
            int stride, FaceInfo face, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static FaceAttrInfo cvFaceAttributeInts(long handle, int[] image, int pixelFormat, int width, int height,
            int stride, FaceInfo face, int[] resultCode) {
        fail(resultCode);
        return null;
    }

    public static void cvFaceCluster(long handle, byte[][] features, int[] groups, int[] resultCode) {
        fail(resultCode);
    }

    public static void getRepresentative(long handle, int id, int top, int[] coverIndex, int[] resultCode) {
        fail(resultCode);
    }

    public static void getNoneRepresentative(long handle, int id, int top, int[] coverIndex, int[] resultCode) {
        fail(resultCode);
    }

    public static void setClusterQualityThreshold(long handle, float threshold, int[] resultCode) {
        fail(resultCode);
    }

    public static void getClusterQualityScore(long handle, float[] scores, int[] resultCode) {
        fail(resultCode);
    }

    public static void setClusterGoodPicThreshold(long handle, float threshold, int[] resultCode) {
        fail(resultCode);
    }

    public static void setClusterPasserByThreshold(long handle, int count, int[] resultCode) {
        fail(resultCode);
    }

    public static void setClusterAffinityThreshold(long handle, float threshold, int[] resultCode) {
        fail(resultCode);
    }

    public static void loadQualityThreshold(long handle, float[] scores, int[] resultCode) {
        fail(resultCode);
    }

    public static void setAverageQualityThreshold(long handle, float threshold) {
    }

    public static void setSpeedupRatior(long handle, float rate) {
    }

    public static void OpenClusterLog(long handle, boolean isOpen) {
    }

    public static void breakCluster(long handle) {
    }

    public static int faceBrightEvaluate(byte[] image, int format, int width, int stride, int height, int height2,
            int left, int top, int faceWidth, int faceHeight) {
        return 0;
    }
}
