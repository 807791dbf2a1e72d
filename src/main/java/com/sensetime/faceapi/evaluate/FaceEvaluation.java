/*
 * Combines detection confidence, head yaw and pitch, face size relative to the frame, the number
 * of requested frames and a caller-supplied quality score into one weighted face-quality value.
 * The second overload also adds a recognition score, read on a 0 to 100 scale, and lowers the
 * other weights to make room for it.
 */
package com.sensetime.faceapi.evaluate;

import com.sensetime.faceapi.model.FaceInfo;

public class FaceEvaluation {

    private static final String TAG = "FaceEvaluation";
    private static final boolean DEBUG = true;

    public static float getFaceQuality(FaceInfo faceInfo, int imageWidth, int imageHeight, int RequestFrames, float qualityScore) {
        // Uses the larger of the width and height ratios, so a face that fills either dimension
        // counts as large.
        float imageFaceRatio = Math.max(faceInfo.faceRect.width() / (float)imageWidth, faceInfo.faceRect.height() / (float)imageHeight);
        float imageFaceDis;
        if (imageFaceRatio > 0.33f) {
            imageFaceDis = 1;
        } else if (imageFaceRatio < 0.08f) {
            imageFaceDis = 0;
        } else {
            // Ratios from 0.08 to 0.33 map linearly onto 0 to 1, so 0.2 gives 0.48 and 0.33 gives
            // 1.0.
            imageFaceDis = (imageFaceRatio - 0.08f) * 4;
        }

        // the pose terms are summed in double precision before narrowing
        float score = (float) (0.25f * faceInfo.score +
                0.15f * (1 - Math.abs(Math.sin(faceInfo.yaw * Math.PI / 180))) +
                0.15f * (1 - Math.abs(Math.sin(faceInfo.pitch * Math.PI / 180)))) +
                0.1f * imageFaceDis +
                0.2f / RequestFrames +
                0.15f * qualityScore;
        // The fixed weights sum to 0.8, plus 0.2/RequestFrames; a yaw of 30° (sine 0.5)
        // contributes 0.075, and a RequestFrames of 0 makes the float sum infinite.
        return score;
    }

    public static float getFaceQuality(FaceInfo faceInfo, int imageWidth, int imageHeight, int RequestFrames, float qualityScore, float recognitionScore) {
        float imageFaceRatio = Math.max(faceInfo.faceRect.width() / (float)imageWidth, faceInfo.faceRect.height() / (float)imageHeight);
        float imageFaceDis;
        if (imageFaceRatio > 0.33f) {
            imageFaceDis = 1;
        } else if (imageFaceRatio < 0.08f) {
            imageFaceDis = 0;
        } else {
            imageFaceDis = (imageFaceRatio - 0.08f) * 4;
        }

        // the pose terms are summed in double precision before narrowing
        float score = (float) (0.2f * faceInfo.score +
                0.1f * (1 - Math.abs(Math.sin(faceInfo.yaw * Math.PI / 180))) +
                0.1f * (1 - Math.abs(Math.sin(faceInfo.pitch * Math.PI / 180)))) +
                0.1f * imageFaceDis +
                0.2f / RequestFrames +
                0.15f * qualityScore +
                0.15f * (recognitionScore / 100f);
        // The weights again sum to 0.8 plus 0.2/RequestFrames, so a recognitionScore of 100 adds
        // the full 0.15.
        return score;
    }
}
