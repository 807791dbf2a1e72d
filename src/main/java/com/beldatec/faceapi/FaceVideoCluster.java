/*
 * Clusters the faces found across a video file in native code, and offers static helpers that read
 * key-frame counts, key-frame buffers and video dimensions. The object holds no handle: init and
 * release call the native create and destroy functions with no handle argument. Clustering calls
 * report their status through a one-element array, and any non-zero status becomes an
 * IllegalStateException. Fragment clustering sends a start/end time pair and returns each
 * fragment's face list. cvVideoCluster reduces whole-video results to their feature bytes.
 */
package com.beldatec.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.beldatec.faceapi.model.FaceVideoFragmentInfo;
import com.beldatec.faceapi.model.FaceVideoInfo;

import java.io.File;

public class FaceVideoCluster
{
    private static final String TAG = "VideoFaceCluster";

    public FaceVideoCluster(String verifyModelPath, String detectModelPath, String configPath) {
        init(verifyModelPath, detectModelPath, configPath);
    }

    public static void getVideoKeyBuffer(String videoPath, Bitmap keyBuffer, long frameTime, int frameIndex){
        FaceLibrary.cvGetVideoKeyFrameBuffer(videoPath,keyBuffer,frameTime,frameIndex);
    }

    public static int getVideoKeyFrameCount(String videoPath){
        return FaceLibrary.cvGetVideoKeyFrameCount(videoPath);
    }

    public static int[] getVideoSize(String videoPath){
        int[] temp = new int[2];
        // The two-slot array is allocated here and filled in by the native call.
        FaceLibrary.cvGetVideoSize(videoPath,temp);
        return temp;
    }

    private void init(String verifyModelPath, String detectModelPath, String configPath) {
        int resultCode = FaceLibrary.cvVideoFaceCreateCluster(verifyModelPath, detectModelPath, configPath);
        // A failed create is only logged, not thrown, so later clustering calls still run and
        // report their own status codes.
        if (resultCode != 0)
            Log.e(TAG, "Create video cluster handle fail:" + resultCode);
    }

    public FaceVideoInfo[] videoCluster(String videoPath) {
        int[] resultCode = new int[1];
        // The limit defaults to 60. A non-zero resultCode is raised as an exception.
        FaceVideoInfo[] videoFaceInfos = FaceLibrary.cvVideoFaceCluster(videoPath, 60, resultCode);
        if (resultCode[0] != 0)
            throw new IllegalStateException("Video cluster fail:" + resultCode[0]);
        return videoFaceInfos;
    }

    public FaceVideoInfo[] videoCluster(String videoPath, int limit) {
        int[] resultCode = new int[1];
        FaceVideoInfo[] videoFaceInfos = FaceLibrary.cvVideoFaceCluster(videoPath, limit, resultCode);
        if (resultCode[0] != 0)
            throw new IllegalStateException("Video cluster fail:" + resultCode[0]);
        return videoFaceInfos;
    }

    /**
     * fragmentTimes holds start/end pairs, so its length divided by 2 must equal limit; for
     * example, 2 entries with limit 1 passes. A blank path, a mismatched count or a missing file
     * returns null, while a native failure throws.
     */
    private FaceVideoFragmentInfo[] videoFragmentCluster(String videoPath, long[] fragmentTimes, int limit) {
        if (videoPath == null || videoPath.equals(""))
            return null;
        if (fragmentTimes.length / 2 != limit) {
            return null;
        }
        File file = new File(videoPath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        Log.d(TAG, "videoFragmentCluster: fragmentTimes[0]:" + fragmentTimes[0] + " fragmentTimes[1]:" + fragmentTimes[1]);
        int[] resultCode = new int[1];
        FaceVideoFragmentInfo[] videoFragmentFaceInfos = FaceLibrary.cvVideoFragmentCluster(videoPath, fragmentTimes, limit, resultCode);
        if (resultCode[0] != 0)
            throw new IllegalStateException("Video fragment cluster fail:" + resultCode[0]);
        return videoFragmentFaceInfos;
    }

    /**
     * Returns null when validation fails or no fragments come back. Otherwise row i is fragment
     * i's faces.
     */
    public FaceVideoInfo[][] videoFragmentCluster(String videoPath, long startTime, long endTime) {
        long[] fragmentTimes = new long[2];
        fragmentTimes[0] = startTime;
        fragmentTimes[1] = endTime;

        FaceVideoInfo[][] finalVideoFaceInfos = null;
        // A limit of 1 matches the single time pair packed above.
        FaceVideoFragmentInfo[] videoFragmentInfos = videoFragmentCluster(videoPath, fragmentTimes, 1);
        if (videoFragmentInfos != null && videoFragmentInfos.length > 0) {
            finalVideoFaceInfos = new FaceVideoInfo[videoFragmentInfos.length][];
            for (int i = 0; i < finalVideoFaceInfos.length; i++) {
                finalVideoFaceInfos[i] = videoFragmentInfos[i].videoFaceInfos;
            }
        }
        return finalVideoFaceInfos;
    }

    public void breakVideoCluster(){
        FaceLibrary.breakVideoCluster();
    }

    public byte[][] cvVideoCluster(String videoPath) {
        if (videoPath == null || videoPath.equals(""))
            return null;
        // An empty path returns null before any clustering. Failures thrown by videoCluster
        // propagate, and the default limit of 60 applies.
        FaceVideoInfo[] faceFeatures = videoCluster(videoPath);
        byte[][] finalFeatures = null;
        if (faceFeatures != null && faceFeatures.length > 0) {
            finalFeatures = new byte[faceFeatures.length][];
            for (int i = 0; i < finalFeatures.length; i++) {
                // Entry i is the feature of cluster i.
                finalFeatures[i] = faceFeatures[i].feature;
            }
        }
        return finalFeatures;
    }

    public void release() {
        FaceLibrary.cvVideoFaceDestroyCluster();
    }
}
